/*
 * Shows one forum module's conversations as a paged list, loading pages in a background task and
 * appending them as the user scrolls to the end. ConversationLoadTask asks the forum repository
 * for page + 1 with pageSize items. On success it advances page, creates or extends
 * ConversationAdapter, and removes the loading footer once a short page arrives. The fields page,
 * hasMore, loadTask and adapter are shared by the scroll listener, the refresh item, the
 * new-conversation result and the task. Refreshing resets page to -1 and hasMore to true before
 * starting a fresh task. Taps go through openConversation, which skips the header row and hands
 * the item to the activity, which must implement OnConversationSelectedListener.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.magic.soccer.predictions.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.service.ForumRepository.LoadResult;
import app.core.data.forum.ConversationItem;
import app.core.data.forum.ConversationPage;
import app.core.data.model.ForumModule;
import app.core.helper.BackgroundTask;
import app.core.helper.BackgroundTask.TaskStatus;
import app.core.helper.MenuTint;
import app.core.util.AppLogger;
import app.core.util.ColorUtil;
import app.core.util.DensityUtils;
import app.core.util.TimeFormat;

/**
 * Fragment used for managing interactions for and presentation of a list of
 * conversations. This is a list only Fragment.
 */
public class ForumConversationBoxFragment extends Fragment {
	public ApplicationContext appContext;
	public ForumModule forumModule;
	public long moduleId;
	public ConversationAdapter adapter;
	public ListView listView;
	public View footerView;
	public TextView emptyView;
	/**
	 * Index of the last page loaded; -1 means none, so the first request asks for page 0.
	 */
	public int page = -1;
	/**
	 * Items requested per page; a reply with fewer items than this sets hasMore to false.
	 */
	public int pageSize = 20;
	/**
	 * Kept across view recreation: onActivityCreated reuses a finished task's adapter instead of
	 * reloading, and only a null task triggers a first load.
	 */
	public ConversationLoadTask loadTask;
	/**
	 * Cleared when a short page arrives; it gates both the scroll-triggered load and the loading
	 * footer.
	 */
	public boolean hasMore = true;
	/**
	 * Checked by the scroll listener together with the task status; the task sets it back to false
	 * on success.
	 */
	public boolean loading = false;
	public OnConversationSelectedListener listener;

    /**
     * Resolves the theme's actionBarSize attribute to pixels and returns -1 if the theme lacks it;
     * it sizes the list header so the first row starts below the action bar.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] attrs = new int[] { com.just.agentweb.R.attr.actionBarSize };
        TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        int headerHeight = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return headerHeight;
    }
	/**
	 * A listener that will be notified when a list item is selected.
	 */
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long forumModuleId,String conversationId);
	}
	
	/**
	 * Caches a row's child views in the view tag, so recycled rows skip findViewById.
	 */
	public class ConversationViewHolder {
		public TextView titleView;
		public TextView authorView;
		public SimpleDraweeView avatarView; 
		public TextView contentView;
		public TextView timeView;
	}
	
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Failing here during attach lets openConversation call listener without a null check.
			listener = (OnConversationSelectedListener) activity;
		} 
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnConversationSelectedListener");
		}
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		
		appContext = (ApplicationContext) this.getActivity()
				.getApplicationContext();
	}
	
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu,menu);
		
		try{
		MenuItem refresh = menu.findItem(R.id.menu_refresh);
		MenuItem newConversation = menu.findItem(R.id.menu_new_conversation);
		// A white contrast colour for the action bar background selects white icon tint, and any
		// other result selects grey600; both branches set the same drawables.
		if (ColorUtil.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
			refresh.setIcon(R.drawable.refresh);
			MenuTint.tintIcon(appContext, refresh, com.just.agentweb.R.color.white);
			
			newConversation.setIcon(R.drawable.pencil_outline);
			MenuTint.tintIcon(appContext, newConversation, com.just.agentweb.R.color.white);
		}
		else
		{
			refresh.setIcon(R.drawable.refresh);
			MenuTint.tintIcon(appContext, refresh, R.color.grey600);
			
			newConversation.setIcon(R.drawable.pencil_outline);
			MenuTint.tintIcon(appContext, newConversation, R.color.grey600);
		}
		}catch(Exception ex)
		{
			AppLogger.logException(ex);
		}
		
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			
			case R.id.menu_refresh:{
				// Refresh is ignored while a load is still running, so it never starts a second
				// task over an unfinished one.
				if(loadTask == null || loadTask.getStatus()==TaskStatus.FINISHED)
				{
					if(adapter!=null)
					{
						// Clearing the shared adapter empties the list before page 0 is fetched
						// again; hiding both views leaves only the progress bar showing.
						adapter.clear();
						adapter.notifyDataSetChanged();
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.GONE);
					}
					
					page = -1;
					hasMore = true;
					loadTask = new ConversationLoadTask();
					loadTask.execute();
				}
				break;
			}
			case R.id.menu_new_conversation:{
				// 未登录：跳转登录页
				// 这里无法等待登录状态的变更，用户如果登录成功了需要，用户需要重新点击“新话题”按钮
				if(!forumModule.isLoggedIn())
				{
					Intent intent = new Intent(appContext,
							ForumSignInActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					appContext.startActivity(intent);
				}
				else
				{
				
					Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
					intent.putExtra("ARG_MODULE_ID",moduleId);
					// Started through the activity with request code 8, the code onActivityResult
					// checks before reloading after a new conversation.
					this.getActivity().startActivityForResult(intent, 8);
				}
				break;
			}
			default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		MenuItem refresh = menu.findItem(R.id.menu_refresh);
		// The refresh item is re-enabled every time the menu is prepared.
		refresh.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		View view = this.getView();
		AdapterView.OnItemClickListener onclickListener;
		AbsListView.OnScrollListener onscrollListener;

		try{
			((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
			
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			forumModule=appContext.forumRepository.getModule(moduleId);
		emptyView=(TextView)view.findViewById(R.id.empty);
		
		emptyView.setVisibility(View.GONE);
		if(appContext.themeManager.isDarkTheme())
			emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
		else
			emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
		
		listView = (ListView) view.findViewById(R.id.list);
	
		listView.setVisibility(View.GONE);
		
		View header = new View(getActivity());  
	    // The header height is the action bar height plus 2 dp converted to pixels; the header
	    // occupies list position 0, which openConversation offsets.
	    header.setLayoutParams(new AbsListView.LayoutParams(android.widget.AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight()+DensityUtils.dpToPx(appContext, 2.0F)));
	    header.setMinimumHeight(getActionBarHeight());  
	    header.setClickable(true);  
	    listView.addHeaderView(header);  
		
		// Set OnItemClickListener so we can be notified on item clicks
		onclickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openConversation(position);
			}
		};
		listView.setOnItemClickListener(onclickListener);
		
		onscrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Load the next page once the end of the list is reached
				if (hasMore && visibleItemCount > 0 && totalItemCount > 0
						&& firstVisibleItem + visibleItemCount == totalItemCount
						&& !loading) {
					// A null task means no load was ever started, so scrolling alone never begins
					// the first load.
					if (loadTask != null && loadTask.getStatus() == TaskStatus.FINISHED) {
						loadTask = new ConversationLoadTask();
						loadTask.execute();
					}
				}
			}
		};

		listView.setOnScrollListener(onscrollListener);
		
		// The footer is added before any adapter is set, and only while more pages may exist.
		if (hasMore) {
			footerView = LayoutInflater.from(getActivity()).inflate(
					R.layout.footer_loading, listView, false);
			listView.addFooterView(footerView);
		}
		// Reuse the results of a finished load task, otherwise start loading
		if (loadTask != null) {

			// A task that is still running falls through; its onPostExecute later sets the adapter
			// and visibility on this new list.
			if (loadTask.getStatus() == TaskStatus.FINISHED) {
				if(adapter!=null)
				{
					if(adapter.getCount()>0)
					{
						listView.setAdapter(adapter);
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					else
					{
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}else
				{
					// The adapter is null here, so the list gets no adapter and the empty view is
					// shown.
					listView.setAdapter(adapter);
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			}

		} else {
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
		
		}catch(Exception ex)
		{
			AppLogger.logException(ex);
		}
	}

	/**
	 * Example: with the header at position 0, tapping position 3 selects adapter item 2. The item
	 * is stored in the shared forum session before the listener is told its id.
	 */
	public final void openConversation(int position) {
		// Position 0 is the header; positions after the last item belong to the loading footer
		if (adapter == null || position < 1 || position > adapter.getCount())
			return;
		ConversationItem item = adapter.getItem(position-1);
		appContext.forumSession.currentConversation=item;
        listener.onConversationSelected(moduleId,item.id);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case(8):
		{
			// Result code 1 triggers the same reset-and-reload as the refresh menu item.
			if(resultCode==1)
			{
				//刷新
				if(adapter!=null)
				{
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				
				page = -1;
				hasMore = true;
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
			break;
		}
		}
	}
	
	
	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Any error, such as a view that is already gone, is logged rather than thrown.
	 */
	public final void showProgressBar() {
		try {
			((ProgressBar) getView().findViewById(R.id.progress))
					.setVisibility(View.VISIBLE);

		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}
	
	/**
	 * Binds conversation rows using a row layout chosen by theme; the resource argument goes to
	 * ArrayAdapter, while layoutResId is what getView inflates.
	 */
	public class ConversationAdapter extends ArrayAdapter<ConversationItem> {

		public ApplicationContext appContext;
		public List<ConversationItem> items;
		public int layoutResId;
		public LayoutInflater inflater;

		public ConversationAdapter(Context context, int resource,
				List<ConversationItem> items, int layoutResId) {	
			super(context, resource, items);
			this.appContext = (ApplicationContext) context
					.getApplicationContext();
			this.items = items;
			this.layoutResId = layoutResId;
			this.inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConversationViewHolder holder;
			View view = convertView;
			String author = null;
			try {
				if (view == null) {

					// Rows inflate layoutResId, the themed card layout, rather than the resource
					// passed to super.
					view = inflater.inflate(layoutResId, null, false);

					holder = new ConversationViewHolder();
					holder.authorView = (TextView) view
							.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) view
							.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) view
							.findViewById(R.id.conversationtitle);
					holder.contentView=(TextView) view
							.findViewById(R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView) view
							.findViewById(R.id.usericon);
					view.setTag(holder);
				} else {
					holder = (ConversationViewHolder) view.getTag();
				}
				
				ConversationItem item = items.get(position);

				if (item.userInfo != null) {
					String iconUrl=null;
					// userInfo maps userKey to a per-user map. Its username is stored as bytes and
					// decoded with the platform default charset, and icon_url is read as a string.
					if (item.userInfo.containsKey(item.userKey)) {
						HashMap<String, Object> userInfo = (HashMap<String, Object>) item.userInfo.get(item.userKey);
						if(userInfo.containsKey("icon_url"))
						{
							iconUrl=(String)userInfo.get("icon_url");
						}
						if(userInfo.containsKey("username"))
						{
							author=(new String((byte[])userInfo.get("username")));
						}
					}
					// Fresco loads the avatar when a URL exists and reuses the old controller;
					// otherwise a default avatar matching the theme is shown.
					if(iconUrl!=null && iconUrl.length()>0)
					{
						Uri uri = Uri.parse(iconUrl);
						DraweeController controller = Fresco.newDraweeControllerBuilder()
						.setUri(uri).setAutoPlayAnimations(true)
						.setOldController(holder.avatarView.getController()).build();
						holder.avatarView.setController(controller);
				
					}
					else if(appContext.themeManager.isDarkTheme())
					{
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					}
					else
					{
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}
				
				// Falls back to the raw userKey when no username was found.
				if (author == null)
					author = item.userKey;
				holder.authorView.setText(author);
				
				if (item.date != null) {
					holder.timeView.setVisibility(View.VISIBLE);	
					Date now = new Date();
					
					// Dates from today show only the time, and older dates show the date; both use
					// the device's default time zone.
					if(TimeFormat.isSameDay(item.date, now))
					{
						String formattedDate = TimeFormat.formatTime(appContext,
								item.date, TimeZone.getDefault());
						holder.timeView.setText(formattedDate);	
					}
					else
					{
						String formattedDate = TimeFormat.formatDate(appContext,
								item.date, TimeZone.getDefault());
						holder.timeView.setText(formattedDate);
					}
					
				}else{				
					// Kept visible with empty text, so a recycled row does not keep an old time.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");	
				}
				
				if(appContext.themeManager.isDarkTheme())
				{
					holder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
				}
				else
				{
					holder.titleView.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
				}
				// An empty title hides the title view, so the card collapses that line.
				if(item.title!=null && item.title.length()>0)
				{
					
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(item.title);
				}
				else
				{
					holder.titleView.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				AppLogger.logException(e);
			}
			return view;
		}
	}
	
	public class ConversationLoadTask extends
			BackgroundTask<Void, Void, LoadResult<ConversationPage>> {

		public ConversationLoadTask() {
			super();
		}

		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public LoadResult<ConversationPage> doInBackground(Void... params) {
			// Stays null if the repository throws, and onPostExecute treats null as failure.
			LoadResult<ConversationPage> result = null;
			
			try {			
				// Reads the shared page field from the background thread; for example, page -1
				// requests page 0 and page 2 requests page 3.
				int nextPage = page + 1;		
				result = appContext.forumRepository.getConversations(moduleId, nextPage,pageSize);
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
			return result;
		}

		@Override
		public void onPostExecute(LoadResult<ConversationPage> result) {
			// Stops if the fragment was detached while loading, since getString and the views need
			// a live host.
			if(!isAdded())
				return;
			if (result != null
					&& result.success
					&& result.data!=null
					&& result.data.items != null && result.data.items.size() >= 0) {

				// page advances only on success, so a failed request is retried with the same page
				// next time.
				page++;

				// The first successful page creates the adapter around its item list, and later
				// pages are appended.
				if (adapter == null) {
					if(appContext.themeManager.isDarkTheme())
					{
						adapter = new ConversationAdapter(appContext,
							   R.layout.forum_conversation_box, result.data.items,R.layout.forum_conversation_box_card_dark);
					}
					else
					{
						adapter = new ConversationAdapter(appContext,
							   R.layout.forum_conversation_box, result.data.items,R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.items);
					if (listView.getAdapter() == null)
						listView.setAdapter(adapter);
				}
				
				// Example: with pageSize 20, a reply of 7 items ends paging and removes the
				// footer. Exactly 20 items keeps the footer, so one more request may return 0
				// items.
				if (result.data.items.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				if (adapter != null && adapter.getCount() != 0) {

					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}

				// If this was the initial load go ahead and scroll to top of
				// list
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}
				
				loading = false;
				fadeOutProgress();
			} else {
				// Failure leaves page unchanged and rows already loaded on screen. The server message
				// is shown if present, otherwise the standard error.
				String error = null;
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				if (result != null && result.message != null
						&& result.message.length() > 0) {
					error = result.message;
				}

				if (error == null)
					error = getString(R.string.standard_error_message);

				Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			}
			// Runs on both outcomes, so the progress bar also fades after a failure.
			fadeOutProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}
	}
	
	

	/**
	 * Hides the progress bar once its fade-out ends, so it no longer takes space after the
	 * animation.
	 */
	public class FadeOutListener implements Animation.AnimationListener {

		public ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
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
	 * Does nothing when the view is already gone, such as when a task finishes after the view was
	 * destroyed.
	 */
	public final void fadeOutProgress() {
		try {
			if (getView() != null) {
				ProgressBar progressBar = (ProgressBar) getView().findViewById(
						R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(),
						R.anim.fade_out_fast);
				anim.setAnimationListener(new FadeOutListener(progressBar));
				progressBar.startAnimation(anim);
			}
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.setMenuVisibility(true);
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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
