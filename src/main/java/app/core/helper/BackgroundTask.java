/*
 * Runs work off the main thread on a shared cached thread pool and posts the result back through a
 * main-looper Handler. execute is called once per instance, from the main thread: it runs
 * onPreExecute in place, then doInBackground on a pool thread, then posts onPostExecute. cancel
 * only sets a flag that stops onPostExecute from running.
 */
package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread, and onPreExecute, onProgressUpdate and onPostExecute on
 * the main thread. getStatus() is FINISHED once onPostExecute ran, or once a cancelled task stopped.
 */
public abstract class BackgroundTask<Params, Progress, Result> {

    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Volatile because the main thread writes the status and any thread may read it through
     * getStatus.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public TaskStatus getStatus() {
        return status;
    }

    /**
     * A task that was cancelled does not deliver its result.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return true;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task runs only once");
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        // onPreExecute may call cancel; the task then finishes without ever starting
        // doInBackground.
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is read on the main thread after the work has ended, so a
                        // cancel made while doInBackground was running still drops the result.
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        });
        return this;
    }
}
