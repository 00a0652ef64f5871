/*
 * Gathers everything held in memory for one forum module. ForumRepository keeps one instance per
 * moduleId and fills its fields. The feature methods read flags from the server's config answer,
 * and treat a missing config or a missing flag as false, since optBoolean defaults to false.
 */
package app.core.data.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the app holds of one forum module: its site url, forum tree (lastSync is null until it was
 * fetched from the server), the server's config answer, the signed-in account (null for a guest)
 * and the subscribed lists.
 */
public class ForumModule {
    public final long moduleId;
    /** The forum's site, ending in "/". */
    public String url;
    public List<Forum> forums = new ArrayList<>();
    public Date lastSync;
    public JSONObject config;
    public Account account;
    /**
     * Null until loadSubscribedForums runs, and set to null again when the server refuses that
     * request.
     */
    public List<Forum> subscribedForums;
    /** Subscribed topics fetched so far, by page. */
    public final Map<Integer, List<Topic>> subscribedTopics = new HashMap<>();

    public ForumModule(long moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * A guest is any module without an account. ForumRepository sets account on sign-in and from
     * loadAccount, and clears it there when no session token is held.
     */
    public boolean isLoggedIn() {
        return account != null;
    }

    /** Guests may search too. */
    public boolean canSearch() {
        return config != null && config.optBoolean("guest_search");
    }

    public boolean hasRestrictedForums() {
        return config != null && config.optBoolean("restricted_forums");
    }

    public boolean supportsUnread() {
        return config != null && config.optBoolean("supports_unread");
    }
}
