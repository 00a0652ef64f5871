/*
 * Holds one node of a module's forum tree as a flat record. parentId links a node to its parent,
 * and ForumRepository fills the fields from the server or writes and reads them in the forum cache
 * file.
 */
package app.core.data.model;

/**
 * One forum of a forum module's tree: a category, a forum with topics, or a link forum (url set).
 * Root entries have parentId "-1".
 */
public class Forum {
    public String id;
    public String parentId;
    public String name;
    public String description;
    /** Set for a link forum, which opens this url instead of topics. */
    public String url;
    public boolean category;
    /** The forum only holds sub-forums, so it is always browsed. */
    public boolean subOnly;
    /** False when the current user (a guest) may not open it. */
    public boolean accessible;
    public boolean newPost;
    public boolean isProtected;
}
