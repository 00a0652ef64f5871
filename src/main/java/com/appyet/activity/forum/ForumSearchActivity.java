package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.magic.soccer.predictions.R;

import app.core.config.types.DisplayMode;
import app.core.data.model.ForumItem;
import app.core.service.ForumRepository;
import app.forum.browse.ForumTopicFragment;

/**
 * Lists the topics of module ARG_MODULE_ID that match ARG_SEARCH_QUERY, in a ForumTopicFragment in
 * Search mode. A tapped topic opens as its page on the forum's site.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.ForumTopicListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_search);

        String query = getIntent().getStringExtra(ForumTopicFragment.ARG_SEARCH_QUERY);
        setTitle(query);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong(ForumTopicFragment.ARG_MODULE_ID, getIntent().getLongExtra(ForumTopicFragment.ARG_MODULE_ID, 0));
            args.putString(ForumTopicFragment.ARG_SEARCH_QUERY, query);
            args.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, DisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.forum_search_frame, fragment, "ForumTopicFragment")
                    .commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // The fragment stores the tapped row in the session before calling here.
        ForumItem item = appContext.forumSession.selectedItem;
        appContext.openUrl(ForumRepository.getShareUrl(appContext.forumRepository.getModule(moduleId), topicId,
                item.title, forumId, item.announcement));
    }
}
