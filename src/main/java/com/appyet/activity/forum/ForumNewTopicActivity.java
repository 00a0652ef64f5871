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
 * Posts a new topic to forum ARG_FORUM_ID of module ARG_MODULE_ID. On success it returns result
 * code 1, which makes ForumTopicFragment reload, and closes; on failure the server's message is
 * shown.
 */
public class ForumNewTopicActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public EditText subjectField;
    public EditText messageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_new_topic);
        setTitle(R.string.forum_new_topic);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");

        subjectField = findViewById(R.id.forum_subject);
        messageField = findViewById(R.id.forum_message);
        findViewById(R.id.forum_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PostTask(subjectField.getText().toString(), messageField.getText().toString()).execute();
            }
        });
    }

    public class PostTask extends BackgroundTask<Void, Void, ForumRepository.ActionResult> {
        public String subject;
        public String message;

        public PostTask(String subject, String message) {
            this.subject = subject;
            this.message = message;
        }

        @Override
        public ForumRepository.ActionResult doInBackground(Void... params) {
            try {
                return appContext.forumRepository.newTopic(moduleId, forumId, subject, message);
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
                Toast.makeText(ForumNewTopicActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumNewTopicActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
