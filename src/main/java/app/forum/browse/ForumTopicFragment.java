/*
 * Shows a paged list of forum topics for one forum module, plus subscribed forums in subscribed
 * mode, in the display mode given by the arguments, and handles taps, a context menu,
 * pull-to-refresh, toolbar items and scrolling. onActivityCreated reads the arguments, builds the
 * list with an optional spacer header and a loading footer, and starts LoadTopicsTask. Each run of
 * that task fetches page number page + 1 in the background, turns Topic and Forum records into
 * ForumItem rows, and appends them to TopicAdapter. The fields page, hasMore, loading and loadTask
 * are shared by the scroll listener, the refresh paths and the task, and the scroll and refresh
 * paths start a new task only when none is running. List positions include the header, so they are
 * shifted by headerCount before they reach the adapter, while SubscribeTask and ProgressHider
 * handle subscription toggles and fading out the progress bar.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.just.agentweb.R;

import app.core.config.types.DisplayMode;
import app.core.config.types.ScreenEvent;
import app.core.data.model.Forum;
import app.core.data.model.ForumItem;
import app.core.data.model.ForumModule;
import app.core.data.model.Topic;
import app.core.helper.BackgroundTask;
import app.core.helper.ColorTools;
import app.core.helper.MenuTint;
import app.core.service.ForumRepository;
import app.core.util.AppLogger;
import app.core.util.ColorUtil;
import app.core.util.DensityUtils;
import app.core.util.TimeFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the SearchView listeners, the pull-to-refresh listener and the ObservableListView
 * scroll callbacks itself, so each of those widgets is handed this fragment directly. The hosting
 * activity must implement ForumTopicListener, which onAttach enforces.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Argument keys read in onActivityCreated. ARG_MODULE_ID, ARG_FORUM_ID and ARG_SEARCH_QUERY
     * are also used as intent extra keys when this fragment starts the sign-in, new-topic and
     * search activities.
     */
    public static final String ARG_MODULE_ID = "ARG_MODULE_ID";
    public static final String ARG_USER_ID = "ARG_USER_ID";
    public static final String ARG_USER_NAME = "ARG_USER_NAME";
    public static final String ARG_SEARCH_QUERY = "ARG_SEARCH_QUERY";
    public static final String ARG_DISPLAY_MODE = "ARG_DISPLAY_MODE";
    public static final String ARG_FORUM_ID = "ARG_FORUM_ID";

    public ApplicationContext appContext;
    /**
     * Bound to the thread that constructs the fragment, normally the main thread; onRefresh uses
     * it to stop the refresh spinner after a delay.
     */
    public final Handler handler = new Handler();
    /**
     * Filled in onCreateOptionsMenu. The app-bar search button wired in onResume expands it, and
     * onQueryTextSubmit collapses it after a query is sent.
     */
    public MenuItem searchMenuItem = null;
    public long moduleId;
    public ForumModule forumModule;
    /**
     * Set only when the host is a MainActivity. While it is null, onUpOrCancelMotionEvent leaves
     * the toolbar alone.
     */
    public MainActivity activity;
    /**
     * Turns false once a page comes back shorter than pageSize or the mode loads everything in one
     * call; scrolling then stops requesting pages and the footer is removed. Every refresh sets it
     * back to true.
     */
    public boolean hasMore = true;
    /**
     * True from LoadTopicsTask.onPreExecute until its onPostExecute, so the scroll listener does
     * not start a second load while one is in flight.
     */
    public boolean loading = false;
    public String forumId;
    /**
     * Index of the last page loaded with data; -1 means none yet, so the next request asks for
     * page 0. After two such loads page is 1 and the next scroll fetches page 2.
     */
    public int page = -1;
    public String userName;
    public String userId;
    public String searchQuery;
    public DisplayMode displayMode;
    /**
     * Sent with each paged request; a response with fewer topics than this ends paging.
     */
    public int pageSize = 20;

    public MultiSwipeRefreshLayout swipeRefresh;
    public ForumTopicListener callbacks;
    public TextView emptyView;
    public ObservableListView listView;
    public FloatingActionButton fab;
    /**
     * The most recent load. In onActivityCreated it tells a fresh fragment (null, so start
     * loading) apart from one whose view is being rebuilt with data already fetched or on the way.
     */
    public LoadTopicsTask loadTask;
    /**
     * Created by the first load that returns data and reused afterwards: refreshes clear it and
     * later pages are appended, so one instance stays attached to the list.
     */
    public TopicAdapter adapter;
    /**
     * Loading row at the bottom of the list. It is added only if hasMore is true when the view is
     * built, and removed once paging ends.
     */
    public View footerView;
    /**
     * Derived from displayMode in onCreateOptionsMenu. The floating action button is shown, and
     * moved with scrolling, only while this is true.
     */
    public boolean browseMode = false;
    public View headerView;
    /**
     * 1 when a spacer header sits above the rows, else 0. List position 3 with a header maps to
     * adapter index 2, and toggleSubscribe adds it back to reach the row view.
     */
    public int headerCount;
    /**
     * Only set when the host is MainActivity, where onCreateOptionsMenu takes it from the search
     * item's action view.
     */
    public SearchView searchView;

    /**
     * Resolves the actionBarSize attribute of the host activity's theme to pixels, or -1 if it has
     * no dimension. The styled-attribute array is recycled before returning.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] abSzAttr;
        // Calculate ActionBar height
        abSzAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int result = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return result;
    }

    /**
     * Reads the arguments, wires the views, and either starts the first load or, when loadTask
     * already exists, attaches the results of an earlier load to the newly created views. Any
     * exception is logged and the rest of the setup is skipped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle args = getArguments();
            moduleId = args.getLong(ARG_MODULE_ID);
            userName = args.getString(ARG_USER_NAME);
            userId = args.getString(ARG_USER_ID);
            searchQuery = args.getString(ARG_SEARCH_QUERY);
            appContext.moduleManager.selectModule(moduleId);

            forumModule = appContext.forumRepository.getModule(moduleId);

            // A missing display-mode argument gives null, which matches none of the load branches
            // in LoadTopicsTask, so such a list never fills.
            displayMode = (DisplayMode) args.getSerializable(ARG_DISPLAY_MODE);
            // Only filled when given. Without it, Browse requests and new-topic intents carry a
            // null forum id.
            if (args.containsKey(ARG_FORUM_ID)) {
                forumId = args.getString(ARG_FORUM_ID);
            }

            View rootView = getView();
            emptyView = rootView.findViewById(com.magic.soccer.predictions.R.id.empty);
            listView = rootView.findViewById(com.magic.soccer.predictions.R.id.list);

            // Search and main hosts both get a spacer header whose height is the action bar height
            // in pixels plus paddingValue + 4 dp converted to pixels. A 168px action bar at
            // density 3 gives 168 + 162 = 330px in MainActivity and 168 + 12 = 180px in the search
            // activity.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                int paddingValue = 0;
                headerCount = 1;
                if (getActivity() instanceof MainActivity) {
                    paddingValue = 50;
                }

                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(-1, getActionBarHeight() + DensityUtils.dpToPx(appContext, paddingValue + 4)));
                headerView.setMinimumHeight(getActionBarHeight());

                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Touch Management
            listView.setScrollViewCallbacks(this);


            // A theme colour that cannot be parsed is logged and leaves the button's own colours.
            // The pressed colour is the normal colour darkened by 0.2.
            fab = rootView.findViewById(com.magic.soccer.predictions.R.id.float_action_button);

            try {
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorTools.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception e) {
                AppLogger.logException(e);
            }

            // browseMode may still hold its initial false here; onCreateOptionsMenu recomputes it
            // from displayMode and shows or hides the button again.
            if (browseMode) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }

            // This button and the new-thread menu item act alike. A signed-out user is sent to
            // sign in; otherwise the new-topic screen opens for this forum with request code 4,
            // which onActivityResult checks before reloading the list.
            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!forumModule.isLoggedIn()) {
                        Intent i = new Intent(appContext, ForumSignInActivity.class);
                        i.putExtra(ARG_MODULE_ID, moduleId);
                        appContext.startActivity(i);
                    } else {
                        Intent i = new Intent(appContext, ForumNewTopicActivity.class);
                        i.putExtra(ARG_MODULE_ID, moduleId);
                        i.putExtra(ForumTopicFragment.ARG_FORUM_ID, forumId);
                        startActivityForResult(i, 4);
                    }
                }
            });

            // Both views start hidden. onPostExecute, or the attach branch below, decides which
            // one to show, and the progress bar covers the wait.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Long-press on a row then leads to onCreateContextMenu and onContextItemSelected.
            registerForContextMenu(listView);

            // The empty text colour follows the theme, because the empty view shows on the themed
            // background set in onViewCreated.
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(com.magic.soccer.predictions.R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(com.magic.soccer.predictions.R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ForumItem item = (ForumItem) parent.getItemAtPosition(position);
                    // The spacer header and the loading footer hold no item.
                    if (item == null) {
                        return;
                    }
                    // Forum rows, which only Subscribed mode creates, open that forum. Any other
                    // row is treated as a topic, and the list position is shifted by headerCount
                    // to an adapter index.
                    if (item.type == ForumItem.ItemType.Forum) {
                        openForumAt(position - headerCount);
                    } else {
                        openTopicAt(position - headerCount);
                    }
                }
            });

            // Infinite scroll
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Loads the next page when the last entry, counting header and footer, comes
                    // into view. With a header, 18 rows and a footer, totalItemCount is 20, and a
                    // first visible index of 12 with 8 visible entries reaches 20 and triggers a
                    // load.
                    if (hasMore) {
                        if (visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                            if (!loading) {

                                // Only a finished task is replaced. While loadTask is null or
                                // still running, scrolling starts nothing, so the first load must
                                // come from the setup below.
                                if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                    loadTask = new LoadTopicsTask();
                                    loadTask.execute();
                                }
                            }
                        }
                    }
                }
            });

            // The footer is added before any adapter is set, in the same order as the header
            // above.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(com.magic.soccer.predictions.R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // A non-null loadTask means this instance already loaded, or is still loading, while
            // its view was rebuilt. A finished task's adapter is attached again and the list or
            // the empty view is shown by its row count; a running task is left alone, and its
            // onPostExecute fills the new views.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Request code 4 is used by both paths that open the new-topic screen. When that screen
     * returns result code 1, the list is emptied and reloaded from page 0 as a refresh does, but
     * without first checking that no load is running.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            if (resultCode == 1) {
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                hasMore = true;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
    }

    /**
     * Fails at once with a ClassCastException naming the activity when the host does not implement
     * ForumTopicListener, since openTopicAt reports topic taps through it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callbacks = (ForumTopicListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ForumTopicListener");
        }
    }

    /**
     * Context-menu selections are offered to fragments in turn until one returns true. A fragment
     * that is not the visible one returns false so another can handle the selection. Positions
     * from the menu info include the header and are shifted to adapter indices, and an exception
     * falls back to the default handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();

            try {
                if (menuItem.getItemId() == com.magic.soccer.predictions.R.id.menu_toggle_subscribe) {
                    toggleSubscribe(info.position - headerCount);
                    return true;
                } else if (menuItem.getItemId() == com.magic.soccer.predictions.R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                } else if (menuItem.getItemId() == com.magic.soccer.predictions.R.id.menu_jump_to_original_post) {
                    return true;
                } else if (menuItem.getItemId() == com.magic.soccer.predictions.R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (menuItem.getItemId() == com.magic.soccer.predictions.R.id.menu_jump_to_most_recent) {
                    return true;
                } else {
                    return super.onContextItemSelected(menuItem);
                }

            } catch (Exception ex) {
                AppLogger.logException(ex);
                return super.onContextItemSelected(menuItem);
            }
        }
        return false;
    }

    /**
     * Asks for an options menu and caches the application context, which most other methods use.
     * The host is kept as a MainActivity only when it is one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Titles the menu with the row's title when it has one and hides the subscribe entry for
     * signed-out users. A long-press whose position falls outside the adapter throws; the
     * exception is logged and the menu entries are not added.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            ForumItem item = adapter.getItem(info.position - headerCount);

            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }

            getActivity().getMenuInflater().inflate(com.magic.soccer.predictions.R.menu.forum_topic_context_menu, menu);

            MenuItem menu_toggle_subscribe = menu.findItem(com.magic.soccer.predictions.R.id.menu_toggle_subscribe);

            if (!forumModule.isLoggedIn()) {
                menu_toggle_subscribe.setVisible(false);
            }

        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * The search item shows only inside MainActivity, when the user is signed in or the module
     * allows search. The new-thread item shows only in Browse mode, the subscribe entry is always
     * hidden, and every icon is tinted to contrast with the action bar.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(com.magic.soccer.predictions.R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(com.magic.soccer.predictions.R.id.menu_search);

            if (appContext.displaySettings.getSearchButtonMode() == 1) {
                searchMenuItem.setVisible(true);
            }


            // Hidden only when the user is signed out and the module forbids search. Otherwise the
            // search view is wired up, but only inside MainActivity; other hosts hide the item.
            if (!forumModule.isLoggedIn() && !forumModule.canSearch()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem menu_refresh = menu.findItem(com.magic.soccer.predictions.R.id.menu_refresh);
            MenuItem menu_new_thread = menu.findItem(com.magic.soccer.predictions.R.id.menu_new_thread);

            menu_new_thread.setVisible(displayMode == DisplayMode.Browse);
            // browseMode is fixed here, and the button is shown or hidden without animation to
            // match it.
            browseMode = displayMode == DisplayMode.Browse;
            if (browseMode) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            // change items icon according to Action bar background color
            if (ColorUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                menu_refresh.setIcon(com.magic.soccer.predictions.R.drawable.refresh);
                MenuTint.tintIcon(appContext, menu_refresh, R.color.white);
                menu_new_thread.setIcon(com.magic.soccer.predictions.R.drawable.pencil_outline);
                MenuTint.tintIcon(appContext, menu_new_thread, R.color.white);
                searchMenuItem.setIcon(com.magic.soccer.predictions.R.drawable.magnify);
                MenuTint.tintIcon(appContext, searchMenuItem, R.color.white);
            } else {
                menu_refresh.setIcon(com.magic.soccer.predictions.R.drawable.refresh);
                MenuTint.tintIcon(appContext, menu_refresh, com.magic.soccer.predictions.R.color.grey600);
                menu_new_thread.setIcon(com.magic.soccer.predictions.R.drawable.pencil_outline);
                MenuTint.tintIcon(appContext, menu_new_thread, com.magic.soccer.predictions.R.color.grey600);
                searchMenuItem.setIcon(com.magic.soccer.predictions.R.drawable.magnify);
                MenuTint.tintIcon(appContext, searchMenuItem, com.magic.soccer.predictions.R.color.grey600);
            }

            MenuItem menu_toggle_subscribe = menu.findItem(com.magic.soccer.predictions.R.id.menu_toggle_subscribe);

            menu_toggle_subscribe.setVisible(false);

        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * The layout is inflated without a parent, so its root element's layout attributes are not
     * resolved against the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.magic.soccer.predictions.R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Refresh is ignored while a load is running, otherwise it does what pull-to-refresh does. New
     * thread does what the floating action button does. Both items then return the default
     * handler's result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {


            case com.magic.soccer.predictions.R.id.menu_refresh:
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    // In Subscribed mode the repository's subscribed topics for this module are
                    // cleared before reloading.
                    if (displayMode == DisplayMode.Subscribed) {
                        appContext.forumRepository.clearSubscribedTopics(moduleId);
                    }
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // Page -1 makes the next request ask for page 0, and hasMore lets scrolling
                    // load further pages again.
                    page = -1;
                    hasMore = true;
                    loadTask = new LoadTopicsTask();
                    loadTask.execute();
                }

                break;
            case com.magic.soccer.predictions.R.id.menu_new_thread:
                if (!forumModule.isLoggedIn()) {
                    Intent i = new Intent(appContext, ForumSignInActivity.class);
                    i.putExtra(ARG_MODULE_ID, moduleId);
                    appContext.startActivity(i);
                } else {
                    Intent i = new Intent(appContext, ForumNewTopicActivity.class);
                    i.putExtra(ARG_MODULE_ID, moduleId);
                    i.putExtra(ForumTopicFragment.ARG_FORUM_ID, forumId);
                    startActivityForResult(i, 4);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Enables the refresh item again each time the menu is prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item;
        item = menu.findItem(com.magic.soccer.predictions.R.id.menu_refresh);
        item.setEnabled(true);

    }

    /**
     * Records the screen view and wires the app-bar search button, found in the host activity's
     * layout, to expand the search item. That button is shown only for search button mode 2, and
     * the fragment's menu is made visible again.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Track Screen View
        appContext.analytics.trackScreen(ScreenEvent.FeedArticleView);

        TextView searchButton = (TextView) getActivity().findViewById(com.magic.soccer.predictions.R.id.app_bar_search);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            if (appContext.displaySettings.getSearchButtonMode() == 2) {
                searchButton.setVisibility(View.VISIBLE);
            } else {
                searchButton.setVisibility(View.GONE);
            }
        }

        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * When a touch ends, ScrollState.UP hides the floating action button and, inside MainActivity,
     * the toolbar and the bar controller; ScrollState.DOWN shows them. Each change is made only
     * when the current state differs, so repeated gestures in one direction do nothing more.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (browseMode && !fab.isHidden()) {
                fab.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (browseMode && fab.isHidden()) {
                fab.show(true);
            }
        }
        if (activity != null) {
            if (scrollState == ScrollState.UP) {
                if (activity.isToolbarVisible()) {
                    activity.hideToolbar(null);
                    appContext.barController.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!activity.isToolbarVisible()) {
                    activity.showToolbar(null);
                    appContext.barController.show();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * Sets up pull-to-refresh: four spinner colours, a spinner offset pushed down by the action
     * bar height plus 50dp, and the list and empty views as swipeable children. A 168px action bar
     * at density 3 adds 168 + 150 = 318px to both the start and the end offset.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = view.findViewById(com.magic.soccer.predictions.R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(
                android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        int swipeStart = getResources().getDimensionPixelSize(com.magic.soccer.predictions.R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeEnd = getResources().getDimensionPixelSize(com.magic.soccer.predictions.R.dimen.swipe_refresh_progress_bar_end_margin);
        int toolbarHeight = getActionBarHeight() + DensityUtils.dpToPx(getContext(), 50.0F);

        swipeRefresh.setProgressViewOffset(false,
                swipeStart + toolbarHeight,
                swipeEnd + toolbarHeight);

        swipeRefresh.setSwipeableChildren(com.magic.soccer.predictions.R.id.list, com.magic.soccer.predictions.R.id.empty);

        // The background follows the theme, matching the empty text colour chosen in
        // onActivityCreated.
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(com.magic.soccer.predictions.R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(com.magic.soccer.predictions.R.color.main_background_light));
        }

    }

    /**
     * Sends the query to the search activity for this module instead of filtering here, then
     * collapses the expanded search view. Returning true tells SearchView the submit was handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra(ARG_MODULE_ID, moduleId);
        intent.putExtra(ARG_SEARCH_QUERY, query);
        appContext.startActivity(intent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false leaves text changes to the SearchView's default behaviour.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Returning false lets the SearchView clear and collapse itself as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * The spinner stops after one second whatever happens. The reload itself only starts when no
     * load is running, and then follows the same steps as the refresh menu item.
     */
    @Override
    public void onRefresh() {
        // Stop the refresh animation after one second
        handler.postDelayed(new Runnable() {
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumRepository.clearSubscribedTopics(moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }

    }

    /**
     * Configures the search action view: shown as an icon until tapped, with a hint, the host
     * activity's searchable configuration when the search service exists, and this fragment as
     * query and close listener. searchView must be set first, as onCreateOptionsMenu does, and
     * failures are logged.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);

            searchView.setQueryHint(getString(com.magic.soccer.predictions.R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);

        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Picks the screen for a forum and returns without action when the repository has no such
     * forum. A forum not marked subOnly with no child in the module's forum list, or a call where
     * the two ids are the same reference, gets a Browse-mode ForumTopicFragment in the topic
     * frame. Any other forum gets a ForumBrowseFragment in the browse frame. Both go through the
     * parent fragment's child manager onto the back stack, so this fragment must be nested in a
     * parent fragment.
     */
    public void openForum(Long moduleId, String selectedForumId, String currentForumId) {
        try {
            ForumModule module = appContext.forumRepository.getModule(moduleId);
            Forum forum = appContext.forumRepository.getForum(moduleId, selectedForumId);

            if (forum == null) {
                return;
            }
            boolean hasChildren = false;

            // A subOnly forum goes to the browse screen whatever its children, so the scan is
            // skipped. Otherwise a single forum whose parentId equals the selected id, such as a
            // child of forum 7 for forum 7, is enough to choose the browse screen.
            if (!forum.subOnly) {
                for (Forum f : module.forums) {
                    if (f.parentId.equals(selectedForumId)) {
                        hasChildren = true;
                        break;
                    }
                }
            }

            if (!forum.subOnly && !hasChildren || currentForumId == selectedForumId) {
                final Fragment nextFragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString(ForumTopicFragment.ARG_FORUM_ID, selectedForumId);
                args.putLong(ForumTopicFragment.ARG_MODULE_ID, moduleId);
                args.putSerializable(ForumTopicFragment.ARG_DISPLAY_MODE, DisplayMode.Browse);
                nextFragment.setArguments(args);

                // Replace the frame's fragment, pushing this transaction
                // on to the back stack.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(com.magic.soccer.predictions.R.id.forum_topic_root_frame, nextFragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                // Commit the transaction
                transaction.commit();
            } else {
                // The browse fragment's arguments use the plain keys "ForumId" and "ModuleId", not
                // this class's ARG_ constants.
                final Fragment nextFragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", selectedForumId);
                args.putLong("ModuleId", moduleId);
                nextFragment.setArguments(args);

                // Replace the frame's fragment, pushing this transaction
                // on to the back stack.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(com.magic.soccer.predictions.R.id.forum_browse_root_frame, nextFragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                // Commit the transaction
                transaction.commit();
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }

    }

    /**
     * Takes an adapter index with the header already removed and passes "-1" as the current forum
     * id. Errors, including an index outside the adapter, are logged.
     */
    public final void openForumAt(int position) {
        try {
            ForumItem item = adapter.getItem(position);
            openForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Ignores anything but a topic row. The item is stored in the shared forum session first, then
     * the host is given the module, forum and topic ids.
     */
    public final void openTopicAt(int position) {
        try {
            ForumItem item = adapter.getItem(position);

            if (item == null || item.type != ForumItem.ItemType.Topic) {
                return;
            }
            appContext.forumSession.selectedItem = item;
            callbacks.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Shares a topic through the system chooser as plain text: the title as subject, and the
     * title, a blank line and the repository-built share URL as body. Forum rows and null items
     * are ignored, and both exceptions and errors are logged instead of thrown.
     */
    public final void shareTopic(int position) {
        try {

            ForumItem item = adapter.getItem(position);

            if (item == null) {
                return;
            }

            if (item.type != ForumItem.ItemType.Topic) {
                return;
            }

            String url = ForumRepository.getShareUrl(forumModule, item.topicId, item.title, item.forumId, item.announcement);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            intent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(com.magic.soccer.predictions.R.string.share)));

        } catch (Exception ex) {
            AppLogger.logException(ex);
        } catch (Error ex) {
            AppLogger.logError(ex);
        }
    }

    /**
     * Flips the subscribe icon on the visible row at once, from the item's current state, then
     * starts SubscribeTask, which flips item.subscribed and calls the repository. The adapter
     * index becomes a list position again by adding headerCount. If the row is off screen,
     * getChildViewAt gives null, the icon update throws and is logged, and the task does not
     * start.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumItem item = adapter.getItem(position);

            if (item.subscribed) {
                View v = getChildViewAt(position + headerCount);
                ImageView subscribe_icon = (ImageView) v.findViewById(com.magic.soccer.predictions.R.id.subscribe_icon);
                subscribe_icon.setVisibility(View.GONE);
            } else {
                View v = getChildViewAt(position + headerCount);
                ImageView subscribe_icon = (ImageView) v.findViewById(com.magic.soccer.predictions.R.id.subscribe_icon);
                subscribe_icon.setVisibility(View.VISIBLE);
            }

            new SubscribeTask(position).execute();

        } catch (Exception ex) {
            AppLogger.logException(ex);
        } catch (Error ex) {
            AppLogger.logError(ex);
        }
    }

    /**
     * Maps a list position, header included, to the child view now showing it, or null when that
     * position is off screen. ListView children are only the visible rows, so with rows 5 to 12
     * visible, position 7 is child 2.
     */
    public final View getChildViewAt(int position) {
        try {
            if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            } else {
                return listView.getChildAt(position - listView.getFirstVisiblePosition());
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
        return null;
    }

    /**
     * Fades the progress bar out, and ProgressHider sets it to GONE once the animation ends.
     * Nothing happens when the fragment has no view.
     */
    public final void hideProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar v = (ProgressBar) getView().findViewById(com.magic.soccer.predictions.R.id.progress);
                Animation animation = AnimationUtils.loadAnimation(getActivity(), com.magic.soccer.predictions.R.anim.fade_out_fast);
                ProgressHider animListener = new ProgressHider(v);
                animation.setAnimationListener(animListener);
                v.startAnimation(animation);
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Shows the progress bar at once with no animation; when there is no view the exception is
     * logged.
     */
    public final void showProgressBar() {
        try {
            ProgressBar v = (ProgressBar) getView().findViewById(com.magic.soccer.predictions.R.id.progress);
            v.setVisibility(ProgressBar.VISIBLE);
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Subscribes or unsubscribes one topic row. The item is resolved in onPreExecute, its flag is
     * flipped and the repository called in doInBackground, and a failure shows a toast in
     * onPostExecute.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, ForumRepository.ActionResult> {
        /**
         * Adapter index with the header already removed, as toggleSubscribe passes it.
         */
        public int position;
        public ForumItem item;

        public SubscribeTask(int position) {
            this.position = position;
        }

        /**
         * Shows the progress bar and resolves the item; a forum row or a null item asks for
         * cancellation without interrupting. If the lookup throws, item stays null, doInBackground
         * then logs the failure and returns null, and onPostExecute shows the standard error.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
            try {
                item = adapter.getItem(position);
                if (item == null || item.type != ForumItem.ItemType.Topic) {
                    this.cancel(false);
                }
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }

        /**
         * item.subscribed is flipped before the request is made, and the repository's result is
         * returned; an exception gives null.
         */
        @Override
        public ForumRepository.ActionResult doInBackground(Void... params) {
            try {
                if (item.subscribed) {
                    item.subscribed = false;
                    return appContext.forumRepository.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.subscribed = true;
                    return appContext.forumRepository.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
            return null;
        }

        /**
         * Hides the progress bar. A null or unsuccessful result shows the server's message when it
         * has one, otherwise the standard error text; a success shows nothing, since
         * toggleSubscribe already updated the icon.
         */
        @Override
        public void onPostExecute(ForumRepository.ActionResult result) {
            hideProgressBar();
            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(com.magic.soccer.predictions.R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Must be implemented by the hosting activity; it receives the module, forum and topic ids of
     * a tapped topic.
     */
    public interface ForumTopicListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Kept in each row's tag so getView finds the subviews once per inflation. Forum rows fill
     * only forumIcon and forumNameView, while topic rows fill the other fields.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView replyNumView;
        public ImageView replyIcon;
        public ImageView breaker;
        public TextView likeNumView;
        public ImageView likeIcon;
        public ImageView breaker3;
        public TextView viewNumView;
        public ImageView viewIcon;
        public ImageView breaker2;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContentView;
        public TextView timeView;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closedIcon;
        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;
        public TextView forumNameView;
        public ImageView forumIcon;

    }

    /**
     * Adapter over ForumItem rows of two kinds, forum and topic, each with its own layout and
     * binding. Rows are recycled within their kind, so each binding sets every visibility, colour
     * and paint flag explicitly instead of relying on what a recycled row last showed.
     */
    public class TopicAdapter extends ArrayAdapter<ForumItem> {

        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int layoutResId;

        /**
         * Topic rows are inflated from layoutResId, which the caller picks by theme, rather than
         * from the resource passed to ArrayAdapter. The inflater comes from the application
         * context.
         */
        public TopicAdapter(Context context, int resource, List<ForumItem> objects, int layoutResId) {
            super(context, resource, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Two view types, so the list only hands a recycled forum row to a forum item and a topic
         * row to a topic item. getItemViewType must return 0 or 1.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * The item type's enum ordinal is the view type, so the order of ForumItem.ItemType and
         * the count above must agree. It reads the fragment's adapter field, which points to this
         * instance by the time the list asks for views.
         */
        @Override
        public int getItemViewType(int position) {
            ForumItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        /**
         * Builds or reuses a row for the item's type, then binds the item to it. Any exception is
         * logged, and the row, possibly only partly bound or null, is returned.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {
                try {
                    if (convertView == null) {
                        // Forum rows choose a dark or light layout when they are inflated.
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(com.magic.soccer.predictions.R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(com.magic.soccer.predictions.R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ViewHolder();

                        holder.forumIcon = (ImageView) convertView.findViewById(R.id.icon);

                        holder.forumNameView = (TextView) convertView.findViewById(R.id.title);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumItem item = adapter.getItem(position);
                    holder.forumNameView.setText(item.forumName);

                    // The name and icon are dimmed to the footer colour only when the module
                    // tracks unread posts, the user is signed in and the forum has no new post;
                    // otherwise they use the title colour.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forumModule.supportsUnread() && forumModule.isLoggedIn() && !item.newPost) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.supportsUnread() && forumModule.isLoggedIn() && !item.newPost) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.logException(ex);
                }
            } else {

                try {
                    if (convertView == null) {
                        convertView = inflater.inflate(layoutResId, null, false);
                        holder = new ViewHolder();

                        holder.titleView = (TextView) convertView.findViewById(com.magic.soccer.predictions.R.id.topictitle);
                        holder.replyNumView = (TextView) convertView.findViewById(com.magic.soccer.predictions.R.id.reply_num);
                        holder.replyIcon = (ImageView) convertView.findViewById(com.magic.soccer.predictions.R.id.reply_icon);
                        holder.breaker = (ImageView) convertView.findViewById(com.magic.soccer.predictions.R.id.breaker);
                        holder.likeNumView = (TextView) convertView.findViewById(com.magic.soccer.predictions.R.id.like_num);
                        holder.likeIcon = (ImageView) convertView.findViewById(com.magic.soccer.predictions.R.id.like_icon);
                        holder.breaker3 = (ImageView) convertView.findViewById(com.magic.soccer.predictions.R.id.breaker3);
                        holder.viewNumView = (TextView) convertView.findViewById(com.magic.soccer.predictions.R.id.view_num);
                        holder.viewIcon = (ImageView) convertView.findViewById(com.magic.soccer.predictions.R.id.view_icon);
                        holder.breaker2 = (ImageView) convertView.findViewById(com.magic.soccer.predictions.R.id.breaker2);
                        holder.subscribeIcon = (ImageView) convertView.findViewById(com.magic.soccer.predictions.R.id.subscribe_icon);
                        holder.authorView = (TextView) convertView.findViewById(com.magic.soccer.predictions.R.id.topicauthor);
                        holder.shortContentView = (TextView) convertView.findViewById(com.magic.soccer.predictions.R.id.shortcontent);
                        holder.timeView = (TextView) convertView.findViewById(com.magic.soccer.predictions.R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) convertView.findViewById(com.magic.soccer.predictions.R.id.usericon);
                        holder.stickyIcon = (ImageView) convertView.findViewById(com.magic.soccer.predictions.R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) convertView.findViewById(com.magic.soccer.predictions.R.id.topic_ann);
                        holder.closedIcon = (ImageView) convertView.findViewById(com.magic.soccer.predictions.R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) convertView.findViewById(com.magic.soccer.predictions.R.id.forumtitle_lay);
                        holder.forumTitleView = (TextView) convertView.findViewById(com.magic.soccer.predictions.R.id.forumtitle);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumItem item = adapter.getItem(position);

                    // Topic titles follow the same dimming rule as forum rows, applied to the
                    // title text only.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forumModule.supportsUnread() && forumModule.isLoggedIn() && !item.newPost) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.supportsUnread() && forumModule.isLoggedIn() && !item.newPost) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_title));
                        }
                    }

                    // Non-deleted items clear the flag explicitly, because a recycled row may
                    // still carry the strike-through of the item it showed before.
                    if (item.deleted) {
                        //Strike-through
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        //Strike-through removal
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.titleView.setText(item.title);

                    // Author, counts, time and preview text always use the theme's footer colour,
                    // whatever the unread state.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.authorView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_footer));
                        holder.replyNumView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_footer));
                        holder.viewNumView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_footer));
                        holder.likeNumView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_footer));
                    } else {
                        holder.authorView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_footer));
                        holder.replyNumView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_footer));
                        holder.likeNumView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_footer));
                        holder.viewNumView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_footer));
                    }

                    // Fall back to the other author fields if no author defined
                    String author = null;
                    if (item.authorName != null) {
                        author = item.authorName;
                    } else if (item.authorUsername != null) {
                        author = item.authorUsername;
                    } else if (item.lastReplyAuthor != null) {
                        author = item.lastReplyAuthor;
                    }
                    // The text is blanked, not left alone, so a recycled row does not keep the
                    // previous item's author.
                    if (author == null) {
                        holder.authorView.setText("");
                    } else {
                        holder.authorView.setText(author);
                    }

                    // A count of zero or less hides both the number and its icon. The like count
                    // also shows or hides breaker3 along with them.
                    if (item.viewCount > 0) {
                        holder.viewNumView.setText(String.valueOf(item.viewCount));
                        holder.viewNumView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewNumView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyNumView.setText(String.valueOf(item.replyCount));
                        holder.replyNumView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyNumView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    if (item.likeCount > 0) {
                        holder.likeNumView.setText(String.valueOf(item.likeCount));
                        holder.likeNumView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeNumView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // lastReplyTime is preferred, falling back to postTime. A date that falls on
                    // today in the device time zone shows as a time, any other date as a date.
                    Date date = item.lastReplyTime;
                    if (date == null) {
                        date = item.postTime;
                    }

                    if (date != null) {
                        holder.timeView.setVisibility(View.VISIBLE);
                        // Set Time to App format
                        Date now = new Date();
                        if (TimeFormat.isSameDay(date, now)) {
                            holder.timeView.setText(TimeFormat.formatTime(appContext, date, TimeZone.getDefault()));
                        } else {
                            holder.timeView.setText(TimeFormat.formatDate(appContext, date, TimeZone.getDefault()));
                        }
                    } else {
                        // Without a date the time view stays visible with empty text, so it still
                        // counts as visible in the separator logic below.
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    // Empty or missing preview text hides the view, so the row takes no space for
                    // it.
                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContentView.setText(item.shortContent);
                        holder.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContentView.setVisibility(View.GONE);
                    }

                    // A non-empty icon URL is parsed and given to the image view; otherwise the
                    // theme's default avatar is shown.
                    if (item.iconUrl != null && item.iconUrl.length() > 0) {
                        Uri uri = Uri.parse(item.iconUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(com.magic.soccer.predictions.R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(com.magic.soccer.predictions.R.drawable.default_avatar_light);
                        }
                    }

                    // Closed, sticky and announcement markers are each set both ways, for the same
                    // recycling reason as the strike-through.
                    if (item.closed) {
                        holder.closedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closedIcon.setVisibility(View.GONE);
                    }

                    if (item.sticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.announcement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // The separators between the reply, view and time fields are reset to GONE,
                    // then chosen by how many of the three are visible. With three, both show;
                    // with two, breaker shows when reply and view are the pair without time,
                    // otherwise breaker2; with one, neither. With 5 replies, 0 views and a date,
                    // reply and time are visible, so only breaker2 shows.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);

                    int count = 0;

                    if (holder.replyNumView.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (holder.viewNumView.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (holder.timeView.getVisibility() == View.VISIBLE) {
                        count++;
                    }

                    if (count == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (count == 2) {
                        if (holder.replyNumView.getVisibility() == View.VISIBLE && holder.viewNumView.getVisibility() == View.VISIBLE && holder.timeView.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // Reflects item.subscribed, which SubscribeTask flips, so a redraw after a
                    // toggle shows the same state as the icon toggleSubscribe set.
                    if (item.subscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }

                } catch (Exception ex) {
                    AppLogger.logException(ex);
                }
            }
            return convertView;
        }
    }

    /**
     * Fetches one page for the current display mode and appends it to the list. onPreExecute marks
     * the load as running, doInBackground makes sure the module's config and account are loaded
     * and then fills this task's list fields, and onPostExecute turns them into rows on the main
     * thread. Failure arrives two ways: success and errorMessage from the StartedBy and RepliedBy
     * result objects, and a false Boolean result when an exception was thrown.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        public List<Topic> topics;
        public List<Forum> forums;
        public List<Topic> stickyTopics;
        public List<Topic> announcementTopics;
        /**
         * Stays true unless a StartedBy or RepliedBy result reports failure.
         */
        public boolean success = true;
        public String errorMessage;

        /**
         * The progress bar appears only when nothing is listed yet; later pages show the footer
         * row instead.
         */
        @Override
        public void onPreExecute() {
            loading = true;
            // Display the progressbar
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public Boolean doInBackground(Void... arg0) {
            try {
                // The page after the last one loaded, so 0 on a fresh list. page itself advances
                // only in onPostExecute, after a response that returned a list.
                int p = page + 1;


                // Config and account are loaded lazily before the first request. When no account
                // is loaded and the repository is not signed in, it first signs in with the user
                // name and password stored for this module.
                if (forumModule.config == null) {
                    appContext.forumRepository.loadConfig(moduleId);
                }
                if (forumModule.account == null) {
                    if (!appContext.forumRepository.isSignedIn()) {
                        String userName = appContext.credentialStore.getUserName(forumModule);
                        String password = appContext.credentialStore.getPassword(forumModule);

                        appContext.forumRepository.signIn(userName, password);
                    }
                    appContext.forumRepository.loadAccount(moduleId);
                }

                // Browse mode adds sticky and announcement lists, requested with the "TOP" and
                // "ANN" filters, on page 0 only; later pages hold regular topics only.
                if (displayMode == DisplayMode.Browse) {
                    if (p == 0) {
                        stickyTopics = appContext.forumRepository.getTopics(moduleId, forumId, p, pageSize, "TOP");
                        announcementTopics = appContext.forumRepository.getTopics(moduleId, forumId, p, pageSize, "ANN");
                    }
                    topics = appContext.forumRepository.getTopics(moduleId, forumId, p, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumRepository.getSubscribedTopics(moduleId, p, pageSize);
                    // Subscribed forums are reloaded and read only with page 0, so forum rows come
                    // before the first page of topics and are not repeated on later pages.
                    if (p == 0) {
                        appContext.forumRepository.loadSubscribedForums(moduleId);
                        forums = appContext.forumRepository.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumRepository.getParticipatedTopics(moduleId, p, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumRepository.getUnreadTopics(moduleId, p, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumRepository.getTimelineTopics(moduleId, p, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // This mode and RepliedBy fetch everything in one call with no page number.
                    // hasMore is cleared so scrolling never asks again, and a reported failure
                    // reaches onPostExecute through success and errorMessage.
                    ForumRepository.LoadResult<List<Topic>> result = appContext.forumRepository.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    ForumRepository.LoadResult<List<Topic>> result = appContext.forumRepository.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    // Search pages through results for the query from the arguments.
                    topics = appContext.forumRepository.searchTopics(moduleId, p, pageSize, searchQuery);
                }

            } catch (Exception ex) {
                // Any exception makes the result false, which onPostExecute reports with the
                // standard error message.
                AppLogger.logException(ex);
                return false;
            }

            return true;
        }

        /**
         * Applies the outcome in this order: a detached fragment stops here, a failure reported by
         * the repository shows its message, a response with no lists keeps the current rows, and
         * data is merged into the adapter. Each branch after the detached check hides the progress
         * bar.
         */
        @Override
        public void onPostExecute(Boolean result) {
            // Whatever the outcome, the next scroll to the end may load again.
            loading = false;
            try {
                // loading was cleared above, but once the fragment is detached there are no views
                // or resources left to update.
                if (!isAdded()) {
                    return;
                }

                // The message is shown when it is not empty. The list stays if it already has
                // rows, otherwise the empty view shows.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideProgressBar();
                    return;
                }

                if (result != null && result) {
                    // Neither list came back, so an empty list shows the empty state and loaded
                    // rows stay. page is not advanced, so the next request asks for the same page
                    // again.
                    if (topics == null && forums == null) { // no more
                        if (adapter == null || adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        hideProgressBar();
                        return;
                    }

                    // success
                    page++; // Increment showing page

                    // page was just advanced, so 0 means this was the first page. Non-deleted
                    // sticky and announcement topics are marked and each inserted at index 0, so
                    // each group comes out reversed and announcements sit above stickies: stickies
                    // [S1, S2] and announcements [A1] give [A1, S2, S1, regular topics].
                    if (page == 0) {
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (Topic t : stickyTopics) {
                                if (!t.deleted) {
                                    t.sticky = true;
                                    topics.add(0, t);
                                }
                            }
                        }

                        if (announcementTopics != null && announcementTopics.size() > 0) {
                            for (Topic t : announcementTopics) {
                                if (!t.deleted) {
                                    t.announcement = true;
                                    topics.add(0, t);
                                }
                            }
                        }
                    }

                    // Forum rows, if any, come first. Each Topic is copied field by field into a
                    // ForumItem, so a new Topic field reaches the rows only once it is copied
                    // here.
                    List<ForumItem> items = new ArrayList<ForumItem>();

                    if (forums != null && forums.size() > 0) {
                        for (Forum f : forums) {
                            ForumItem item = new ForumItem();
                            item.type = ForumItem.ItemType.Forum;
                            item.forumId = f.id;
                            item.forumName = f.name;
                            item.newPost = f.newPost;
                            items.add(item);
                        }
                    }
                    for (Topic t : topics) {
                        ForumItem item = new ForumItem();
                        item.type = ForumItem.ItemType.Topic;
                        item.forumId = t.forumId;
                        item.topicId = t.topicId;
                        item.title = t.title;
                        item.sticky = t.sticky;
                        item.announcement = t.announcement;
                        item.closed = t.closed;
                        item.deleted = t.deleted;
                        item.replyCount = t.replyCount;
                        item.newPost = t.newPost;
                        item.viewCount = t.viewCount;
                        item.authorName = t.authorName;
                        item.authorUsername = t.authorUsername;
                        item.lastReplyAuthor = t.lastReplyAuthor;
                        item.likeCount = t.likeCount;
                        item.lastReplyTime = t.lastReplyTime;
                        item.postTime = t.postTime;
                        item.shortContent = t.shortContent;
                        item.iconUrl = t.iconUrl;
                        item.subscribed = t.subscribed;
                        item.canSubscribe = t.canSubscribe;
                        item.canClose = t.canClose;
                        item.approved = t.approved;
                        item.canDelete = t.canDelete;
                        item.canMove = t.canMove;
                        item.canStick = t.canStick;
                        item.canRename = t.canRename;

                        items.add(item);
                    }

                    // The first data creates the adapter with the row layout for the theme; later
                    // pages are appended. The adapter is set again when the list has none, as
                    // after the view was rebuilt while this task ran.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(appContext, com.magic.soccer.predictions.R.layout.forum_topic, items, com.magic.soccer.predictions.R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext, com.magic.soccer.predictions.R.layout.forum_topic, items, com.magic.soccer.predictions.R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(items);
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // Paging ends when a page holds fewer than pageSize topics. On page 0 in
                    // Browse mode the count includes the inserted sticky and announcement topics,
                    // so 18 regular plus 3 sticky topics count as 21 and paging goes on.
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }

                    // Once paging ends the loading row is taken off, so the end of the list no
                    // longer shows it.
                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    // Chosen from the adapter's full row count, not this page's, so an empty later
                    // page still shows the rows loaded before.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // On the first page the list jumps to the first row below the spacer header.
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    hideProgressBar();

                } else {
                    // Rows already loaded stay on screen.
                    Toast.makeText(getActivity(), getString(com.magic.soccer.predictions.R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // The empty view is shown only when no rows were loaded before this failure.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    hideProgressBar();
                }
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }

    }

    /**
     * Sets the progress bar to GONE when the fade-out started by hideProgressBar finishes; the
     * start and repeat callbacks do nothing.
     */
    public class ProgressHider implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHider(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        /**
         * Runs when the fade-out animation ends and hides the bar for good.
         */
        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }
}
