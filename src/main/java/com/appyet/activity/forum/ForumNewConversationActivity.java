package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.magic.soccer.predictions.R;

import java.util.concurrent.Callable;

import app.core.service.ForumRepository;

/**
 * Sends a new conversation in module ARG_MODULE_ID. On success it returns result code 1, which
 * makes the inbox reload, and closes; on failure the server's message is shown.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    public EditText recipientField;
    public EditText subjectField;
    public EditText messageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.layout.activity_forum_new_conversation, R.string.forum_new_conversation, R.id.forum_send);
        recipientField = findViewById(R.id.forum_recipient);
        subjectField = findViewById(R.id.forum_subject);
        messageField = findViewById(R.id.forum_message);
    }

    @Override
    protected Callable<ForumRepository.ActionResult> request() {
        String recipient = recipientField.getText().toString();
        String subject = subjectField.getText().toString();
        String message = messageField.getText().toString();
        return () -> appContext.forumRepository.newConversation(moduleId, recipient, subject, message);
    }

    @Override
    protected void onSuccess() {
        setResult(1);
        finish();
    }
}
