/*
 * Names the topic sets a topic list can show, one value per kind of query.
 */
package app.core.config.types;

/**
 * Which topics a ForumTopicFragment lists.
 */
public enum DisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
