/*
 * Shows a list in a RecyclerView where each item is either a header row or a card with a themed
 * title, a badge on the thumbnail and a Fresco-loaded thumbnail. getItemViewType reads the item's
 * header flag, onCreateViewHolder inflates one of two header layouts chosen by hasTabBar or the
 * card layout, and onBindViewHolder fills card rows only. Thumbnail rounding, a circle or rounded
 * corners, is fixed per holder at creation from the app's settings and theme. The item list is
 * held by reference and changed in place by removeItem and replaceItems.
 */
package app.feed.adapter;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import chuangyuan.ycj.videolibrary.R;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.core.util.AppLogger;
import app.feed.ListData.ListItem;
import app.core.util.DensityUtils;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	public ApplicationContext context;
	public List<ListItem> items;
	public int itemLayoutId;
	/**
	 * Chooses between the two header layouts in onCreateViewHolder.
	 */
	public boolean hasTabBar;
	public ResizeOptions resizeOptions;
	public int textSize;
	
	public ItemListAdapter(ApplicationContext context, List<ListItem> items, int itemLayoutId, boolean hasTabBar) {
		this.context = context;
		this.items = items;
		this.itemLayoutId = itemLayoutId;
		this.hasTabBar = hasTabBar;
		
		// Thumbnails are decoded at about a 144 dp square, converted to pixels.
		int resizeWidthHeight = DensityUtils.dpToPx(context, 144);
		this.resizeOptions = new ResizeOptions(resizeWidthHeight, resizeWidthHeight);
		// 13 dp, or 15 on tablets once the float product 15.6 is truncated.
		this.textSize = 13;
		if (context.getResources().getBoolean(R.bool.is_tablet)) {
			this.textSize = (int)(this.textSize * 1.2f);
		}
	}

	public ListItem getItem(int position) {
		return items.get(position);
	}
	
	/**
	 * Removes the first element equal to item, reports the removal, then asks RecyclerView to
	 * rebind rows from that position on so their contents match their new positions; an unknown or
	 * null item changes nothing.
	 */
	public void removeItem(ListItem item) {
		if (items == null || item == null) {
			return;
		}
		
		int location = items.indexOf(item);
		if (location >= 0) {
			items.remove(location);
			notifyItemRemoved(location);
			notifyItemRangeChanged(location, items.size());
		}
	}
	
	/**
	 * Diffs with DiffUtil, dispatches the changes, then refills the existing list; newItems must
	 * not be that same object, since clear() runs before addAll.
	 */
	public void replaceItems(List<ListItem> newItems) {
		DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(newItems, this.items));
        diffResult.dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(newItems);
	}
	
	@Override
	public int getItemCount() {
		if (items != null) {
			return items.size();
		}
		
		return 0;
	}
	
	/**
	 * An item without id gets -1 at the first position and -2 at the last, keeping those two rows
	 * distinct; other rows return their id unboxed. With three items whose first and last ids are
	 * null, positions 0, 1, 2 return -1, the middle id, -2; a single null-id item returns -1
	 * because the first check runs first.
	 */
	@Override
	public long getItemId(int position) {
		if (position == 0 && items.get(position).id == null) {
			return -1;
		}
		
		if (position == items.size()-1 && items.get(position).id == null) {
			return -2;
		}
		
		return items.get(position).id;
	}

	@Override
	public int getItemViewType(int position) {
		ListItem item = items.get(position);
		
		// Only the header flag decides the type: true gives 0, false gives 1.
		if (item.header) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		
		final ListItem item = items.get(position);
		if (item.header) {
			// headers need no binding
		} else {
			ItemHolder itemHolder = (ItemHolder) holder;
			
			itemHolder.titleView.setText(item.title);
			
			// Theme color, dp size and tablet bold are applied on every bind because holders are
			// recycled.
			if (context.themeManager.isDarkTheme()) {
				itemHolder.titleView.setTextColor(context.getResources().getColor(com.magic.soccer.predictions.R.color.theme_dark_title));
			} else {
				itemHolder.titleView.setTextColor(context.getResources().getColor(com.magic.soccer.predictions.R.color.theme_light_title));
			}		
			
			itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSize);
			if (context.getResources().getBoolean(R.bool.is_tablet)) {
				itemHolder.titleView.setTypeface(null, Typeface.BOLD);
			}
			// With no subtitle the badge is hidden without animation; otherwise the subtitle is
			// its text.
			if (item.subtitle == null) {
				itemHolder.badge.hide(false);	
			} else {
				itemHolder.badge.setBadgeText(item.subtitle);
			}   
			
			// Each image URL becomes one request at resizeOptions size with local previews off; a
			// URL that throws is logged and skipped.
			List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();
			if (!item.header && item.images != null && item.images.size() > 0) {
				for (String image : item.images) {
					try {
						Uri imageUri = Uri.parse(image);
						ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(imageUri);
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
			// Fresco shows the first request that loads, trying them in order; with none, the
			// thumbnail is hidden. The old controller is passed so it can be reused for the
			// recycled view.
			if (requests.length > 0) {
				PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
				controllerBuilder.setFirstAvailableImageRequests(requests, false);
				controllerBuilder.setAutoPlayAnimations(false);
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
		
		ItemHolder itemHolder;
		
		if (viewType == 0) {
			// Both header layouts use the same holder; only the inflated layout differs.
			if (hasTabBar) {
				view = LayoutInflater
				.from(parent.getContext())
				.inflate(com.magic.soccer.predictions.R.layout.home_list_header_footer, parent, false);
				return new HeaderHolder(view);
			} else {
				view = LayoutInflater
				.from(parent.getContext())
				.inflate(com.magic.soccer.predictions.R.layout.home_list_header_footer_notabbar, parent, false);
				return new HeaderHolder(view);
			}
		} else {
			view = LayoutInflater
					.from(parent.getContext())
					.inflate(itemLayoutId, parent, false);
			itemHolder = new ItemHolder(view);
			itemHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
			itemHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
			
			// Rounding starts from zero radius; thumbnail style 1 turns it into a circle and any
			// other style gives 10 dp corners converted to pixels.
			RoundingParams roundingParams = RoundingParams.fromCornersRadius(0f);
			if (context.settings.getThumbnailStyle() == 1) {
				roundingParams.setRoundAsCircle(true);
			} else {
				roundingParams.setCornersRadius(Float.valueOf(DensityUtils.dpToPx(context, 10)));
			}
			// The overlay color fills the area outside the rounded shape, so it is taken from the
			// dark main background or the light card background to blend with the row.
			if (context.themeManager.isDarkTheme()) {
				roundingParams.setOverlayColor(context.getResources().getColor(com.magic.soccer.predictions.R.color.main_background_dark));
			} else {
				roundingParams.setOverlayColor(context.getResources().getColor(com.magic.soccer.predictions.R.color.card_background_light));
			}
			// Set once per holder, so a later change of thumbnail style or theme reaches only
			// holders created afterwards.
			itemHolder.thumbView.getHierarchy().setRoundingParams(roundingParams);
			
			return itemHolder;
		}
	}
	
	public static class HeaderHolder extends RecyclerView.ViewHolder {
		
		public HeaderHolder(View view) {
			super(view);
		}
	}

	public static class ItemHolder extends RecyclerView.ViewHolder {
		
		public MaterialCardView cardView;
		public TextView titleView;
		public TextView subtitleView;
		public SimpleDraweeView thumbView;
		public LinearLayout thumbWrap;
		public Badge badge;
		
		public ItemHolder(View view) {
			super(view);
			
			cardView = view.findViewById(com.magic.soccer.predictions.R.id.card_view);
			titleView = view.findViewById(com.magic.soccer.predictions.R.id.home_item_title);
			subtitleView = view.findViewById(com.magic.soccer.predictions.R.id.home_item_subtitle);
			thumbView = view.findViewById(com.magic.soccer.predictions.R.id.home_item_thumb);
			thumbWrap = view.findViewById(com.magic.soccer.predictions.R.id.home_item_thumb_wrap);
			
			// Badge is attached to the thumbnail wrapper with no shadow and zero offset; its
			// colors are set in onCreateViewHolder.
			QBadgeView b = new QBadgeView(view.getContext());
			b.setShowShadow(false);
			b.setGravityOffset(0f, 0f, true);
			b.bindTarget(thumbWrap);
			badge = b;			
		}
	}

}
