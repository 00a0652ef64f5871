/*
 * Shows one level of a module's forum tree as a list and, on a tap, opens an external link, a
 * deeper level of the tree or a forum's topic list. onCreate stores the application context,
 * onViewCreated wires the swipe-to-refresh layout, and onActivityCreated reads the module and
 * forum ids from the arguments, prepares the list and starts LoadForumTask. That task fills the
 * module's forums in the background, and its onPostExecute calls updateForum, which keeps the
 * entries whose parentId equals forumId and binds them through ForumAdapter. navigateToForum
 * pushes either a new instance of this fragment or a topic fragment onto the parent fragment's
 * child back stack, so each tree level is its own fragment. The refresh menu item and the swipe
 * gesture both clear the module's stored forums, null the in-memory list and reload it.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.just.agentweb.R;

import app.core.config.types.DisplayMode;
import app.core.data.model.Forum;
import app.core.data.model.ForumModule;
import app.core.helper.BackgroundTask;
import app.core.helper.BackgroundTask.TaskStatus;
import app.core.helper.MenuTint;
import app.core.helper.TextUtil;
import app.core.util.AppLogger;
import app.core.util.ColorUtil;
import app.core.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own search-view, swipe-refresh and list-scroll listener, so all of these callbacks
 * reach the fields below.
 */
public class ForumBrowseFragment extends Fragment
	
	implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks  {


	/**
	 * Transparent spacer row added as the list's first header, sized to the action bar height plus
	 * 54dp so the first forum row is not hidden under the toolbar; it shifts every list position
	 * by one.
	 */
	View headerView;
	ApplicationContext appContext;
	MainActivity mainActivity;
	com.appyet.data.Module module;
	ForumModule forumModule;
	/**
	 * Backing list for the adapter; updateForum clears and refills this same instance rather than
	 * replacing it once it exists.
	 */
	List<Forum> forums;
	ForumAdapter adapter;
	/**
	 * Has no methods; onAttach only casts the host activity to it, so attaching to an activity
	 * that does not implement it throws.
	 */
	public interface ForumBrowseListener {

    }
    /**
     * Used only to hide the swipe-refresh spinner after a delay.
     */
    private final Handler handler = new Handler();
	/**
	 * Kept on the fragment instance, so when the view is rebuilt (for example on returning from
	 * the back stack) a finished task tells onActivityCreated to reattach the existing adapter
	 * instead of loading again.
	 */
	private LoadForumTask loadTask;
	private TextView emptyView;
	/**
	 * Index into forums, already reduced by one for the header row.
	 */
	private int selectedIndex;
	private long moduleId;
	/**
	 * Id of the forum whose children are listed; "-1" marks the root, and updateForum may replace
	 * it with a derived root id when no forum has "-1" as parent.
	 */
	private String forumId = "-1";
	/**
	 * Null at the root; otherwise the record for forumId, used for the title and as an extra first
	 * row when it is not a category.
	 */
	private Forum selectedForum = null;
	private MultiSwipeRefreshLayout swipeRefresh;
    private ObservableListView listView;
    private MenuItem searchMenuItem = null;
    private SearchView searchView;


    /**
     * Shows the module name at the root and the forum name deeper down, coloured with
     * ColorUtil.getTextColor of the theme's action bar background so it stays readable; exceptions
     * are logged only when they carry a message.
     */
    public void updateTitle() {
        try {
            SpannableString s = null;

            if (selectedForum == null)
                s = new SpannableString(TextUtil.getDisplayText(appContext, module.getName()));
            else
                s = new SpannableString(TextUtil.getDisplayText(appContext, selectedForum.name));

            // title color derived from the action bar background color
            s.setSpan(new ForegroundColorSpan( ColorUtil.getTextColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            actionBar.setTitle(s);
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                AppLogger.logException(ex);
        }

    }

	/**
	 * Throws when called before the view exists; the exception is caught and logged, so the load
	 * still runs without a visible spinner.
	 */
	private void showProgress() {
        try {
            ProgressBar progressBar = (ProgressBar)getView().findViewById(com.magic.soccer.predictions.R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }

	  
	}

	/**
	 * Plays a fast fade-out and leaves hiding to HideProgressListener at the animation's end; the
	 * getView check covers a load that ends after the view has been destroyed.
	 */
	private void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = (ProgressBar) getView().findViewById(com.magic.soccer.predictions.R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), com.magic.soccer.predictions.R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }
	/**
	 * Resolves the theme's actionBarSize attribute to pixels through a styled-attributes lookup,
	 * returning -1 when it cannot be resolved; callers add this value to other sizes without
	 * checking it.
	 */
	public int getActionBarHeight() {
	    final TypedValue tv = new TypedValue();

	    final int[] abSzAttr;
	    {
	        abSzAttr = new int[] { R.attr.actionBarSize };
	    }

	    final TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
	    final int size = a.getDimensionPixelSize(0, -1);
	    // The TypedArray must be recycled once read, so it is released before returning.
	    a.recycle();
	    return size;
	  }

	/**
	 * Chooses by the row's url: a non-empty, valid URL is handed to appContext.openUrl; otherwise
	 * navigateToForum is called with the current forumId as parent. When the tapped row is the
	 * non-category selectedForum itself, its id equals that parent id, so navigateToForum opens
	 * its topics instead of listing this level again.
	 */
	private void openItem(int position) {
		// Position is already adjusted for the header view, so it indexes the forums list
		// directly.
        final Forum forum = adapter.getItem(position);
		try {
			if (forum.url != null &&
				forum.url.length() > 0 &&
				URLUtil.isValidUrl(forum.url)) {
					appContext.openUrl(forum.url);
			} else {
				navigateToForum(moduleId, forum.id, forumId);
			}

		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}

	private void updateForum() {
		// Fill the list with the child forums of the current forum
		try {
			// Creating the list only once keeps one list instance shared with any adapter built
			// earlier.
			if (this.forums == null) {
				this.forums = new ArrayList<Forum>();
			} else {
				this.forums.clear();
			}

			// A non-category forum is listed itself so that its own topics can be opened
			if (this.selectedForum != null && !this.selectedForum.category) {
				// Becomes row 0, so the user can open this forum's own topics from its child
				// listing.
				this.forums.add(this.selectedForum);
			}

			// Add all forum list items to current list
			for (Forum item : this.forumModule.forums) {
				if (item.parentId.equals(this.forumId)) {
					this.forums.add(item);
				}
			}

			// At the root with no matches, use the parent id of the first forum whose parent is not in the list
			if (this.forumId.equals("-1") && this.forumModule.forums.size() > 0 && forums.size() == 0) {
				// Derives a root when nothing has parent "-1". Example: A (id "10", parent "0")
				// and B (id "11", parent "10"): A's parent "0" matches no id, so forumId becomes
				// "0" and A is listed. If every parentId matches some id, forumId stays "-1" and
				// the list stays empty.
				boolean found = false;
				for (Forum item : this.forumModule.forums) {
					found = false;
					for (Forum other : this.forumModule.forums) {
						if (item.parentId.equals(other.id)) {
							found = true;
							break;
						}
					}
					if (!found) {
						this.forumId = item.parentId;
						break;
					}
				}
				// Second pass collects every forum sharing the derived parent, not only the first
				// one found.
				for (Forum item : this.forumModule.forums) {
					if (item.parentId.equals(this.forumId)) {
						this.forums.add(item);
					}
				}
			}

			// Prepare current forum base adapter
			this.adapter = new ForumAdapter(appContext, com.magic.soccer.predictions.R.layout.forum_browse, this.forums, com.magic.soccer.predictions.R.layout.forum_browse_item);

			// Set adapter to list view
			listView.setAdapter(adapter);

			// Show the empty view if no item is found
			if (this.adapter == null || this.adapter.getCount() == 0) {
				// An empty result shows the empty text instead of the list; the header alone does
				// not count because getCount is taken from the adapter.
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			// Any failure while building, for example a null parentId in the comparisons above,
			// ends up here: the list is hidden and a generic error toast is shown.
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			Toast.makeText(getActivity(), getString(com.magic.soccer.predictions.R.string.standard_error_message), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Loads the module's forums off the main thread; onPreExecute and onPostExecute touch the
	 * views, and doInBackground only talks to the repository.
	 */
	private class LoadForumTask extends BackgroundTask<Void, Void, Boolean> {
	
		@Override
	    public void onPreExecute() {
	  		emptyView.setVisibility(View.GONE);
			showProgress();
		}
	
	    @Override
	    public Boolean doInBackground(Void... params) {
	        try {
				// Get module entries if is not already set
				if (forumModule.forums == null || forumModule.forums.size() == 0 ) {
					// Runs only while the in-memory list is null or empty, which refresh forces by
					// nulling it. Local data is loaded first; only a module never synced (lastSync
					// null) initializes the repository with the configured url and json if needed
					// and fetches from the remote source before saving.
					appContext.forumRepository.loadForums(moduleId);

					if (forumModule.lastSync == null) {
						if (!appContext.forumRepository.isInitialized()) {
							String url = appContext.forumConfig.getUrl(forumModule);
							String json = appContext.forumConfig.getJson(forumModule);
							appContext.forumRepository.initialize(url, json);
						}

						appContext.forumRepository.fetchForums(moduleId);
					}

					appContext.forumRepository.saveForums(moduleId);
				}
			} catch (Exception ex) {
	            AppLogger.logException(ex);
	            // A false result makes onPostExecute show the empty view and an error toast
	            // instead of building the list.
	            return false;
	        }
	        return true;
	    }

	    @Override
	    public void onPostExecute(Boolean result) {
			// The task can finish after the fragment is detached, when getString and the views are
			// no longer usable, so the result is dropped.
			if (!isAdded())
				return;
			// Update forum view
	    	if (result != null && result) {
	    		updateForum();
	    	} else {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				Toast.makeText(getActivity(), getString(com.magic.soccer.predictions.R.string.standard_error_message), Toast.LENGTH_LONG).show();
	    	}
			// Runs for both outcomes so the spinner never stays on screen.
			fadeOutProgress();
	    }
	
	    @Override
	    public void onProgressUpdate(Void... progress) {
	    }
	}

	/**
	 * Row views cached in each row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
        public TextView title;
        public ImageView icon;
    }

	/**
	 * Rows are built in getView from layoutId; the resource passed to the superclass is the
	 * fragment layout id, not the row layout.
	 */
	private class ForumAdapter extends ArrayAdapter<Forum> {

        private int layoutId;
        private List<Forum> items;
        private ApplicationContext appContext;
        private LayoutInflater inflater;

        public ForumAdapter(Context context, int textViewResourceId, List<Forum> items, int layoutId) {
            super(context, textViewResourceId, items);
            // Cast to the app's ApplicationContext to reach themeManager for row colours.
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.items = items;
            this.layoutId = layoutId;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            try {
                ViewHolder holder;
                if (v == null) {
                    // Inflated without a parent, so the row layout's root layout parameters are
                    // not applied by the inflater.
                    v = inflater.inflate(layoutId, null, false);
                    holder = new ViewHolder();
                    holder.icon =(ImageView) v.findViewById(R.id.icon);
                    holder.title =(TextView) v.findViewById(R.id.title);
                    v.setTag(holder);
                } else {
                    holder = (ViewHolder) v.getTag();
                }
                // items is the same list as the fragment's forums, so the position needs no header
                // adjustment here.
                final Forum item = items.get(position);

                holder.title.setText(item.name);
                if (appContext.themeManager.isDarkTheme()) {
                	// When the module has restricted forums and the user is logged in, forums not
                	// accessible to the user are dimmed with the footer colour; others use the
                	// title colour, from the dark or light palette. Every branch sets both colours
                	// because recycled rows keep the previous row's colours.
                	if (forumModule.hasRestrictedForums() && forumModule.isLoggedIn() && !item.accessible) {
                    	holder.title.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_footer));
                    	holder.icon.setColorFilter(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_footer));
                	} else {
                    	holder.title.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_title));
                		holder.icon.setColorFilter(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_title));
                	}
                } else {
                	if (forumModule.hasRestrictedForums() && forumModule.isLoggedIn() && !item.accessible) {
                		holder.title.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_footer));
                		holder.icon.setColorFilter(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_footer));
                	} else {
                		holder.title.setTextColor(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_title));
                		holder.icon.setColorFilter(appContext.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_title));
                	}
                }

            } catch (Exception ex) {
                // On failure the row is returned as far as it was bound, and the list keeps
                // drawing.
                AppLogger.logException(ex);
            }
            return v;
        }
    }
    
	/**
	 * A category is always browsed; any other forum is browsed only when some forum lists it as
	 * parent, otherwise its topics open. Example: non-category forum "5" with child "7" pushes a
	 * new browse level for "5", while "7" without children opens topics. parentId equal to forumId
	 * also forces topics, which covers the selected forum listed as its own first row.
	 */
	public void navigateToForum(Long moduleId, String forumId, String parentId) {
		
		boolean browseForumId = false;
		// Looked up again by moduleId, shadowing the field, so the check uses the repository's
		// current module.
		ForumModule forumModule = this.appContext.forumRepository.getModule(moduleId);
		Forum forum = this.appContext.forumRepository.getForum(moduleId, forumId);
		
		
		// An id the repository does not know does nothing, with no message.
		if (forum == null)
			return;
		
		// A category is always browsed; any other forum is browsed only when it has child forums,
		// otherwise its topics are shown.
		if (!forum.category) {
			// we need to check if this forum has any child.
			for (Forum item : forumModule.forums) {
				if (item.parentId.equals(forumId)) {
					browseForumId = true;
					break;
				}
			}
		}
		
		// looks like we have to browse forum struct
		if ((forum.category || browseForumId) && !TextUtils.equals(parentId, forumId)) {
			// The new level reads these keys back in onActivityCreated.
			Fragment browseFragment = new ForumBrowseFragment();
			Bundle args = new Bundle();
			args.putString("ForumId", forumId);
			args.putLong("ModuleId", moduleId);
			browseFragment.setArguments(args);

			// Requires this fragment to be a child of a parent fragment whose view holds
			// forum_browse_root_frame; otherwise getParentFragment returns null and the exception
			// reaches openItem's catch.
			FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

			// Replace whatever is in the fragment_container view with this fragment,
			// and add the transaction to the back stack
			transaction.replace(com.magic.soccer.predictions.R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
			transaction.addToBackStack("ForumBrowseFragment");
			// Apply the transaction
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			// commitAllowingStateLoss lets the transaction run even after state was saved, at the
			// cost of being lost if that state is restored.
			transaction.commitAllowingStateLoss();
		} else {
			// The topic fragment reads different argument keys, and DisplayMode.Browse tells it it
			// was opened from this tree.
			Fragment topicFragment = new ForumTopicFragment();
			Bundle args = new Bundle();
			args.putString("ARG_FORUM_ID", forumId);
			args.putLong("ARG_MODULE_ID", moduleId);
			args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
			topicFragment.setArguments(args);

			FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
			// Replace whatever is in the fragment_container view with this fragment,
			// and add the transaction to the back stack
			transaction.replace(com.magic.soccer.predictions.R.id.forum_browse_root_frame, topicFragment, "ForumTopicFragment");
			transaction.addToBackStack("ForumTopicFragment");
			// Apply the transaction
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commitAllowingStateLoss();
		}
	}


	
	/////////////////////
	// Main Fragment Code
	/////////////////////
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments are read first because forumModule, module and selectedForum must exist before
		// updateTitle and the load task use them; missing arguments throw here and only get
		// logged, leaving the screen empty.
		try {

			Bundle arguments = getArguments();
			// getLong yields 0 when "ModuleId" is absent.
			moduleId = arguments.getLong("ModuleId");
			module = appContext.moduleManager.getModule(moduleId);
			forumModule = this.appContext.forumRepository.getModule(this.moduleId);

			if (arguments.containsKey("ForumId")) {
				this.forumId = arguments.getString("ForumId");
				selectedForum = this.appContext.forumRepository.getForum(moduleId, forumId);
			} else {
				this.forumId = "-1";
				selectedForum = null;
			}




			// Get needed Views
			final View rootView = this.getView();
			this.listView = (ObservableListView) rootView.findViewById(com.magic.soccer.predictions.R.id.list);

			// Create transparent header view to listview
			this.headerView = new View(getActivity());
			// Positions the first row below the toolbar; the minimum height keeps at least the
			// action bar height.
			this.headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (getActionBarHeight() + DensityUtils.dpToPx(appContext, 54))));
			this.headerView.setMinimumHeight((getActionBarHeight()));
			this.headerView.setClickable(true);
			this.listView.addHeaderView(headerView);
			// Hidden until a load or the reattached adapter decides between list and empty view.
			this.listView.setVisibility(View.GONE);
			this.listView.setScrollViewCallbacks(this);
			this.emptyView = (TextView) rootView.findViewById(com.magic.soccer.predictions.R.id.empty);
			this.emptyView.setVisibility(View.GONE);

			// set text color for empty
			if (appContext.themeManager.isDarkTheme()) {
				this.emptyView.setTextColor(getResources().getColor(com.magic.soccer.predictions.R.color.main_text_dark));
			} else {
				this.emptyView.setTextColor(getResources().getColor(com.magic.soccer.predictions.R.color.main_text_light));
			}
			
			// Set item click listeners of listview
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					// Position 0 is the header view
					selectedIndex = position - 1;
					openItem(selectedIndex);
				}
			});

			// Load from module list if not empty
			if (loadTask != null) {
				if (loadTask.getStatus() == TaskStatus.FINISHED) {
					if (this.adapter != null) {
						if (this.adapter.getCount() > 0) {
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
				loadTask = new LoadForumTask();
				loadTask.execute();
			}

			// Marks the fragment as visible to the user once set up.
			setUserVisibleHint(true); 
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}

	}

	/**
	 * The cast result is discarded; the check only enforces that the host activity implements
	 * ForumBrowseListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			
			// This makes sure that the container activity has implemented
			// the callback interface. If not, it throws an exception
			ForumBrowseListener listener = (ForumBrowseListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ForumBrowseListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is not called and no search or refresh items appear.
		setHasOptionsMenu(true);

		// setup variables
		this.mainActivity = (MainActivity)getActivity();
		// appContext is set here, before onViewCreated and onActivityCreated, which both depend on
		// it.
		this.appContext = (ApplicationContext)getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(com.magic.soccer.predictions.R.menu.forum_browse_option_menu, menu);
		try {
            MenuItem itemRefresh = menu.findItem(com.magic.soccer.predictions.R.id.menu_refresh);

            this.searchMenuItem = menu.findItem(com.magic.soccer.predictions.R.id.menu_search);
            // Search button mode 1 makes the item visible, but the block below sets visibility
            // again from canSearch and isLoggedIn, so mode 1 alone does not keep it shown.
            if ( this.appContext.displaySettings.getSearchButtonMode() == 1) {
				this.searchMenuItem.setVisible(true);
			}

			if (this.forumModule.canSearch() || this.forumModule.isLoggedIn()) {
                this.searchMenuItem.setVisible(true);

                // The search view is configured only when searching is allowed for this module or
                // user.
                this.searchView = (SearchView)this.searchMenuItem.getActionView();
                this.setupSearchView();
            } else {
                this.searchMenuItem.setVisible(false);
            }

            // Icons are tinted white when white contrasts with the action bar colour, grey
            // otherwise.
            if (ColorUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                itemRefresh.setIcon(com.magic.soccer.predictions.R.drawable.refresh);
                MenuTint.tintIcon(appContext, itemRefresh, R.color.white);
                searchMenuItem.setIcon(com.magic.soccer.predictions.R.drawable.magnify);
                MenuTint.tintIcon(appContext, searchMenuItem, R.color.white);
            } else {
                itemRefresh.setIcon(com.magic.soccer.predictions.R.drawable.refresh);
                MenuTint.tintIcon(appContext, itemRefresh, com.magic.soccer.predictions.R.color.grey600);
                searchMenuItem.setIcon(com.magic.soccer.predictions.R.drawable.magnify);
                MenuTint.tintIcon(appContext, searchMenuItem, com.magic.soccer.predictions.R.color.grey600);
            }
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}

	/**
	 * The layout is inflated without a parent, so its root layout parameters come from the
	 * container at attach time.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		return inflater.inflate(com.magic.soccer.predictions.R.layout.forum_browse, null);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Clears the repository's cache and stored data for the module and nulls the list so
		// doInBackground loads again; a task still running is left to finish and no second one
		// starts.
		if (item.getItemId() == com.magic.soccer.predictions.R.id.menu_refresh) {
			////////////////////
			// Refresh Forum
			////////////////////
            appContext.forumRepository.clearForumCache(moduleId);
            appContext.forumRepository.clearForumData(moduleId);
            this.forumModule.forums = null;
            if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
                loadTask = new LoadForumTask();
                loadTask.execute();
            }
		}

		// Refresh is not reported as consumed, so other handlers still see the item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The action bar belongs to the activity, so the title is set again whenever this fragment
	 * resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();

		try {
            setMenuVisibility(true);
            this.updateTitle();

			// Add search view listener
			TextView searchText = (TextView)getActivity().findViewById(com.magic.soccer.predictions.R.id.app_bar_search);
			// The activity's app_bar_search field opens the search menu item's action view when
			// tapped; it is shown only in search button mode 2.
			searchText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

			if( this.appContext.displaySettings.getSearchButtonMode() == 2) {
				searchText.setVisibility(View.VISIBLE);
			} else {
				searchText.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Scrolling up hides the toolbar and bar controller, scrolling down shows them; the visibility
     * checks avoid repeating a change already made.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (this.mainActivity.isToolbarVisible()) {
                this.mainActivity.hideToolbar(null);
                this.appContext.barController.hide();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!this.mainActivity.isToolbarVisible()) {
                this.mainActivity.showToolbar(null);
				this.appContext.barController.show();
            }
        }
    }

    /**
     * Runs before onActivityCreated; both the list and the empty view are swipeable so a pull
     * refreshes whichever is visible. The spinner offsets add the action bar height plus 50dp so
     * it appears below the toolbar.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Add swipe refresh bar to view
        this.swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(com.magic.soccer.predictions.R.id.swipe_container);
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        this.swipeRefresh.setSwipeableChildren(com.magic.soccer.predictions.R.id.list, com.magic.soccer.predictions.R.id.empty);

        // Set swipe refreshbar offsets
        int start = getResources().getDimensionPixelSize(com.magic.soccer.predictions.R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(com.magic.soccer.predictions.R.dimen.swipe_refresh_progress_bar_end_margin);
        final int actionbarsize = getActionBarHeight() + DensityUtils.dpToPx(getContext(), 50.0F);

        this.swipeRefresh.setProgressViewOffset(false, start + actionbarsize, end + actionbarsize);
        if (appContext.themeManager.isDarkTheme()) {
            this.swipeRefresh.setBackgroundColor(getResources().getColor(com.magic.soccer.predictions.R.color.main_background_dark));

        } else {
            this.swipeRefresh.setBackgroundColor(getResources().getColor(com.magic.soccer.predictions.R.color.main_background_light));
        }
    }

    /**
     * Binds the search view to the activity's searchable configuration and routes submit and close
     * back to this fragment; called only when the search item is shown.
     */
    private void setupSearchView()
    {
        try {
            this.searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            this.searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            this.searchView.setIconifiedByDefault(true);
            this.searchView.setQueryHint(getString(com.magic.soccer.predictions.R.string.search));

            SearchManager searchManager = (SearchManager)this.appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(this.getActivity().getComponentName());
                this.searchView.setSearchableInfo(info);
            }

            this.searchView.setOnQueryTextListener(this);
            this.searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }


    /**
     * Hides the progress bar once the fade-out ends, so it stops taking touches and space.
     */
    private class HideProgressListener implements Animation.AnimationListener {
        private ProgressBar progressBar;
        public HideProgressListener(ProgressBar bar) {
            this.progressBar = bar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }


    /**
     * Starts the search activity with the module id and query, then collapses the expanded search
     * field; returning true marks the submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        Intent intent = new Intent(this.appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (this.searchMenuItem != null && this.searchMenuItem.isActionViewExpanded()) {
            this.searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false leaves text changes to the search view's default handling.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the search view close as it normally would.
        return false;
    }

    /**
     * The spinner is hidden after 1000 ms whether or not loading has ended. Here a new task starts
     * only when an earlier task exists and has finished; when loadTask is null, the data is
     * cleared but no reload begins.
     */
    @Override
    public void onRefresh() {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        try {
            appContext.forumRepository.clearForumCache(moduleId);
            appContext.forumRepository.clearForumData(moduleId);
            this.forumModule.forums = null;
            if (loadTask != null && loadTask.getStatus() == TaskStatus.FINISHED) {
                loadTask = new LoadForumTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

}
