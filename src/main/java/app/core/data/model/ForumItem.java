package app.core.data.model;

import java.util.Date;

/**
 * One row of a topic list: a forum (forumId, forumName, newPost) or a topic copied from a
 * {@link Topic}.
 */
public class ForumItem {
    /** Forum comes first: the list uses the ordinal as its view type. */
    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumId;
    public String forumName;
    public String topicId;
    public String title;
    public String shortContent;
    public String authorName;
    public String authorUsername;
    public String lastReplyAuthor;
    public String iconUrl;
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
    public boolean canMove;
    public boolean canStick;
    public boolean canRename;
}
