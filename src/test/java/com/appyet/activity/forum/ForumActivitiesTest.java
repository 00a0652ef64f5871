/*
 * Drives the search, sign-in, new-topic and new-conversation activities the way a user reaches
 * them from MainActivity. A menu item or a search submit records the started intent on a shadow,
 * and the test builds the target activity from that intent and fills in its form. Each form is
 * tried first with input that is rejected, which shows a toast and keeps the activity open, and
 * then with valid input, which finishes it. The new-topic and new-conversation tests hand result
 * code 1 back to MainActivity and check that the list reloads with the new entry.
 */
package com.appyet.activity.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ForumScreens.launch;
import static testutil.ForumScreens.list;
import static testutil.ForumScreens.open;
import static testutil.ForumScreens.rows;
import static testutil.ForumTestSupport.app;
import static testutil.ForumTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.magic.soccer.predictions.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.core.data.model.ForumModule;
import testutil.ForumServerRule;
import testutil.ForumTestSupport;

/**
 * The four forum activities, reached from MainActivity through the forum fragments' own menu
 * items, against the forum server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ForumActivitiesTest {
    @Rule
    public final ForumServerRule forum = new ForumServerRule();
    /**
     * Each test sets this itself to the MainActivity from which the screen under test is started.
     */
    private MainActivity main;

    @Test
    public void aSubmittedQueryListsTheMatchingTopicsAndATapOpensTheTopicPage() {
        main = launch();
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // The search view exists only once its action view is expanded. setQuery with submit true
        // fires the query as a submitted search.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("lakeside villa", true);

        // The search activity is started through the application context, so its intent is read
        // from the application's shadow.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        ForumSearchActivity activity = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitUntil(() -> !rows(list).isEmpty());
        assertEquals(List.of("Lakeside Villa vs Westmoor Rangers, round 20", "Ashdown Albion vs Lakeside Villa, round 17",
                "Lakeside Villa vs Westmoor Rangers, round 10", "Ashdown Albion vs Lakeside Villa, round 7"), rows(list));

        // Row 0 is the spacer header the fragment adds for this host.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        // Opening a result starts a VIEW intent whose URL is built on the server's current port
        // and the topic's forum path.
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1:" + forum.server().getPort() + "/forum/f12/topic/123-lakeside-villa-vs-westmoor-rangers-round-20",
                open.getDataString());
    }

    @Test
    public void aGuestAskingForANewTopicSignsInOnlyWithTheRightPassword() {
        main = launch();
        open(main, "Community", "Fan Chat");
        // For a guest, the new-thread item starts the sign-in activity instead of the editor.
        shadowOf(main).clickMenuItem(R.id.menu_new_thread);

        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
        ForumSignInActivity activity = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ForumModule module = app().forumRepository.getModule(ForumTestSupport.FORUM_MODULE);

        // A wrong password shows the server's message as a toast, keeps the screen open and stores
        // no user name for the module.
        submit(activity, R.id.forum_sign_in, R.id.forum_user_name, "kickoff_kim", R.id.forum_password, "offside");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong password for kickoff_kim.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(app().credentialStore.getUserName(module));

        // Only the accepted sign-in finishes the activity and saves both the name and the
        // password.
        submit(activity, R.id.forum_sign_in, R.id.forum_user_name, "kickoff_kim", R.id.forum_password, "goal123");
        waitUntil(activity::isFinishing);
        assertEquals("kickoff_kim", app().credentialStore.getUserName(module));
        assertEquals("goal123", app().credentialStore.getPassword(module));
    }

    @Test
    public void aNewTopicIsPostedToItsForumAndShowsAfterTheReload() {
        // Credentials are saved before launch, so the new-thread item opens the editor for a
        // result instead of sign-in.
        signedIn();
        main = launch();
        open(main, "Community", "Fan Chat");
        shadowOf(main).clickMenuItem(R.id.menu_new_thread);

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ForumNewTopicActivity.class.getName(), started.intent.getComponent().getClassName());
        ForumNewTopicActivity activity = Robolectric.buildActivity(ForumNewTopicActivity.class, started.intent).setup().get();

        // An empty subject is refused with a toast, and the editor stays open.
        submit(activity, R.id.forum_post, R.id.forum_subject, "", R.id.forum_message, "No subject");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("A topic needs a subject.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        submit(activity, R.id.forum_post, R.id.forum_subject, "Away kit vote", R.id.forum_message, "Blue or white?");
        waitUntil(activity::isFinishing);
        // A successful post finishes the editor with result code 1.
        assertEquals(1, shadowOf(activity).getResultCode());

        // Delivering that result to MainActivity for the started intent is what makes the topic
        // list reload and show the new subject.
        shadowOf(main).receiveResult(started.intent, 1, null);
        waitUntil(() -> rows(list(main)).contains("Away kit vote"));
    }

    @Test
    public void aNewConversationIsSentAndShowsInTheInboxAfterTheReload() {
        signedIn();
        main = launch();
        shadowOf(main).clickMenuItem(R.id.menu_inbox);
        // Waits for an existing conversation, so the inbox is loaded before its new-conversation
        // item is used.
        waitUntil(() -> rows(list(main)).contains("Tickets for Saturday"));
        shadowOf(main).clickMenuItem(R.id.menu_new_conversation);

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ForumNewConversationActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code must be 8; receiveResult later matches the result to this started
        // intent.
        assertEquals(8, started.requestCode);
        ForumNewConversationActivity activity = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();

        ((EditText) activity.findViewById(R.id.forum_recipient)).setText("nobody");
        submit(activity, R.id.forum_send, R.id.forum_subject, "Derby tickets", R.id.forum_message, "Two spare");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("There is no user named nobody.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.forum_recipient)).setText("striker_sam");
        // Only the recipient changes: the subject and message typed by submit are kept, so
        // clicking send alone posts them.
        activity.findViewById(R.id.forum_send).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());

        shadowOf(main).receiveResult(started.intent, 1, null);
        waitUntil(() -> rows(list(main)).contains("Derby tickets"));
    }


    /** The stored credentials that the topic list and the inbox sign in with. */
    private void signedIn() {
        // Stores the account for the forum module in the app's credential store; callers invoke it
        // before launch.
        app().credentialStore.save(app().forumRepository.getModule(ForumTestSupport.FORUM_MODULE), "kickoff_kim", "goal123");
    }



    private static void submit(Activity activity, int button, int field1, String text1, int field2, String text2) {
        // Toasts are reset first, so a later wait for a toast sees only one raised by this submit
        // and not one left from an earlier step.
        ShadowToast.reset();
        ((EditText) activity.findViewById(field1)).setText(text1);
        ((EditText) activity.findViewById(field2)).setText(text2);
        activity.findViewById(button).performClick();
    }





}
