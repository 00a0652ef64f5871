package app.core.service;

import app.core.data.forum.ConversationItem;
import app.core.data.model.ForumItem;

/**
 * What a forum list hands to the screen it opens: the topic or the conversation tapped last.
 */
public class ForumSession {
    public ForumItem selectedItem;
    public ConversationItem currentConversation;
}
