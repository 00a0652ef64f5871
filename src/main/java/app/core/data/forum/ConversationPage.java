/*
 * Collects one page of conversations; items starts as an empty list.
 */
package app.core.data.forum;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the signed-in user's inbox.
 */
public class ConversationPage {
    public List<ConversationItem> items = new ArrayList<>();
}
