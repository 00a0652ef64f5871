package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.magic.soccer.predictions.R;

import java.util.concurrent.Callable;

import app.core.helper.BackgroundTask;
import app.core.service.ForumRepository;
import app.core.util.AppLogger;

/**
 * A forum form for module ARG_MODULE_ID: its button sends the fields through the forum repository
 * off the main thread. On success onSuccess runs; on failure the server's message is shown and
 * the screen stays open.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    /**
     * Shows the form's layout and title and sends the form when the button is tapped.
     */
    protected void onCreate(Bundle savedInstanceState, int layoutId, int titleId, int buttonId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        setTitle(titleId);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        findViewById(buttonId).setOnClickListener(v -> new SendTask(request()).execute());
    }

    /**
     * The repository call for the fields as they are now; it runs off the main thread.
     */
    protected abstract Callable<ForumRepository.ActionResult> request();

    protected abstract void onSuccess();

    public class SendTask extends BackgroundTask<Void, Void, ForumRepository.ActionResult> {
        private final Callable<ForumRepository.ActionResult> request;

        public SendTask(Callable<ForumRepository.ActionResult> request) {
            this.request = request;
        }

        @Override
        public ForumRepository.ActionResult doInBackground(Void... params) {
            try {
                return request.call();
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(ForumRepository.ActionResult result) {
            if (result != null && result.success) {
                onSuccess();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumFormActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumFormActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
