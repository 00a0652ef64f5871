package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appyet.context.ApplicationContext;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import forumserver.ForumServer;

/**
 * The forum server stand-in on this machine, with the forum module's url setting pointed at it,
 * and a wait for the app's background tasks.
 */
public final class ForumTestSupport {
    public static final long FORUM_MODULE = 1;

    private ForumTestSupport() {
    }

    public static ForumServer startServer() throws Exception {
        ForumServer server = new ForumServer(Paths.get("stubs/forum-seed.txt")).start(0);
        app().forumConfig.setUrl(FORUM_MODULE, "http://127.0.0.1:" + server.getPort() + "/");
        return server;
    }

    public static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, its clock 20 ms on each time (animations, delayed posts), until the
     * condition holds, while background tasks go on.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }
}
