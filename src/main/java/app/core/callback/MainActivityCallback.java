/*
 * Lets the activity offer Back to a fragment first. onBackPressed pops one entry of the fragment's
 * child back stack and reports whether it did, so the activity acts only when nothing was popped.
 */
package app.core.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * What MainActivity's Back does for the host fragment that resumed last: it first goes back
 * within that fragment's own screens (a sub-forum or topic list returns to its parent list).
 */
public class MainActivityCallback {
    private final MainActivity activity;
    private final Fragment fragment;

    public MainActivityCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * True when Back was used up here, false when the activity should handle it.
     */
    public boolean onBackPressed() {
        // A fragment that was detached, or that belongs to another activity instance, cannot take
        // Back, so the activity handles it.
        if (!fragment.isAdded() || fragment.getActivity() != activity) {
            return false;
        }
        FragmentManager children = fragment.getChildFragmentManager();
        if (children.getBackStackEntryCount() > 0) {
            children.popBackStack();
            return true;
        }
        return false;
    }
}
