/*
 * Gives adapter tests a realistic setting. Before each test, setUpList builds a resumed, visible
 * activity whose content is a vertical RecyclerView with no item animator. Subclasses pass an
 * adapter to show and read rows back through row. layout drains the paused main looper and forces
 * a fixed 1080 by 20000 pixel measure and layout, so every row of a short list is bound and sized.
 * layoutUntil repeats that while images load on other threads.
 */
package app.feed.adapter;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.magic.soccer.predictions.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import app.core.util.DensityUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * An adapter as its screens use it: in a RecyclerView of a running activity, with the app's own
 * row layouts.
 */
public abstract class AdapterTestBase {
    protected ApplicationContext app;
    protected Activity activity;
    protected RecyclerView list;

    @Before
    public void setUpList() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        activity.setTheme(R.style.AppTheme);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Without an animator, inserts, removals and changes are applied on the next layout rather
        // than run as timed animations.
        list.setItemAnimator(null);
        activity.setContentView(list);
        controller.start().resume().visible();
        // Robolectric's window manager leaves the window hidden (getWindowVisibility() GONE), so
        // the rows' drawables would stay invisible: no animation runs and no image loads. Show it,
        // as a device does.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    protected void show(RecyclerView.Adapter<?> adapter) {
        list.setAdapter(adapter);
        layout();
    }

    /**
     * Runs what is pending and lays out every row.
     */
    protected void layout() {
        // Advances the paused main looper by 100 ms of fake time, so posted notifies and callbacks
        // run before the measure.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // The tall exact height keeps every row of the tests' short lists on screen, so each one
        // is bound and findViewHolderForAdapterPosition finds it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /**
     * Lays the rows out again until done holds, for five seconds at the most, while images load
     * off the main thread.
     */
    protected void layoutUntil(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms of real sleep give the five seconds. The loop ends silently when
        // time runs out, so callers assert their condition afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            layout();
        }
    }

    protected RecyclerView.ViewHolder row(int position) {
        return list.findViewHolderForAdapterPosition(position);
    }

    protected int dp(float dp) {
        return DensityUtils.dpToPx(app, dp);
    }
}
