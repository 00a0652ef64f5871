package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.magic.soccer.predictions.R;

import app.core.helper.BackgroundTask;
import app.core.service.ForumRepository;
import app.core.util.AppLogger;

/**
 * Sends a new conversation in module ARG_MODULE_ID. On success it returns result code 1, which
 * makes the inbox reload, and closes; on failure the server's message is shown.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText recipientField;
    public EditText subjectField;
    public EditText messageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_new_conversation);
        setTitle(R.string.forum_new_conversation);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);

        recipientField = findViewById(R.id.forum_recipient);
        subjectField = findViewById(R.id.forum_subject);
        messageField = findViewById(R.id.forum_message);
        findViewById(R.id.forum_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SendTask(recipientField.getText().toString(), subjectField.getText().toString(),
                        messageField.getText().toString()).execute();
            }
        });
    }

    public class SendTask extends BackgroundTask<Void, Void, ForumRepository.ActionResult> {
        public String recipient;
        public String subject;
        public String message;

        public SendTask(String recipient, String subject, String message) {
            this.recipient = recipient;
            this.subject = subject;
            this.message = message;
        }

        @Override
        public ForumRepository.ActionResult doInBackground(Void... params) {
            try {
                return appContext.forumRepository.newConversation(moduleId, recipient, subject, message);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumRepository.ActionResult result) {
            if (result != null && result.success) {
                setResult(1);
                finish();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumNewConversationActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumNewConversationActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
