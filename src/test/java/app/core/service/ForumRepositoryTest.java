package app.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testutil.ForumTestSupport.FORUM_MODULE;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.core.data.model.ForumModule;
import app.core.data.model.Topic;
import testutil.ForumServerRule;
import testutil.ForumTestSupport;

/**
 * The repository's rules against the forum server stand-in: sessions, the forum cache,
 * subscriptions and share links.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumRepositoryTest {
    @Rule
    public final ForumServerRule forum = new ForumServerRule();
    private ForumRepository repo;

    @Before
    public void setUp() {
        // Read from the application's public field, not constructed here, so the test exercises
        // the same object the app's screens use.
        repo = ForumTestSupport.app().forumRepository;
    }

    @Test
    public void guestBrowsesAndOnlyTheRightPasswordSignsIn() {
        ForumModule module = repo.getModule(FORUM_MODULE);
        repo.loadConfig(FORUM_MODULE);
        // Signing in with no name or password fails without a message, and the module stays usable
        // as a guest.
        ForumRepository.ActionResult guest = repo.signIn(null, null);
        repo.loadAccount(FORUM_MODULE);
        assertFalse(guest.success);
        assertNull(guest.message);
        assertFalse(module.isLoggedIn());
        // These abilities come from the config loaded above, and a guest already has them.
        assertTrue(module.canSearch() && module.hasRestrictedForums() && module.supportsUnread());
        // A guest gets null, not an empty list, for a members-only forum.
        assertNull("members-only forum", repo.getTopics(FORUM_MODULE, "f22", 0, 20, ""));

        ForumRepository.ActionResult wrong = repo.signIn("kickoff_kim", "offside");
        assertFalse(wrong.success);
        assertEquals("Wrong password for kickoff_kim.", wrong.message);
        // A failed sign-in leaves no session behind.
        assertFalse(repo.isSignedIn());

        assertTrue(repo.signIn("kickoff_kim", "goal123").success);
        // loadAccount must run again after signing in before module.account holds the user. The
        // same forum then returns its one topic.
        repo.loadAccount(FORUM_MODULE);
        assertEquals("kickoff_kim", module.account.userName);
        assertEquals(1, repo.getTopics(FORUM_MODULE, "f22", 0, 20, "").size());
    }

    @Test
    public void clearingTheForumDataAndCacheMakesTheNextLoadFetch() {
        ForumModule module = repo.getModule(FORUM_MODULE);
        repo.loadForums(FORUM_MODULE);
        // The cache is empty at first, so loadForums finds nothing and lastSync stays null.
        assertNull(module.lastSync);
        repo.fetchForums(FORUM_MODULE);
        // fetchForums gets the forum list from the server, and saveForums writes it to the cache
        // that later loads read.
        repo.saveForums(FORUM_MODULE);
        assertEquals(11, module.forums.size());

        // Clearing the forum data alone keeps the cache, so the next load reads all 11 forums
        // back, with fields such as a forum's url intact.
        repo.clearForumData(FORUM_MODULE);
        repo.loadForums(FORUM_MODULE);
        assertNotNull("read back from the cache", module.lastSync);
        assertEquals(11, module.forums.size());
        assertEquals("https://shop.example.com/", repo.getForum(FORUM_MODULE, "f21").url);

        // With the cache cleared as well, loadForums has nothing to read: lastSync stays null and
        // the list is empty.
        repo.clearForumCache(FORUM_MODULE);
        repo.clearForumData(FORUM_MODULE);
        repo.loadForums(FORUM_MODULE);
        assertNull(module.lastSync);
        assertTrue(module.forums.isEmpty());
    }

    @Test
    public void subscribingChangesTheServersList() {
        repo.getModule(FORUM_MODULE);
        repo.signIn("kickoff_kim", "goal123");
        // Topic 104 starts out unsubscribed on the server.
        assertFalse(ids(repo.getSubscribedTopics(FORUM_MODULE, 0, 20)).contains("104"));

        // Each change shows up in the next list fetched from the server.
        assertTrue(repo.subscribeTopic(FORUM_MODULE, "104").success);
        assertTrue(ids(repo.getSubscribedTopics(FORUM_MODULE, 0, 20)).contains("104"));
        assertTrue(repo.unsubscribeTopic(FORUM_MODULE, "104").success);
        assertFalse(ids(repo.getSubscribedTopics(FORUM_MODULE, 0, 20)).contains("104"));
        // An unknown topic id fails instead of adding an entry.
        assertFalse(repo.subscribeTopic(FORUM_MODULE, "nope").success);
    }

    @Test
    public void theShareUrlIsTheTopicsPageOnTheSite() throws Exception {
        ForumModule module = repo.getModule(FORUM_MODULE);
        // The expected slug lower-cases the title and turns the comma and space before "round"
        // into a single hyphen. The host and port are the test server's own.
        String url = ForumRepository.getShareUrl(module, "104", "Riverside Rovers vs Harbour City, round 1", "f12", false);
        assertEquals("http://127.0.0.1:" + forum.server().getPort() + "/forum/f12/topic/104-riverside-rovers-vs-harbour-city-round-1", url);
        // Fetching the url proves it names a real page on the site that shows the topic's title.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Riverside Rovers vs Harbour City, round 1</h1>"));
        }
        // With the announcement flag true, the path segment becomes "announcement" instead of
        // "topic".
        assertTrue(ForumRepository.getShareUrl(module, "101", "Rules", "f12", true).endsWith("/forum/f12/announcement/101-rules"));
    }

    /**
     * Collects topic ids in list order so the assertions can test membership by id.
     */
    private static List<String> ids(List<Topic> topics) {
        List<String> ids = new ArrayList<>();
        for (Topic t : topics) {
            ids.add(t.topicId);
        }
        return ids;
    }
}
