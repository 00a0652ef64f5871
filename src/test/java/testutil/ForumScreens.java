/*
 * Static helpers that tests combine to move through the forum UI. launch builds MainActivity and
 * waits for its first list. top and list find the fragment and ListView now shown, and rows turns
 * the adapter into row names. tap, open and item act on rows by name or by a header-free index.
 * Every lookup goes through top, so the helpers act on whatever fragment is current after the last
 * navigation.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;
import static testutil.ForumTestSupport.waitUntil;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.magic.soccer.predictions.R;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ConversationItem;
import app.core.data.model.Forum;
import app.core.data.model.ForumItem;

/**
 * Drives the forum screens as a person would: MainActivity, the fragment on top, its list rows.
 */
public final class ForumScreens {
    private ForumScreens() {
    }

    public static MainActivity launch() {
        // setup takes the activity through create, start and resume and makes it visible, and the
        // helper then waits for the first list to show rows.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForRows(activity);
        return activity;
    }

    /**
     * The fragment on top: the host's child in the browse frame or, for a topic host, the topic
     * frame; else the host itself (the inbox).
     */
    public static Fragment top(MainActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The browse frame is checked before the topic frame, so a host that holds both returns
        // the browse child.
        Fragment child = host.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        if (child == null) {
            child = host.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
        }
        return child != null ? child : host;
    }

    public static ListView list(MainActivity activity) {
        return top(activity).getView().findViewById(R.id.list);
    }

    /**
     * Waits until the screen on top shows its list with at least one row.
     */
    public static List<String> waitForRows(MainActivity activity) {
        waitUntil(() -> {
            View view = top(activity).getView();
            // The top fragment's view can be null while a fragment change is pending, and the list
            // can exist but be hidden while loading, so both cases are guarded.
            ListView list = view == null ? null : view.findViewById(R.id.list);
            return list != null && list.getVisibility() == View.VISIBLE && !rows(list).isEmpty();
        });
        return rows(list(activity));
    }

    /**
     * The names or titles of the list's rows, headers and footer left out.
     */
    public static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        // A null adapter gives an empty list. Positions include headers and footers, and items of
        // other types are skipped, which is how those rows are left out.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Forum) {
                names.add(((Forum) item).name);
            } else if (item instanceof ForumItem) {
                ForumItem forumItem = (ForumItem) item;
                // A ForumItem of type Forum shows its forumName; any other ForumItem shows its
                // title.
                names.add(forumItem.type == ForumItem.ItemType.Forum ? forumItem.forumName : forumItem.title);
            } else if (item instanceof ConversationItem) {
                names.add(((ConversationItem) item).title);
            }
        }
        return names;
    }

    /**
     * Taps the row with this name or title.
     */
    public static void tap(MainActivity activity, String name) {
        ListView list = list(activity);
        // indexOf finds the first row with that name, so when names repeat the earliest row is
        // tapped.
        int index = rows(list).indexOf(name);
        if (index < 0) {
            throw new AssertionError(name + " is not in " + rows(list));
        }
        // Row indexes exclude headers while click positions include them, so the header count is
        // added back.
        int position = index + list.getHeaderViewsCount();
        // The click is passed no view, and idling the main looper then runs what the click posted.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a forum screen by tapping the rows named, each on the screen the one before opened.
     */
    public static List<String> open(MainActivity activity, String... names) {
        // Each tap is followed by a wait for the next screen's rows, so each name must be on the
        // screen the previous tap opened.
        for (String name : names) {
            tap(activity, name);
            waitForRows(activity);
        }
        return rows(list(activity));
    }

    /**
     * The list row's item, counted without the header.
     */
    public static <T> T item(MainActivity activity, int index) {
        ListView list = list(activity);
        // The cast is unchecked: T comes from the caller's target type, and a wrong type throws
        // ClassCastException at the caller's assignment.
        return (T) list.getItemAtPosition(index + list.getHeaderViewsCount());
    }
}
