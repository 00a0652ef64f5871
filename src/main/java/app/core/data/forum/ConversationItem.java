/*
 * Holds one inbox conversation as ForumRepository builds it from a server answer; date stays null
 * when the answer has none.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * One conversation of the signed-in user's inbox. userKey is the other party; userInfo maps each
 * participant's key to a map with "username" (UTF-8 bytes) and "icon_url" (String).
 */
public class ConversationItem {
    public String id;
    public String title;
    public String userKey;
    public HashMap<String, Object> userInfo;
    public Date date;
}
