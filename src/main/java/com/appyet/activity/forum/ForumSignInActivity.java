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
 * Signs in to the forum of module ARG_MODULE_ID. On success the credentials are stored, so later
 * loads sign in with them, and the screen closes; on failure the server's message is shown and the
 * screen stays open.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText userNameField;
    public EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_sign_in);
        setTitle(R.string.forum_sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);

        userNameField = findViewById(R.id.forum_user_name);
        passwordField = findViewById(R.id.forum_password);
        findViewById(R.id.forum_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SignInTask(userNameField.getText().toString(), passwordField.getText().toString()).execute();
            }
        });
    }

    public class SignInTask extends BackgroundTask<Void, Void, ForumRepository.ActionResult> {
        public String userName;
        public String password;

        public SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        public ForumRepository.ActionResult doInBackground(Void... params) {
            try {
                return appContext.forumRepository.signIn(userName, password);
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumRepository.ActionResult result) {
            if (result != null && result.success) {
                appContext.credentialStore.save(appContext.forumRepository.getModule(moduleId), userName, password);
                finish();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumSignInActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumSignInActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
