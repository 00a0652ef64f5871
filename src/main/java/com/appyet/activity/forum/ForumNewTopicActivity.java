package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.magic.soccer.predictions.R;

import java.util.concurrent.Callable;

import app.core.service.ForumRepository;

/**
 * Posts a new topic to forum ARG_FORUM_ID of module ARG_MODULE_ID. On success it returns result
 * code 1, which makes ForumTopicFragment reload, and closes; on failure the server's message is
 * shown.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    public String forumId;
    public EditText subjectField;
    public EditText messageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.layout.activity_forum_new_topic, R.string.forum_new_topic, R.id.forum_post);
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        subjectField = findViewById(R.id.forum_subject);
        messageField = findViewById(R.id.forum_message);
    }

    @Override
    protected Callable<ForumRepository.ActionResult> request() {
        String subject = subjectField.getText().toString();
        String message = messageField.getText().toString();
        return () -> appContext.forumRepository.newTopic(moduleId, forumId, subject, message);
    }

    @Override
    protected void onSuccess() {
        setResult(1);
        finish();
    }
}
