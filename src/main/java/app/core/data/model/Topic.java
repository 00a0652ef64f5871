/*
 * Holds one topic row as ForumRepository reads it from the server: ids, texts, authors, times,
 * counters and flags. The can* flags tell which subscription and moderation actions the user may
 * take on it.
 */
package app.core.data.model;

import java.util.Date;

/**
 * A topic as the forum server lists it.
 */
public class Topic {
    public String forumId;
    public String topicId;
    public String title;
    public String shortContent;
    public String authorName;
    public String authorUsername;
    public String lastReplyAuthor;
    public String iconUrl;
    /**
     * Null when the server sent no time for the topic.
     */
    public Date postTime;
    public Date lastReplyTime;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public boolean approved;
    public boolean newPost;
    public boolean subscribed;
    public boolean canSubscribe;
    public boolean canClose;
    public boolean canDelete;
    public boolean canApprove;
    public boolean canMove;
    public boolean canStick;
    public boolean canRename;
}
