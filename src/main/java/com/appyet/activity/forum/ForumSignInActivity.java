package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.EditText;

import com.magic.soccer.predictions.R;

import java.util.concurrent.Callable;

import app.core.service.ForumRepository;

/**
 * Signs in to the forum of module ARG_MODULE_ID. On success the credentials are stored, so later
 * loads sign in with them, and the screen closes; on failure the server's message is shown and the
 * screen stays open.
 */
public class ForumSignInActivity extends ForumFormActivity {
    public EditText userNameField;
    public EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.layout.activity_forum_sign_in, R.string.forum_sign_in, R.id.forum_sign_in);
        userNameField = findViewById(R.id.forum_user_name);
        passwordField = findViewById(R.id.forum_password);
    }

    @Override
    protected Callable<ForumRepository.ActionResult> request() {
        String userName = userNameField.getText().toString();
        String password = passwordField.getText().toString();
        return () -> appContext.forumRepository.signIn(userName, password);
    }

    @Override
    protected void onSuccess() {
        appContext.credentialStore.save(appContext.forumRepository.getModule(moduleId),
                userNameField.getText().toString(), passwordField.getText().toString());
        finish();
    }
}
