/*
 * Hosts the forum browse screen by inflating a root layout that holds a frame and reading the
 * module id from its arguments. After the activity is created, it posts a task that places a
 * single ForumBrowseFragment, found by its tag, into that frame through the child fragment
 * manager. On each resume it makes its menu visible and registers a MainActivityCallback with the
 * hosting MainActivity.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.magic.soccer.predictions.R;

import app.core.callback.MainActivityCallback;
import app.core.util.AppLogger;

/**
 * 论坛浏览宿主 Fragment。
 *
 * <p>填充 R.layout.forum_browse_root，并通过子 FragmentManager 在
 * forum_browse_root_frame 中创建内部 ForumBrowseFragment。</p>
 */
public class ForumBrowseHostFragment extends Fragment {
    /**
     * Read from the "ModuleId" argument in onCreateView and passed to the inner fragment under the
     * same key; getArguments must return a bundle, or the read throws.
     */
    public long moduleId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // The zero-delay post runs the transaction on a later pass of the main looper rather
            // than inside this lifecycle callback, which is why run rechecks isAdded first.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Fragment 可能在延迟提交前已被移除，避免使用已脱离宿主的实例
                    if (!isAdded()) {
                        return;
                    }
                    // 幂等：已存在则不重复添加
                    if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") != null) {
                        return;
                    }
                    Fragment fragment = new ForumBrowseFragment();
                    Bundle args = new Bundle();
                    args.putLong("ModuleId", moduleId);
                    fragment.setArguments(args);
                    // 保留内部 Fragment 实例
                    fragment.setRetainInstance(true);
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                }
            }, 0);
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            this.setMenuVisibility(true);
            MainActivity activity = (MainActivity) this.getActivity();
            // The cast assumes the host is a MainActivity; any other host throws
            // ClassCastException, which the catch logs instead of propagating.
            activity.setCallback(new MainActivityCallback(activity, this));
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }
}
