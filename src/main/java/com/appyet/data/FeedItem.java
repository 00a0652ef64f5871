/*
 * Carries one feed item's display, download and playback values. The id, feed and title are fixed
 * by the constructor, and the rest arrive later through setters. The public fields are filled in
 * while the item's row is bound. Equality and hashing follow feedItemId, so a list or set finds an
 * item again by id even when it is a freshly loaded object.
 */
package com.appyet.data;

import java.util.Date;

/**
 * An item of a feed: an article, or a podcast episode when it has an enclosure. Items compare by
 * their id.
 */
public class FeedItem {

    /**
     * The field holding this stays null until setArticleStatus is called, so null acts as a third
     * state besides these two.
     */
    public enum ArticleStatusEnum {
        DownloadPending, DownloadCompleted
    }

    /**
     * Set while the item's row is bound: whether the media player plays this item, and then the
     * player's state.
     */
    public boolean isPlaying;
    public int playState;
    /**
     * An ExoPlayer Download.STATE_* value, -1 when the item has no download, and -2 until the
     * download tracker was asked.
     */
    public int DownloadState = -2;
    public float PercentDownloaded;

    private Long feedItemId;
    private Feed feed;
    private String title;
    private String snippet;
    private Date pubDate;
    private boolean isRead;
    private boolean isStar;
    private String thumbnail;
    private String thumbnail1;
    private String thumbnail2;
    private String thumbnailMD5;
    private String enclosureLink;
    private String enclosureType;
    /**
     * Boxed, so null means no duration is known. When set, the value is in seconds, as
     * setEnclosure passes it.
     */
    private Integer enclosureDuration;
    /**
     * setEnclosure does not touch this value, so giving the item a new enclosure keeps the old
     * playback position until this is set again.
     */
    private Integer enclosureCurrentPosition;
    private String mediaUrl;
    private ArticleStatusEnum articleStatus;

    public FeedItem(Long feedItemId, Feed feed, String title) {
        this.feedItemId = feedItemId;
        this.feed = feed;
        this.title = title;
    }

    public Long getFeedItemId() {
        return feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getThumbnail1() {
        return thumbnail1;
    }

    public String getThumbnail2() {
        return thumbnail2;
    }

    /**
     * The thumbnail and the two extra ones.
     */
    public void setThumbnails(String thumbnail, String thumbnail1, String thumbnail2) {
        // All three are replaced at once, so passing null for an extra thumbnail clears a value
        // set earlier.
        this.thumbnail = thumbnail;
        this.thumbnail1 = thumbnail1;
        this.thumbnail2 = thumbnail2;
    }

    public String getThumbnailMD5() {
        return thumbnailMD5;
    }

    public void setThumbnailMD5(String thumbnailMD5) {
        this.thumbnailMD5 = thumbnailMD5;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    /**
     * The enclosure's link, type and duration in seconds; its media url is where it is played
     * and downloaded from.
     */
    public void setEnclosure(String link, String type, Integer duration, String mediaUrl) {
        this.enclosureLink = link;
        this.enclosureType = type;
        this.enclosureDuration = duration;
        this.mediaUrl = mediaUrl;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    public ArticleStatusEnum getArticleStatus() {
        return articleStatus;
    }

    public void setArticleStatus(ArticleStatusEnum articleStatus) {
        this.articleStatus = articleStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Long.equals compares values, not references, so two separately loaded objects with id 42
        // are equal. An item with a null id equals only itself, never another item whose id is
        // also null.
        return o instanceof FeedItem && feedItemId != null && feedItemId.equals(((FeedItem) o).feedItemId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes, and a null-id item, equal only to
        // itself, uses its identity hash.
        return feedItemId != null ? feedItemId.hashCode() : System.identityHashCode(this);
    }
}
