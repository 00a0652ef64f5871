/*
 * Lists the screen names that analytics reporting can use.
 */
package app.core.config.types;

/**
 * Screens reported to the analytics service.
 */
public enum ScreenEvent {
    FeedArticleView
}
