/*
 * Launches MainActivity against a local forum server held by ForumServerRule, and walks the forum
 * screens through the ForumScreens helpers. open follows a path of row titles and returns the rows
 * of the screen it reaches, top gives the front fragment, and waitUntil polls until background
 * loads land. Some tests stop the server and later restart it on the same port, or put a silent
 * socket in its place, to see how a failed or unanswered load is handled. Settings committed
 * before launch, such as the dark theme, take effect in the launched activity.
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
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ForumTestSupport.FORUM_MODULE;
import static testutil.ForumTestSupport.app;
import static testutil.ForumTestSupport.waitUntil;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.manager.SettingsManager;
import com.magic.soccer.predictions.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import app.core.config.types.DisplayMode;
import app.core.data.model.ForumItem;
import app.core.data.model.ForumModule;
import testutil.ForumServerRule;

import com.github.ksoichiro.android.observablescrollview.ScrollState;

/**
 * The forum browser from MainActivity: the tree, a forum's topics, links, refresh, paging,
 * the toolbar on scrolling, the theme and search settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumBrowseTest {
    @Rule
    public final ForumServerRule forum = new ForumServerRule();

    private static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void categoryAndForumWithSubForumsOpenTheirChildrenAndBackReturns() {
        MainActivity activity = launch();
        assertEquals(List.of("League Talk", "Lower Leagues"), open(activity, "Matchday"));
        assertEquals("Matchday", title(activity));
        // a forum that is no category lists itself first
        assertEquals(List.of("League Talk", "Transfer Rumours", "Match Threads"), open(activity, "League Talk"));
        assertEquals("League Talk", title(activity));

        // Each back press pops one level and restores the previous title; at the root, back
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(List.of("League Talk", "Lower Leagues"), waitForRows(activity));
        assertEquals("Matchday", title(activity));
        activity.onBackPressed();
        assertEquals(List.of("Matchday", "Community"), waitForRows(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forumWithoutSubForumsListsAnnouncementsThenStickiesThenTopicsAndPages() throws Exception {
        MainActivity activity = launch();
        List<String> rows = open(activity, "Matchday", "League Talk", "Match Threads");
        ForumTopicFragment topics = (ForumTopicFragment) top(activity);
        assertEquals(DisplayMode.Browse, topics.displayMode);
        // The first page gives 23 rows: the announcement at 0, stickies at 1 and 2, then plain
        // topics.
        assertEquals(23, rows.size());
        assertEquals("Match thread rules", rows.get(0));
        assertTrue(((ForumItem) item(activity, 0)).announcement);
        assertTrue(((ForumItem) item(activity, 1)).sticky && ((ForumItem) item(activity, 2)).sticky);
        assertFalse(((ForumItem) item(activity, 3)).sticky || ((ForumItem) item(activity, 3)).announcement);

        ListView list = list(activity);
        // getView with a null convertView builds a fresh row for the position, independent of the
        // list's own layout.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("ref_rita", ((TextView) row.findViewById(R.id.topicauthor)).getText().toString());
        assertEquals("900", ((TextView) row.findViewById(R.id.view_num)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.topic_ann).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.close).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.topic_sticky).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.topic_sticky).getVisibility());

        // a next page that fails keeps the rows on screen, and the next scroll asks for it again
        int port = forum.server().getPort();
        forum.server().stop();
        // Selecting the last row scrolls to the end, which asks for the next page. With the server
        // stopped, that request fails and a toast appears.
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(23, rows(list).size());
        // The server restarts on the same port so the next request reaches it again.
        forum.server().start(port);

        // the end of the list loads the next page; its 5 topics are a short page, which ends paging
        list.setSelection(list.getCount() - 1);
        // 23 rows plus the short page's 5 make 28. hasMore turns false and the loading footer goes
        // away.
        waitUntil(() -> rows(list).size() == 28);
        assertFalse(topics.hasMore);
        assertEquals(0, list.getFooterViewsCount());

        // a pull reloads from page 0, and paging starts again
        topics.onRefresh();
        // The reload replaces the rows with page 0's 23 and shows the list again, so the next
        // scroll pages once more.
        waitUntil(() -> rows(list).size() == 23 && list.getVisibility() == View.VISIBLE);
        list.setSelection(list.getCount() - 1);
        waitUntil(() -> rows(list).size() == 28);
    }

    @Test
    public void aForumLoadThatEndsAfterBackIsDropped() throws Exception {
        MainActivity activity = launch();
        open(activity, "Matchday");
        int port = forum.server().getPort();
        forum.server().stop();
        // A socket that accepts but never answers takes the server's port. setSoTimeout bounds the
        // accept to ten seconds, so the test cannot wait forever for the request.
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            silent.setSoTimeout(10000);
            top(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
            try (Socket request = silent.accept()) {
                // Back is pressed while the request is open, so its failure arrives after the
                // screen it was loading for is gone.
                activity.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // the refresh fails once its screen is gone
            waitUntil(() -> ShadowLog.getLogsForTag("App").stream()
                    .anyMatch(log -> log.throwable != null && String.valueOf(log.throwable.getMessage()).contains("did not answer")));
            // A short wait and an idle let anything the failed load posted to the main thread run
            // before the screen is checked.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The dropped load left the front screen as it was: the browse fragment stays on top.
        assertTrue(top(activity) instanceof ForumBrowseFragment);
    }

    @Test
    public void linkForumViewsItsUrl() {
        MainActivity activity = launch();
        open(activity, "Community");
        tap(activity, "Club Shop");
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example.com/", view.getDataString());
    }

    @Test
    public void refreshFetchesTheForumsAgain() {
        MainActivity activity = launch();
        ForumModule module = app().forumRepository.getModule(FORUM_MODULE);
        Date fetched = module.lastSync;
        top(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // Compares references, since a fresh sync stores a new Date object.
        waitUntil(() -> module.lastSync != null && module.lastSync != fetched);
        assertNotSame(fetched, module.lastSync);
        assertEquals(List.of("Matchday", "Community"), waitForRows(activity));
    }

    @Test
    public void openingATopicStoresItAndViewsItsPage() {
        MainActivity activity = launch();
        open(activity, "Matchday", "League Talk", "Match Threads");
        // the loading row at the end opens nothing
        ListView list = list(activity);
        // The last position is the loading row; clicking it starts no activity.
        list.performItemClick(null, list.getCount() - 1, 0);
        assertNull(shadowOf(app()).getNextStartedActivity());

        ForumItem topic = item(activity, 3);
        // Tapping a topic records it as the session's selected item and views the share URL built
        // for it.
        tap(activity, topic.title);
        assertEquals(topic, app().forumSession.selectedItem);
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.core.service.ForumRepository.getShareUrl(app().forumRepository.getModule(FORUM_MODULE),
                topic.topicId, topic.title, topic.forumId, false), view.getDataString());
    }

    @Test
    public void scrollingUpHidesTheToolbarAndButtonAndDownShowsThem() {
        MainActivity activity = launch();
        open(activity, "Matchday", "League Talk", "Match Threads");
        ForumTopicFragment topics = (ForumTopicFragment) top(activity);
        // The button shows once the topics load; waiting for it makes the hide below a real
        // change.
        waitUntil(() -> !topics.fab.isHidden());

        // UP hides the toolbar, the button and the app's bar controller together, and DOWN shows
        // all three again.
        topics.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(activity.isToolbarVisible());
        assertTrue(topics.fab.isHidden());
        assertTrue(app().barController.isHidden());

        topics.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(activity.isToolbarVisible());
        assertFalse(topics.fab.isHidden());
        assertFalse(app().barController.isHidden());
    }

    @Test
    public void darkThemeColoursReachTheRowsAndSearchMode2ShowsTheToolbarSearchText() {
        // commit writes synchronously, so both settings are stored before launch reads them.
        SettingsManager.preferences(app()).edit().putBoolean("setting_dark_theme", true)
                .putInt("setting_search_button_mode", 2).commit();
        MainActivity activity = launch();
        ListView list = list(activity);
        // A root forum row, whose title takes the dark theme's colour.
        TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.title);
        assertEquals(app().getResources().getColor(R.color.theme_dark_title), title.getCurrentTextColor());
        assertEquals(app().getResources().getColor(R.color.main_background_dark),
                ((ColorDrawable) top(activity).getView().findViewById(R.id.swipe_container).getBackground()).getColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_bar_search).getVisibility());
    }
}
