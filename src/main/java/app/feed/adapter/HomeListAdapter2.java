/*
 * Renders a home screen list in a RecyclerView with four kinds of rows: header, group title,
 * search box and regular item card. getItemViewType maps each item's type string to a view-type
 * code, onCreateViewHolder inflates the layout and holder for that code, and onBindViewHolder
 * fills the holder by checking the type string again. Regular items get a themed title, a badge on
 * the thumbnail wrapper, a selected or normal background, and a Fresco thumbnail taken from the
 * first of their image URLs that loads. The item list is held by reference and is changed in place
 * by replaceItems.
 */
package app.feed.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import chuangyuan.ycj.videolibrary.R;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.core.util.AppLogger;
import app.feed.HomeData;
import app.feed.HomeData.HomeItem;
import app.core.util.DensityUtils;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	public ApplicationContext context;
	/**
	 * Backing list, shared with whoever passed it in; replaceItems clears and refills this same
	 * object instead of swapping in a new one.
	 */
	public List<HomeData.HomeItem> items;
	public int itemLayoutId;
	/**
	 * Decode size for every thumbnail request: a square of 150 dp converted to pixels, so Fresco
	 * downsamples large images to about the thumbnail size instead of decoding them at full
	 * resolution.
	 */
	public ResizeOptions resizeOptions;
	public int textSize;
	public HomeListAdapter2(ApplicationContext context, HomeData data, List<HomeData.HomeItem> items, int itemLayoutId) {
		this.context = context;
		this.items = items;
		this.itemLayoutId = itemLayoutId;
		
		int resizeWidthHeight = DensityUtils.dpToPx(context, 150);
		this.resizeOptions = new ResizeOptions(resizeWidthHeight, resizeWidthHeight);
		// Title size in dp, applied at bind time; on tablets it becomes (int)(13 * 1.2f) =
		// (int)15.6 = 15, since the cast truncates.
		this.textSize = 13;
		if (context.getResources().getBoolean(R.bool.is_tablet)) {
			this.textSize = (int)(this.textSize * 1.2f);
		}
	}

	/**
	 * Position must be in 0..getItemCount()-1, otherwise List.get throws.
	 */
	public HomeData.HomeItem getItem(int position) {
		return items.get(position);
	}
	
	/**
	 * Get all items
	 */
	public List<HomeData.HomeItem> getItems() {
		return this.items;
	}
	
	/**
	 * Finds the item with equals() and asks RecyclerView to rebind that row; the item is passed as
	 * payload, but only the two-argument onBindViewHolder is overridden, so the whole row is
	 * rebound. An item not in the list gives index -1 and nothing happens.
	 */
	public void updateItem(HomeData.HomeItem item) {
		if (items == null || item == null) {
			return;
		}
		
		int location = items.indexOf(item);
		if (location >= 0) {
			notifyItemChanged(location, item);
		}
	}
	
	@Override
	public int getItemCount() {
		// A null list counts as empty, so the RecyclerView shows no rows instead of failing.
		if (items != null) {
			return items.size();
		}
		
		return 0;
	}

	/**
	 * Codes returned here must match the branches in onCreateViewHolder: "_HEADER" gives 0,
	 * "_GROUP" gives 2, "_SEARCH" gives 3, and any other type, null included, gives 1 for a
	 * regular item; for example, type "_NEWS" maps to 1 and is inflated from itemLayoutId.
	 */
	@Override
	public int getItemViewType(int position) {
		HomeItem item = items.get(position);
		if (item.type != null && item.type.equals("_HEADER")) {
			return 0;
		} else if (item.type != null && item.type.equals("_GROUP")) {
			return 2;
		} else if (item.type != null && item.type.equals("_SEARCH")) {
			return 3;
		} else {
			return 1;
		}
	}
	
	/**
	 * DiffUtil compares the two lists on the calling thread, the resulting insert, remove, move
	 * and change events are sent to this adapter, and then the existing list object is refilled so
	 * holders of that list see the new contents.
	 */
	public void replaceItems(List<HomeData.HomeItem> newItems) {
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new HomeItemDiffCallback(newItems, this.items));
        diffResult.dispatchUpdatesTo(this);
        // newItems must be a different object from items, because clear() runs first and would
        // empty it before addAll copies from it.
        this.items.clear();
        this.items.addAll(newItems);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		
		// Branches re-check the type strings instead of using the holder's view type, so these
		// checks must stay in step with getItemViewType or the holder casts below throw
		// ClassCastException.
		final HomeItem item = items.get(position);
		if (item.type != null && item.type.equals("_HEADER")) {
			// headers need no binding
		} else if (item.type != null && item.type.equals("_GROUP")) {
			((GroupHolder) holder).titleView.setText(item.title);
		} else if (item.type != null && item.type.equals("_SEARCH")) {
			final SearchHolder searchHolder = (SearchHolder) holder;
			// In right-to-left layouts the clear icon sits at the left edge, otherwise at the
			// right.
			if (this.context.isRtl()) {
				searchHolder.searchEditText.setClearIconLocation(ClearableEditText.Location.LEFT);
		    } else {
		    	searchHolder.searchEditText.setClearIconLocation(ClearableEditText.Location.RIGHT);
		    }
			// Listeners are set again on each bind, replacing whatever a recycled holder carried.
			searchHolder.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's search key only hides the soft keyboard and consumes the
                    // event by returning true; any other action returns false so the field handles
                    // it normally.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    	InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                		imm.hideSoftInputFromWindow(searchHolder.searchEditText.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
			searchHolder.searchEditText.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    
                }
            });
			
		} else {
			ItemHolder itemHolder = (ItemHolder) holder;
			itemHolder.titleView.setText(item.title);	
			// Color, size and tablet bold are set on every bind because a recycled holder keeps
			// the look of the row it showed before.
			if (this.context.themeManager.isDarkTheme()) {
				itemHolder.titleView.setTextColor(this.context.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_title));
			} else {
				itemHolder.titleView.setTextColor(this.context.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_title));
			}		
			itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSize);
			if (context.getResources().getBoolean(R.bool.is_tablet)) {
				itemHolder.titleView.setTypeface(null, Typeface.BOLD);
			}
			// With no subtitle the badge is hidden without animation; otherwise the subtitle
			// becomes the badge text.
			if (item.subtitle == null) {
				itemHolder.badge.hide(false);	
			} else {
				itemHolder.badge.setBadgeText(item.subtitle);
			}
			
			// Selection overrides the subtitle: a selected item shows a check mark and the
			// selected background, for example subtitle "3" is replaced by the check mark; an
			// unselected item without subtitle gets empty badge text and the normal background.
			if (item.selected) {
				itemHolder.badge.setBadgeText("√");
				itemHolder.itemRoot.setBackgroundColor(context.getResources().getColor(com.magic.soccer.predictions.R.color.home_item_background_selected));
			} else {
				if (item.subtitle == null) {
					itemHolder.badge.setBadgeText("");
				}
				itemHolder.itemRoot.setBackgroundColor(context.getResources().getColor(com.magic.soccer.predictions.R.color.home_item_background));
			}

			// One request per image URL, in list order, each resized to resizeOptions with local
			// thumbnail previews off; a URL that throws while parsing or building is logged and
			// skipped, so the others still get requests.
			List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();
			if (item.images != null && item.images.size() > 0) {
				for (String image : item.images) {
					try {
						ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(image));
						builder.setLocalThumbnailPreviewsEnabled(false);
						builder.setResizeOptions(resizeOptions);
						ImageRequest request = builder.build();
						imageRequests.add(request);
					} catch (Exception ex) {
						AppLogger.logException(ex);
					}
				}
			}

			ImageRequest[] requests = imageRequests.toArray(new ImageRequest [imageRequests.size()]);
			// Fresco tries the requests in order and shows the first that loads, with false
			// meaning no cache-only pass first; with no usable URL the thumbnail is hidden
			// instead.
			if (requests.length > 0) {
				PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
				controllerBuilder.setFirstAvailableImageRequests(requests, false);
				controllerBuilder.setAutoPlayAnimations(false);
				// Handing over the old controller lets Fresco reuse it for the recycled view.
				controllerBuilder.setOldController(itemHolder.thumbView.getController());
				AbstractDraweeController controller = controllerBuilder.build();

				itemHolder.thumbView.setController(controller);	
				itemHolder.thumbView.setVisibility(View.VISIBLE);
			} else {
				itemHolder.thumbView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;
				
		// View-type codes are those produced by getItemViewType; 1 and any unknown code fall to
		// the item layout.
		if (viewType == 0) {
			view = LayoutInflater
					.from(parent.getContext())
					.inflate(com.magic.soccer.predictions.R.layout.home_list_header_footer, parent, false);
			return new HeaderHolder(view);
		} else if (viewType == 2) {
			view = LayoutInflater
					.from(parent.getContext())
					.inflate(com.magic.soccer.predictions.R.layout.explore_home_list_group, parent, false);
			
			// The group's tag strip gets the theme's primary color once, when the holder is
			// created, not on each bind.
			View tagView = view.findViewById(com.magic.soccer.predictions.R.id.group_title_tag);
			tagView.setBackgroundColor(context.themeManager.getPrimaryColor());
			return new GroupHolder(view);
		} else if (viewType == 3) {
			view = LayoutInflater
					.from(parent.getContext())
					.inflate(com.magic.soccer.predictions.R.layout.explore_home_list_search, parent, false);
			return new SearchHolder(view);
		} else {
			view = LayoutInflater
					.from(parent.getContext())
					.inflate(itemLayoutId, parent, false);

			// Theme badge colors set here replace the resource colors the ItemHolder constructor
			// applied, because they are set after it.
			ItemHolder itemHolder = new ItemHolder(view);
			itemHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
			itemHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
			return itemHolder;
		}
	}
	
	public static class HeaderHolder extends RecyclerView.ViewHolder {
		
		public HeaderHolder(View view) {
			super(view);
		}
	}

	public static class SearchHolder extends RecyclerView.ViewHolder {

		/**
		 * Search field with a clear icon; its editor and clear listeners are attached in
		 * onBindViewHolder.
		 */
		public ClearableEditText searchEditText;

		public SearchHolder(View view) {
			super(view);

			searchEditText = view.findViewById(com.magic.soccer.predictions.R.id.search_edittext);
		}
	}

	public static class GroupHolder extends RecyclerView.ViewHolder {

		public TextView titleView;

		public GroupHolder(View view) {
			super(view);

			titleView = view.findViewById(com.magic.soccer.predictions.R.id.group_title);
		}
	}

	public static class ItemHolder extends RecyclerView.ViewHolder {

		/**
		 * Root layout whose background marks the selected state.
		 */
		public RelativeLayout itemRoot;
		public MaterialCardView cardView;
		public TextView titleView;
		public TextView subtitleView;
		public SimpleDraweeView thumbView;
		public LinearLayout thumbWrap;
		public Badge badge;
		
		public ItemHolder(View view) {
			super(view);
			
			cardView = view.findViewById(com.magic.soccer.predictions.R.id.card_view);
			itemRoot = view.findViewById(com.magic.soccer.predictions.R.id.home_item_root);
			titleView = view.findViewById(com.magic.soccer.predictions.R.id.home_item_title);
			subtitleView = view.findViewById(com.magic.soccer.predictions.R.id.home_item_subtitle);
			thumbView = view.findViewById(com.magic.soccer.predictions.R.id.home_item_thumb);
			thumbWrap = view.findViewById(com.magic.soccer.predictions.R.id.home_item_thumb_wrap);
			
			// The badge is drawn attached to the thumbnail wrapper, with no shadow and zero
			// offset; the true flags mark padding, text size and offsets as density-independent
			// units, not pixels.
			QBadgeView b = new QBadgeView(view.getContext());
			b.setBadgePadding(0, true);
			b.setBadgeTextSize(17, true);
			b.setBadgeTextColor(view.getContext().getResources().getColor(com.magic.soccer.predictions.R.color.explore_badge_text_color));
			b.setBadgeBackgroundColor(view.getContext().getResources().getColor(com.magic.soccer.predictions.R.color.explore_badge_bg_color));
			b.setShowShadow(false);
			b.setGravityOffset(0f, 0f, true);
			b.bindTarget(thumbWrap);
			
			badge = b;
			badge.setBadgeTextColor(view.getContext().getResources().getColor(com.magic.soccer.predictions.R.color.explore_badge_text_color));
			badge.setBadgeBackgroundColor(view.getContext().getResources().getColor(com.magic.soccer.predictions.R.color.explore_badge_bg_color));
		}
	}

}
