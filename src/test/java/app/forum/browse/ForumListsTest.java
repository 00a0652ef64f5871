/*
 * Exercises the long-press actions on topic rows (subscribe toggle and share), the extra topic
 * lists opened from MainActivity's options menu, and the inbox with its paging, refresh, guest and
 * open behaviour. Each test starts from launch or signedIn and navigates with the ForumScreens
 * helpers. It then polls with waitUntil, because list loads and server calls finish
 * asynchronously. The ForumServerRule field gives every test its own running forum server. Some
 * tests stop that server mid-way to force a failed request and then check the toast that follows.
 */
package app.forum.browse;

import static testutil.ForumScreens.item;
import static testutil.ForumScreens.launch;
import static testutil.ForumScreens.list;
import static testutil.ForumScreens.open;
import static testutil.ForumScreens.rows;
import static testutil.ForumScreens.tap;
import static testutil.ForumScreens.top;
import static testutil.ForumScreens.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ForumTestSupport.FORUM_MODULE;
import static testutil.ForumTestSupport.app;
import static testutil.ForumTestSupport.waitUntil;

import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.magic.soccer.predictions.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ConversationItem;
import app.core.data.model.ForumItem;
import app.core.data.model.Topic;
import app.core.service.ForumRepository;
import testutil.ForumServerRule;

/**
 * The topic lists and the inbox that MainActivity's menu opens, and the topic rows' long-press
 * menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumListsTest {
    /**
     * JUnit runs this rule around each test method, so every test gets a fresh server and a module
     * URL that points at it.
     */
    @Rule
    public final ForumServerRule forum = new ForumServerRule();

    /**
     * Credentials are stored before launch, so the screens that launch loads already have them to
     * sign in with.
     */
    private static MainActivity signedIn() {
        app().credentialStore.save(app().forumRepository.getModule(FORUM_MODULE), "kickoff_kim", "goal123");
        return launch();
    }

    private static List<String> show(MainActivity activity, int menuId) {
        // Calls the activity's own menu handler with an item that carries only the id. It then
        // idles the main looper so the fragment change posted by the handler has run before the
        // wait for the new list's rows.
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        shadowOf(Looper.getMainLooper()).idle();
        return waitForRows(activity);
    }

    /**
     * The long-press menu's item for the row, as the list hands it to the fragment.
     */
    private static MenuItem longPress(MainActivity activity, int menuId, int index) {
        ListView list = list(activity);
        // Adapter positions count header views, so the header count is added to the row index;
        // with one header, index 2 becomes position 3.
        int position = index + list.getHeaderViewsCount();
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        // The anonymous item returns the prepared info from getMenuInfo, which is what
        // onContextItemSelected reads to find the pressed row.
        return new RoboMenuItem(menuId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    private static List<String> subscribedOnTheServer(ForumRepository repository) {
        // The repository's subscribed list is cleared before every read, so each poll from
        // waitUntil fetches the first 100 topics again rather than reusing a list kept by an
        // earlier call.
        repository.clearSubscribedTopics(FORUM_MODULE);
        List<String> ids = new ArrayList<>();
        for (Topic topic : repository.getSubscribedTopics(FORUM_MODULE, 0, 100)) {
            ids.add(topic.topicId);
        }
        return ids;
    }

    @Test
    public void subscribeAndUnsubscribeFromTheLongPressMenuAndAFailureShowsAToast() {
        MainActivity activity = signedIn();
        open(activity, "Matchday", "League Talk", "Match Threads");
        ForumTopicFragment topics = (ForumTopicFragment) top(activity);
        ForumItem topic = item(activity, 2);
        // Row index 2, counted without the header, is read here as laid-out child 3, which holds
        // only when there is exactly one header.
        View icon = list(activity).getChildAt(3 - list(activity).getFirstVisiblePosition()).findViewById(R.id.subscribe_icon);
        assertFalse(topic.subscribed);

        // The same ForumItem instance held by the adapter is checked afterwards, so the toggle
        // must update it in place as well as the row's icon.
        assertTrue(topics.onContextItemSelected(longPress(activity, R.id.menu_toggle_subscribe, 2)));
        // Waits until the server itself reports the topic among the subscriptions, not just until
        // the local flag changes.
        waitUntil(() -> subscribedOnTheServer(app().forumRepository).contains(topic.topicId));
        assertTrue(topic.subscribed);
        assertEquals(View.VISIBLE, icon.getVisibility());

        // A second toggle on the now-subscribed row unsubscribes, and the icon is then hidden with
        // GONE rather than INVISIBLE.
        topics.onContextItemSelected(longPress(activity, R.id.menu_toggle_subscribe, 2));
        waitUntil(() -> !subscribedOnTheServer(app().forumRepository).contains(topic.topicId));
        assertEquals(View.GONE, icon.getVisibility());

        // With the server stopped, the third toggle's request fails, and the only thing checked is
        // that some toast appears.
        forum.server().stop();
        topics.onContextItemSelected(longPress(activity, R.id.menu_toggle_subscribe, 2));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void shareOffersTheTitleAndTheTopicsShareUrl() {
        // Launches without stored credentials, so sharing is checked for a guest.
        MainActivity activity = launch();
        open(activity, "Matchday", "League Talk", "Match Threads");
        ForumItem topic = item(activity, 3);
        top(activity).onContextItemSelected(longPress(activity, R.id.menu_share, 3));
        // The fragment starts a chooser whose EXTRA_INTENT holds the send intent. Its text must be
        // the title, a blank line, then the URL that getShareUrl gives for the same arguments.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(topic.title + "\n\n" + ForumRepository.getShareUrl(app().forumRepository.getModule(FORUM_MODULE),
                topic.topicId, topic.title, topic.forumId, false), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuOpensTheOtherTopicLists() {
        MainActivity activity = signedIn();
        // The subscribed list starts with two forum rows ahead of the topics and holds six rows in
        // all.
        List<String> subscribed = show(activity, R.id.menu_subscribed);
        assertEquals(List.of("Fan Chat", "Transfer Rumours"), subscribed.subList(0, 2));
        assertEquals(ForumItem.ItemType.Forum, ((ForumItem) item(activity, 0)).type);
        assertEquals(6, subscribed.size());
        // a topic subscribed elsewhere shows once a refresh has cleared the subscribed cache
        new ForumRepository(app()).subscribeTopic(FORUM_MODULE, "104");
        ((ForumTopicFragment) top(activity)).onRefresh();
        // The six earlier rows plus topic 104 make seven.
        waitUntil(() -> rows(list(activity)).size() == 7);

        // These lists may have further pages, so the check passes when either more pages remain or
        // no footer is left.
        for (int id : new int[]{R.id.menu_participated, R.id.menu_unread, R.id.menu_timeline}) {
            assertFalse(show(activity, id).isEmpty());
            assertTrue(((ForumTopicFragment) top(activity)).hasMore || list(activity).getFooterViewsCount() == 0);
        }
        // These lists arrive in a single page, so hasMore is false and no footer view remains.
        for (int id : new int[]{R.id.menu_started_by, R.id.menu_replied_by}) {
            assertFalse(show(activity, id).isEmpty());
            assertFalse(((ForumTopicFragment) top(activity)).hasMore);
            assertEquals(0, list(activity).getFooterViewsCount());
        }
    }

    @Test
    public void inboxListsConversationsByPageAndRefreshReloads() throws Exception {
        MainActivity activity = signedIn();
        // The inbox's first page holds 20 conversations.
        assertEquals(20, show(activity, R.id.menu_inbox).size());
        ListView list = list(activity);
        // Adapter position 1 is the first conversation because position 0 is a header; getView
        // builds a fresh row whose text views are read.
        View row = list.getAdapter().getView(1, null, list);
        ConversationItem first = item(activity, 0);
        assertEquals(first.title, ((TextView) row.findViewById(R.id.conversationtitle)).getText().toString());
        assertEquals("striker_sam", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.conversationtime)).getText().length() > 0);

        // a next page that fails keeps the rows on screen
        int port = forum.server().getPort();
        // The port is kept so the server can restart on it, since the module URL set by
        // ForumServerRule contains that port.
        forum.server().stop();
        // Selecting the last row scrolls to the end, which asks for the next page.
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Restarting on the same port keeps the stored module URL valid for the retry.
        forum.server().start(port);

        list.setSelection(list.getCount() - 1);
        // The second page adds four rows, 24 in all, after which the list reports no more pages
        // and drops its footer.
        waitUntil(() -> rows(list).size() == 24);
        ForumConversationBoxFragment inbox = (ForumConversationBoxFragment) top(activity);
        assertFalse(inbox.hasMore);
        assertEquals(0, list.getFooterViewsCount());

        // refresh reloads from page 0, and paging starts again
        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // After the refresh the list holds only the first 20 again, and scrolling to the end loads
        // the same four more.
        waitUntil(() -> rows(list).size() == 20 && list.getVisibility() == View.VISIBLE);
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> rows(list).size() == 24);
    }

    @Test
    public void guestInboxShowsTheServersMessageAndNewConversationAsksToSignIn() {
        MainActivity activity = launch();
        // Opens the inbox without stored credentials; the server's refusal appears as a toast, and
        // the fragment shows its empty view.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_inbox));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sign in first.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, top(activity).getView().findViewById(R.id.empty).getVisibility());
        // a guest asking for a new conversation is sent to sign in
        top(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // The sign-in screen is started through the application context, so its intent is read
        // from the application's shadow rather than the activity's.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingAConversationStoresItAndViewsIt() {
        MainActivity activity = signedIn();
        show(activity, R.id.menu_inbox);
        ConversationItem conversation = item(activity, 0);
        // Tapping a conversation records it as forumSession.currentConversation and starts a VIEW
        // intent whose data is the conversation URL for the module and id.
        tap(activity, conversation.title);
        assertEquals(conversation, app().forumSession.currentConversation);
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForumRepository.getConversationUrl(app().forumRepository.getModule(FORUM_MODULE), conversation.id),
                view.getDataString());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
    }
}
