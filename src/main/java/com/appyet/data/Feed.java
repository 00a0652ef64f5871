/*
 * Holds a feed's values, set once by the constructor and only read afterwards. The ids are boxed
 * and may be null.
 */
package com.appyet.data;

/**
 * A feed of a module: its title and icon, and how its items' rows show the publisher and date.
 */
public class Feed {
    private final Long feedId;
    private final Long moduleId;
    private final String title;
    private final String favIcon;
    private final boolean isModuleImageDefault;
    private final boolean isShowPublisher;
    private final boolean isShowPubDate;

    /**
     * The three booleans are positional, so callers must keep the order: module image default,
     * show publisher, show publication date. Swapping two of them still compiles.
     */
    public Feed(Long feedId, Long moduleId, String title, String favIcon, boolean isModuleImageDefault,
                boolean isShowPublisher, boolean isShowPubDate) {
        this.feedId = feedId;
        this.moduleId = moduleId;
        this.title = title;
        this.favIcon = favIcon;
        this.isModuleImageDefault = isModuleImageDefault;
        this.isShowPublisher = isShowPublisher;
        this.isShowPubDate = isShowPubDate;
    }

    public Long getFeedId() {
        return feedId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public String getTitle() {
        return title;
    }

    public String getFavIcon() {
        return favIcon;
    }

    public boolean getIsModuleImageDefault() {
        return isModuleImageDefault;
    }

    public boolean getIsShowPublisher() {
        return isShowPublisher;
    }

    public boolean getIsShowPubDate() {
        return isShowPubDate;
    }
}
