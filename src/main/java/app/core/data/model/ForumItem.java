/*
 * Lets one list hold both forum rows and topic rows in a single type; type decides which of the
 * inherited or own fields a row uses.
 */
package app.core.data.model;

/**
 * One row of a topic list: a forum (forumId, forumName, newPost) or a topic, whose fields are
 * copied from a {@link Topic}.
 */
public class ForumItem extends Topic {
    /** Forum comes first: the list uses the ordinal as its view type. */
    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumName;
}
