/*
 * Inflates the host layout and adds a ForumTopicFragment into its topic frame the first time only.
 * On every resume it makes itself MainActivity's callback target. The tag lookup in onViewCreated
 * matters when the view is recreated: the child fragment manager has already restored the existing
 * topic fragment, and adding another would stack a second list in the same frame.
 */
package com.appyet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.magic.soccer.predictions.R;

import app.core.callback.MainActivityCallback;
import app.forum.browse.ForumTopicFragment;

/**
 * Hosts a ForumTopicFragment outside the forum browser (Subscribed, Unread, ...): its layout
 * holds the topic frame and, above it, the browse frame that a forum with sub-forums opens into.
 * The arguments are the topic list's own.
 */
public class ForumTopicHostFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            Fragment fragment = new ForumTopicFragment();
            // A copy of the host's arguments, so later changes by the child do not reach the
            // host's Bundle.
            fragment.setArguments(new Bundle(getArguments()));
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment")
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        // Set on every resume, not once, so the activity's callback always points to the fragment
        // that came to the front last. The cast fails with ClassCastException if this fragment is
        // hosted by any other activity.
        activity.setCallback(new MainActivityCallback(activity, this));
    }
}
