package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.appyet.context.ApplicationContext;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app under test and a wait for its background tasks.
 */
public final class ForumTestSupport {
    public static final long FORUM_MODULE = 1;

    private ForumTestSupport() {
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
