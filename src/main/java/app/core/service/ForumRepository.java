/*
 * Talks to each forum module's server and keeps the modules' data in memory. getModule is the
 * entry point of every per-module method: it creates or reuses the ForumModule, rereads its url
 * from ForumConfig, and re-points baseUrl when the module or url changed, which can drop the
 * token. call builds every request from baseUrl and token, so all methods share one session.
 * Methods that need the user run restoreSession first, which signs in from CredentialStore when no
 * token is held. Private parsers turn the JSON answers into Topic, Forum, Account and
 * ConversationItem objects.
 */
package app.core.service;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.core.data.forum.ConversationItem;
import app.core.data.forum.ConversationPage;
import app.core.data.model.Account;
import app.core.data.model.Forum;
import app.core.data.model.ForumModule;
import app.core.data.model.Topic;

/**
 * The forum modules' data, read and changed through the forum's server (plain HTTP, form-encoded
 * requests to {url}api/..., JSON answers with "success" and "message"). The forum tree is cached
 * in a file of the app's files dir. One server and one session are current at a time: those of
 * the module last passed to {@link #getModule(long)}, which every method taking a moduleId calls,
 * so no screen has to call {@link #initialize(String, String)} first.
 * <p>
 * Called from background threads. Lists come back null when the server refuses (its message is
 * then lost; methods returning a result carry it); an unreachable server throws
 * IllegalStateException from the methods that return no result.
 */
public class ForumRepository {
    /**
     * The session token from sign-in travels in this header on every later request.
     */
    private static final String TOKEN_HEADER = "X-Forum-Token";

    /**
     * Used for loads that must report the server's message along with the data. data may be null
     * even when success is true, if the answer held no list.
     */
    public static class LoadResult<T> {
        public boolean success;
        public String message;
        public T data;
    }

    /**
     * success stays false and message null when no request was made, as for a guest sign-in.
     */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    private final ApplicationContext appContext;
    /**
     * One ForumModule per id, created on first use and never removed, so every screen shares the
     * same instance and its fields.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /**
     * -1 means no module has been made current yet; current() then picks the first forum module.
     */
    private long currentModuleId = -1;
    /**
     * Volatile because call and isSignedIn read baseUrl and token on background threads without
     * holding the lock that writes them.
     */
    private volatile String baseUrl;
    private volatile String token;

    public ForumRepository(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    // ---- modules and the forum tree ----

    /**
     * The module's data, the same object each time. Makes the module's server the current one.
     */
    public synchronized ForumModule getModule(long moduleId) {
        ForumModule m = modules.get(moduleId);
        if (m == null) {
            m = new ForumModule(moduleId);
            modules.put(moduleId, m);
        }
        // The url is read again on every call, so a change saved with ForumConfig.setUrl takes
        // effect on the next access.
        m.url = appContext.forumConfig.getUrl(m);
        // Switching modules re-initializes even when two modules share a url. Because initialize
        // clears the token only on a different url, such modules keep one session.
        if (moduleId != currentModuleId || !m.url.equals(baseUrl)) {
            initialize(m.url, appContext.forumConfig.getJson(m));
            currentModuleId = moduleId;
        }
        return m;
    }

    public Forum getForum(long moduleId, String forumId) {
        List<Forum> forums = getModule(moduleId).forums;
        // A linear scan of the flat list; null when the id is unknown or the tree is not loaded
        // yet.
        if (forums != null) {
            for (Forum f : forums) {
                if (f.id.equals(forumId)) {
                    return f;
                }
            }
        }
        return null;
    }

    public synchronized boolean isInitialized() {
        return baseUrl != null;
    }

    /**
     * Points the repository at a forum server (url ending in "/"); another server than before
     * drops the session. The module's json settings hold nothing this server needs.
     */
    public synchronized void initialize(String url, String json) {
        // Moving from one url to another clears the token, so the next restoreSession signs in
        // again on the new server. Initializing again with the same url keeps the session.
        if (!url.equals(baseUrl)) {
            token = null;
        }
        baseUrl = url;
    }

    /** Reads the cached forum tree, if any; lastSync stays null without one. */
    public void loadForums(long moduleId) {
        ForumModule m = getModule(moduleId);
        File file = cacheFile(moduleId);
        // A tree that was nulled is replaced by an empty list, so callers can iterate m.forums
        // after this even when no cache exists.
        if (m.forums == null) {
            m.forums = new ArrayList<>();
        }
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject cache;
            try (InputStream in = new FileInputStream(file)) {
                // The cache is an object with lastSync and a forums array, the same shape that
                // saveForums writes.
                cache = new JSONObject(read(in));
            }
            m.forums = forums(cache.getJSONArray("forums"));
            // A file saved before any fetch holds lastSync 0, which becomes the epoch date here,
            // not null.
            m.lastSync = new Date(cache.getLong("lastSync"));
        } catch (IOException | JSONException ex) {
            // An unreadable cache counts as none: the tree is fetched again.
            file.delete();
        }
    }

    public void saveForums(long moduleId) {
        ForumModule m = getModule(moduleId);
        try {
            JSONArray list = new JSONArray();
            for (Forum f : m.forums) {
                list.put(new JSONObject().put("id", f.id).put("parentId", f.parentId).put("name", f.name)
                        .put("description", f.description).put("url", f.url).put("category", f.category)
                        .put("subOnly", f.subOnly).put("accessible", f.accessible).put("newPost", f.newPost)
                        .put("protected", f.isProtected));
            }
            // A module that was never fetched is written with lastSync 0.
            long lastSync = m.lastSync == null ? 0 : m.lastSync.getTime();
            String cache = new JSONObject().put("lastSync", lastSync).put("forums", list).toString();
            // FileOutputStream truncates the file, so each save replaces the whole cache.
            try (OutputStream out = new FileOutputStream(cacheFile(moduleId))) {
                out.write(cache.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException ex) {
            // Unlike in loadForums, a write failure is not swallowed; callers get an
            // IllegalStateException.
            throw new IllegalStateException("Cannot write the forum cache", ex);
        }
    }

    /** Fetches the forum tree (and the server's config, if not loaded yet). */
    public void fetchForums(long moduleId) {
        ForumModule m = getModule(moduleId);
        // The config is loaded lazily, once per module held in memory, before its first tree
        // fetch.
        if (m.config == null) {
            loadConfig(moduleId);
        }
        // require turns a refused answer into an IllegalStateException that carries the server's
        // message. A success answer without a forums array gives an empty tree.
        m.forums = forums(require(call("forums")).optJSONArray("forums"));
        // lastSync is the local clock at fetch time; saveForums must still be called to keep the
        // tree across restarts.
        m.lastSync = new Date();
    }

    public void clearForumCache(long moduleId) {
        // Only the file is removed; the tree in memory stays until clearForumData.
        cacheFile(moduleId).delete();
    }

    /** Drops the forum tree held in memory, so the next load fetches it again. */
    public void clearForumData(long moduleId) {
        ForumModule m = getModule(moduleId);
        m.forums = new ArrayList<>();
        m.lastSync = null;
    }

    public void loadConfig(long moduleId) {
        ForumModule m = getModule(moduleId);
        // A success answer without a config object leaves config null, so ForumModule's feature
        // checks all read false.
        m.config = require(call("config")).optJSONObject("config");
    }

    // ---- session ----

    public boolean isSignedIn() {
        return token != null;
    }

    /**
     * Signs in to the current module's server and sets its account. Without a username or password
     * (a guest) it fails quietly, with no message.
     */
    public ActionResult signIn(String username, String password) {
        ActionResult result = new ActionResult();
        // Blank credentials make no request. The result keeps success false and message null,
        // which callers see as a quiet failure for a guest.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return result;
        }
        // The account is stored on the current module, the one whose server receives this request.
        ForumModule m = current();
        try {
            JSONObject r = call("sign-in", "username", username, "password", password);
            fill(result, r);
            if (result.success) {
                // Token and account are set only on success, so a failed sign-in leaves any
                // earlier token in place.
                token = r.getString("token");
                m.account = account(r.getJSONObject("account"));
            }
        } catch (RuntimeException | JSONException ex) {
            result.success = false;
            result.message = ex.getMessage();
        }
        return result;
    }

    /** Sets the module's account from the server; null for a guest. */
    public void loadAccount(long moduleId) {
        ForumModule m = getModule(moduleId);
        // Without a token no request is made, and the module is marked as a guest.
        if (token == null) {
            m.account = null;
            return;
        }
        JSONObject r = call("account");
        // A refused request also leaves the account null; the token itself is not cleared here.
        m.account = r.optBoolean("success") ? account(r.optJSONObject("account")) : null;
    }

    // ---- topics ----

    /** A page of a forum's topics; type "" for regular ones, "TOP" sticky, "ANN" announcements. */
    public List<Topic> getTopics(long moduleId, String forumId, int page, int pageSize, String type) {
        // Called only so that this module's server is current before call; the same holds in
        // getTimelineTopics and searchTopics.
        getModule(moduleId);
        // Page and size go as form fields, and a null type is left out of the body.
        return topics(call("topics", "forum", forumId, "type", type, "page", page, "size", pageSize));
    }

    /** A page of the subscribed topics, fetched once until {@link #clearSubscribedTopics(long)}. */
    public List<Topic> getSubscribedTopics(long moduleId, int page, int pageSize) {
        ForumModule m = getModule(moduleId);
        // Locking the page map stops two threads from fetching and storing the same page at once;
        // the lock is held for the whole request.
        synchronized (m.subscribedTopics) {
            List<Topic> topics = m.subscribedTopics.get(page);
            if (topics == null) {
                // Only a cache miss needs the server, so only then is the session restored.
                restoreSession(m);
                topics = topics(call("subscribed-topics", "page", page, "size", pageSize));
                if (topics == null) {
                    // A refused page is not cached, so the next call asks the server again.
                    return null;
                }
                m.subscribedTopics.put(page, topics);
            }
            // A copy is returned so that a caller can change its list without altering the cached
            // page.
            return new ArrayList<>(topics);
        }
    }

    public void clearSubscribedTopics(long moduleId) {
        ForumModule m = getModule(moduleId);
        synchronized (m.subscribedTopics) {
            m.subscribedTopics.clear();
        }
    }

    public void loadSubscribedForums(long moduleId) {
        ForumModule m = getModule(moduleId);
        restoreSession(m);
        JSONObject r = call("subscribed-forums");
        // On refusal subscribedForums becomes null, and getSubscribedForums then returns that null
        // as is.
        m.subscribedForums = r.optBoolean("success") ? forums(r.optJSONArray("forums")) : null;
    }

    public List<Forum> getSubscribedForums(long moduleId) {
        // Makes no request and returns what loadSubscribedForums last stored, which is null before
        // the first load.
        return getModule(moduleId).subscribedForums;
    }

    /** Topics the user (by name or id; the signed-in user when both are null) started or replied to. */
    public List<Topic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) {
        // The session is restored even when another user's topics are asked for, so a saved
        // sign-in is used whenever one exists.
        restoreSession(getModule(moduleId));
        return topics(call("participated", "page", page, "size", pageSize, "user", userName, "userId", userId));
    }

    public List<Topic> getUnreadTopics(long moduleId, int page, int pageSize) {
        restoreSession(getModule(moduleId));
        return topics(call("unread", "page", page, "size", pageSize));
    }

    /** All topics, newest first. */
    public List<Topic> getTimelineTopics(long moduleId, int page, int pageSize) {
        getModule(moduleId);
        return topics(call("timeline", "page", page, "size", pageSize));
    }

    /** Every topic the user started, in one answer. */
    public LoadResult<List<Topic>> getTopicsStartedBy(long moduleId, String userName, String userId) {
        // Started-by and replied-by share userTopics and differ only in the path.
        return userTopics(moduleId, "started-by", userName, userId);
    }

    /** Every topic the user replied to, in one answer. */
    public LoadResult<List<Topic>> getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return userTopics(moduleId, "replied-by", userName, userId);
    }

    /** Topics with all the query's words in their title or content. */
    public List<Topic> searchTopics(long moduleId, int page, int pageSize, String query) {
        getModule(moduleId);
        return topics(call("search", "q", query, "page", page, "size", pageSize));
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) {
        return subscription(moduleId, "subscribe", topicId);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) {
        return subscription(moduleId, "unsubscribe", topicId);
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String message) {
        restoreSession(getModule(moduleId));
        // A network failure also comes back as a failed result carrying its message, never as an
        // exception.
        return action("new-topic", "forum", forumId, "subject", subject, "message", message);
    }

    /**
     * The topic's page on the forum's site:
     * {url}forum/{forumId}/topic/{topicId}-{title-slug}, or .../announcement/... for an announcement.
     */
    public static String getShareUrl(ForumModule module, String topicId, String title, String forumId, boolean announcement) {
        // For the title "Hello, World!" the slug is hello-world: the text is lowercased, each run
        // of other characters becomes one dash, and a leading or trailing dash is trimmed. Letters
        // outside a to z, such as accented ones, also become dashes, and a title made only of
        // symbols gives an empty slug.
        String slug = title == null ? "" : title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        // With forum 7, topic 42 and that title, the result is {url}forum/7/topic/42-hello-world.
        // An empty slug adds no trailing dash.
        return module.url + "forum/" + forumId + (announcement ? "/announcement/" : "/topic/") + topicId
                + (slug.isEmpty() ? "" : "-" + slug);
    }

    // ---- conversations ----

    /** The conversation's page on the forum's site: {url}conversation/{conversationId}. */
    public static String getConversationUrl(ForumModule module, String conversationId) {
        return module.url + "conversation/" + conversationId;
    }

    /** A page of the signed-in user's conversations, newest first. */
    public LoadResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        restoreSession(getModule(moduleId));
        LoadResult<ConversationPage> result = new LoadResult<>();
        // Unlike the topic lists, a refusal still returns a result with success false and the
        // server's message; data is set only on success.
        JSONObject r = call("conversations", "page", page, "size", pageSize);
        result.success = r.optBoolean("success");
        result.message = r.optString("message", null);
        if (result.success) {
            result.data = new ConversationPage();
            JSONArray list = r.optJSONArray("conversations");
            // A success answer without a conversations array gives an empty page.
            for (int i = 0; list != null && i < list.length(); i++) {
                result.data.items.add(conversation(list.optJSONObject(i)));
            }
        }
        return result;
    }

    /** Starts a conversation with the user named recipient. */
    public ActionResult newConversation(long moduleId, String recipient, String subject, String message) {
        restoreSession(getModule(moduleId));
        return action("new-conversation", "recipient", recipient, "subject", subject, "message", message);
    }

    // ---- helpers ----

    private File cacheFile(long moduleId) {
        // One file per module in the app's files dir, for example forums-3.json for module 3.
        return new File(appContext.getFilesDir(), "forums-" + moduleId + ".json");
    }

    /** The module whose server is current; before any, the app's first forum module. */
    private synchronized ForumModule current() {
        // With no current module yet, the first module of type Forum becomes current.
        if (currentModuleId == -1) {
            for (Module module : appContext.moduleManager.getModules()) {
                if ("Forum".equals(module.getType())) {
                    // getModule takes the same lock again from the same thread, which Java's
                    // reentrant monitors allow, and it sets currentModuleId.
                    return getModule(module.getModuleId());
                }
            }
        }
        return getModule(currentModuleId);
    }

    /** Signs in with the stored credentials when there is no session yet (quietly for a guest). */
    private void restoreSession(ForumModule m) {
        // Only a missing token triggers a sign-in; a token already held is reused as it is.
        if (token == null) {
            // Null credentials, as for a module that was never signed in, make signIn return
            // without a request.
            signIn(appContext.credentialStore.getUserName(m), appContext.credentialStore.getPassword(m));
        }
    }

    private LoadResult<List<Topic>> userTopics(long moduleId, String path, String userName, String userId) {
        restoreSession(getModule(moduleId));
        JSONObject r = call(path, "user", userName, "userId", userId);
        LoadResult<List<Topic>> result = new LoadResult<>();
        result.success = r.optBoolean("success");
        result.message = r.optString("message", null);
        // data is null when the answer is refused or has no topics array, even if success is true.
        result.data = topics(r);
        return result;
    }

    private ActionResult subscription(long moduleId, String path, String topicId) {
        restoreSession(getModule(moduleId));
        ActionResult result = action(path, "topic", topicId);
        // A changed subscription empties the cached subscribed pages, so the next
        // getSubscribedTopics fetches fresh ones.
        if (result.success) {
            clearSubscribedTopics(moduleId);
        }
        return result;
    }

    private ActionResult action(String path, Object... params) {
        ActionResult result = new ActionResult();
        try {
            fill(result, call(path, params));
        } catch (RuntimeException ex) {
            result.message = ex.getMessage();
        }
        return result;
    }

    private static void fill(ActionResult result, JSONObject r) {
        // A missing success reads as false, and a missing message as null.
        result.success = r.optBoolean("success");
        result.message = r.optString("message", null);
    }

    /** Posts the name/value pairs (null values left out) to {url}api/{path}. */
    private JSONObject call(String path, Object... params) {
        try {
            StringBuilder body = new StringBuilder();
            // params alternate between name and value. For example ("page", 2, "size", 20, "user",
            // null) gives page=2&size=20: null pairs are skipped and no leading & is written.
            for (int i = 0; i < params.length; i += 2) {
                if (params[i + 1] != null) {
                    body.append(body.length() == 0 ? "" : "&").append(params[i]).append('=')
                            .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
                }
            }
            // baseUrl ends in /, so the path topics gives {url}api/topics.
            HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "api/" + path).openConnection();
            // 10 s to connect and 20 s to read; a timeout surfaces as an IOException and then as
            // an IllegalStateException.
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The volatile token is read once, so a sign-in on another thread cannot change it
            // between the check and the header.
            String t = token;
            if (t != null) {
                c.setRequestProperty(TOKEN_HEADER, t);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 counts as no answer, even when the body holds a JSON
            // error.
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode() + " for " + path);
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(read(in));
            } finally {
                c.disconnect();
            }
        } catch (IOException | JSONException ex) {
            // Every network or JSON failure becomes an unchecked IllegalStateException. This is
            // why list methods can throw, while a server refusal gives null.
            throw new IllegalStateException("The forum server did not answer: " + ex.getMessage(), ex);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KB chunks until end of stream, then decodes the whole array as UTF-8, so a
        // multi-byte character split across two chunks stays intact.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONObject require(JSONObject r) {
        if (!r.optBoolean("success")) {
            // The server's message becomes the exception's message.
            throw new IllegalStateException(r.optString("message"));
        }
        return r;
    }

    private static List<Topic> topics(JSONObject r) {
        JSONArray list = r.optJSONArray("topics");
        // A refusal and a success answer without a topics array both give null.
        if (!r.optBoolean("success") || list == null) {
            return null;
        }
        List<Topic> topics = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            Topic t = new Topic();
            t.forumId = o.optString("forumId");
            t.topicId = o.optString("topicId");
            t.title = o.optString("title");
            // Optional texts default to null, while ids and title default to an empty string.
            t.shortContent = o.optString("shortContent", null);
            t.authorName = o.optString("authorName", null);
            t.authorUsername = o.optString("authorUsername", null);
            t.lastReplyAuthor = o.optString("lastReplyAuthor", null);
            t.iconUrl = o.optString("iconUrl", null);
            // Times are epoch milliseconds; a missing key leaves the date null rather than the
            // epoch.
            t.postTime = o.has("postTime") ? new Date(o.optLong("postTime")) : null;
            t.lastReplyTime = o.has("lastReplyTime") ? new Date(o.optLong("lastReplyTime")) : null;
            t.replyCount = o.optInt("replyCount");
            t.viewCount = o.optInt("viewCount");
            t.likeCount = o.optInt("likeCount");
            t.sticky = o.optBoolean("sticky");
            t.announcement = o.optBoolean("announcement");
            t.closed = o.optBoolean("closed");
            t.deleted = o.optBoolean("deleted");
            t.approved = o.optBoolean("approved");
            t.newPost = o.optBoolean("newPost");
            t.subscribed = o.optBoolean("subscribed");
            t.canSubscribe = o.optBoolean("canSubscribe");
            t.canClose = o.optBoolean("canClose");
            t.canDelete = o.optBoolean("canDelete");
            t.canApprove = o.optBoolean("canApprove");
            t.canMove = o.optBoolean("canMove");
            t.canStick = o.optBoolean("canStick");
            t.canRename = o.optBoolean("canRename");
            topics.add(t);
        }
        return topics;
    }

    private static List<Forum> forums(JSONArray list) {
        List<Forum> forums = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            Forum f = new Forum();
            f.id = o.optString("id");
            // A node without parentId counts as a root, matching the -1 parent of root entries.
            f.parentId = o.optString("parentId", "-1");
            f.name = o.optString("name");
            f.description = o.optString("description", null);
            // isNull covers both a missing key and a JSON null, so neither becomes the text
            // "null".
            f.url = o.isNull("url") ? null : o.optString("url");
            f.category = o.optBoolean("category");
            f.subOnly = o.optBoolean("subOnly");
            // Forums are open unless the server says otherwise.
            f.accessible = o.optBoolean("accessible", true);
            f.newPost = o.optBoolean("newPost");
            f.isProtected = o.optBoolean("protected");
            forums.add(f);
        }
        return forums;
    }

    private static Account account(JSONObject o) {
        // A success answer without an account object yields no account, the same as a guest.
        if (o == null) {
            return null;
        }
        Account a = new Account();
        a.userId = o.optString("userId");
        a.userName = o.optString("userName");
        return a;
    }

    private static ConversationItem conversation(JSONObject o) {
        ConversationItem item = new ConversationItem();
        item.id = o.optString("id");
        item.title = o.optString("title");
        item.userKey = o.optString("userKey");
        item.date = o.has("date") ? new Date(o.optLong("date")) : null;
        item.userInfo = new HashMap<>();
        JSONObject people = o.optJSONObject("participants");
        if (people != null) {
            // Each participant key maps to its own info map, so userKey can be looked up in
            // userInfo for the other party's name and icon.
            for (Iterator<String> keys = people.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject who = people.optJSONObject(key);
                HashMap<String, Object> info = new HashMap<>();
                // The username is stored as UTF-8 bytes, the form that ConversationItem.userInfo
                // expects, while icon_url stays a String.
                info.put("username", who.optString("username").getBytes(StandardCharsets.UTF_8));
                info.put("icon_url", who.optString("icon_url"));
                item.userInfo.put(key, info);
            }
        }
        return item;
    }
}
