/*
 * Drives a home list with four kinds of rows chosen by each item's type string: a header, group
 * titles, a search box and ordinary items. Ordinary items are the default for any other or null
 * type. getItemViewType maps the types to view types 0, 2, 3 and 1, onCreateViewHolder inflates
 * the matching layout and holder, and onBindViewHolder fills that holder using the same type
 * tests. The search row passes keywords to the shared HomeData, while replaceItems and refreshItem
 * update the list and notify RecyclerView. Theme, tab-bar choice, thumbnail size and title size
 * are all set in the constructor.
 */
package app.feed.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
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

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.magic.soccer.predictions.R;

import app.feed.HomeData;
import app.feed.HomeData.HomeItem;
import app.core.util.AppLogger;
import app.core.util.DensityUtils;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ApplicationContext context;
    /**
     * Receives search keywords from the search row; clearing the box sends null.
     */
    public HomeData data;
    /**
     * Held by reference and changed in place by replaceItems. getItem, getItemViewType and
     * onBindViewHolder read it without a null check.
     */
    public List<HomeData.HomeItem> items;
    public int layoutResId;
    /**
     * Set in the constructor and read on each bind to pick text colors.
     */
    public boolean isDarkTheme;
    /**
     * Only decides which header layout is inflated.
     */
    public boolean showTabBar;
    /**
     * Thumbnail decode size, a square of 150 dp converted to pixels, so Fresco can downsample
     * larger images to about that size.
     */
    public ResizeOptions resizeOptions;
    /**
     * Title size in dp: 13, or 15 on tablets.
     */
    public int textSize;

    public HomeListAdapter(ApplicationContext context, HomeData data, List<HomeData.HomeItem> items, int layoutResId, boolean showTabBar, boolean isDarkTheme) {
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
        this.isDarkTheme = isDarkTheme;
        this.data = data;
        this.showTabBar = showTabBar;

        int size = DensityUtils.dpToPx(context, 150f);
        resizeOptions = new ResizeOptions(size, size);
        textSize = 13;

        // On tablets 13 * 1.2 = 15.6, which the int cast truncates to 15.
        if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
            textSize = (int) (textSize * 1.2f);
        }
    }

    public HomeItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Finds the row by equals and passes the item as a payload. Only the two-argument
     * onBindViewHolder is overridden, so RecyclerView's default turns this into a full rebind of
     * that row. Null or unknown items do nothing.
     */
    public void refreshItem(HomeItem item) {
        if(items != null && item != null) {
            int pos = items.indexOf(item);
            if(pos>=0) {
                notifyItemChanged(pos, item);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * Type strings are compared exactly, and any other or null type gives 1, the ordinary item
     * row. These numbers must match the branches in onCreateViewHolder.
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
        }
        return 1;
    }

    /**
     * The diff is dispatched while the adapter still holds the old list. The list is then changed
     * in place, so the adapter and whoever passed the list in keep sharing the same object.
     */
    public void replaceItems(final List<HomeData.HomeItem> newItems) {
        DiffUtil.calculateDiff(new HomeItemDiffCallback(newItems, this.items)).dispatchUpdatesTo(this);

        this.items.clear();
        this.items.addAll(newItems);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
        // Uses the same type tests as getItemViewType, so each cast here matches the holder that
        // onCreateViewHolder built for this position.
        HomeItem item = items.get(position);

        if (item.type != null && item.type.equals("_HEADER")) {
            // Header rows have nothing to bind
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder holder = (GroupViewHolder) _holder;
            holder.titleView.setText(item.title);
            if (isDarkTheme) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder holder = (SearchViewHolder) _holder;
            // The clear icon sits where the text ends: on the left in right-to-left layouts, on
            // the right otherwise.
            if (context.isRtl()) {
                holder.searchView.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                holder.searchView.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }
            // These listeners are set again on every bind, replacing the ones from the row's
            // earlier bind.
            holder.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action runs a search: it sends the trimmed text,
                    // hides the soft keyboard and returns true to consume the action. Other
                    // actions return false so their default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String keyword = v.getText().toString().trim();
                        data.search(keyword);

                        InputMethodManager imm = (InputMethodManager) context
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(holder.searchView.getWindowToken(), 0);

                        return true;
                    }
                    return false;
                }
            });
            holder.searchView.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    // Clearing sends null, not an empty string, to HomeData.
                    data.search(null);
                }
            });
            if (isDarkTheme) {
                holder.searchView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.searchView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }

        } else {
            ItemViewHolder holder = (ItemViewHolder) _holder;
            holder.titleView.setText(item.title);
            if (isDarkTheme) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                holder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                holder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            }
            // textSize is applied in dp units, giving 13 or 15 as chosen in the constructor.
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            // Tablet titles are also drawn bold.
            if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
                holder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // A null or empty subtitle is set to GONE, so it takes no space in the row.
            if (TextUtils.isEmpty(item.subtitle)) {
                holder.subtitleView.setVisibility(View.GONE);
            } else {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(item.subtitle);
            }

            // A null badge text hides the badge; the false argument skips the hide animation.
            if (item.badgeText == null) {
                holder.badge.hide(false);
            } else {
                holder.badge.setBadgeText(item.badgeText);
            }
            // A selected row shows "√" in place of its badge text. Other rows keep the badge set
            // above.
            if (item.selected) {
                holder.badge.setBadgeText("\u221a");
                holder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                if (item.badgeText == null) {
                    holder.badge.hide(false);
                }
                holder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // Builds one request per image URL, in list order, each resized to resizeOptions.
            List<ImageRequest> sources = new ArrayList<ImageRequest>();

            if (item.images != null && item.images.size() > 0) {
                for (String image : item.images) {
                    // A URL that fails to parse or build is logged and skipped, so the other
                    // images can still be used.
                    try {
                        ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(image));
                        requestBuilder.setLocalThumbnailPreviewsEnabled(false);

                        requestBuilder.setResizeOptions(resizeOptions);
                        ImageRequest source = requestBuilder.build();
                        sources.add(source);
                    } catch (Exception ex) {
                        AppLogger.logException(ex);
                    }
                }
            }

            ImageRequest[] imageSources = sources.toArray(new ImageRequest[sources.size()]);
            // With no usable image, the thumbnail is hidden.
            if (imageSources.length > 0) {
                AbstractDraweeControllerBuilder ctrlBuilder = Fresco.newDraweeControllerBuilder();

                // Fresco shows the first request in the array that can be loaded, so the order of
                // item.images is the order of preference. With false, the requests are not first
                // tried against the caches alone.
                ctrlBuilder.setFirstAvailableImageRequests(imageSources, false);
                ctrlBuilder.setAutoPlayAnimations(false);
                // Reusing the old controller lets a recycled row's drawee switch images in place.
                ctrlBuilder.setOldController(holder.thumbView.getController());
                AbstractDraweeController ctrl = ctrlBuilder.build();
                holder.thumbView.setController(ctrl);
                holder.thumbView.setVisibility(View.VISIBLE);
            } else {
                holder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater;
        // View-type numbers follow getItemViewType: 0 header, 2 group, 3 search, and anything else
        // the ordinary item.
        if (viewType == 0) {
            View view;
            int headerLayoutResId;
            if (showTabBar) {
                headerLayoutResId = R.layout.home_list_header_footer;
            } else {
                headerLayoutResId = R.layout.home_list_header_footer_notabbar;
            }
            mInflater = LayoutInflater.from(parent.getContext());
            view = mInflater.inflate(headerLayoutResId, parent, false);
            HeaderViewHolder viewHolder = new HeaderViewHolder(view);
            return viewHolder;
        } else if (viewType == 2) {
            mInflater = LayoutInflater.from(parent.getContext());
            View view = mInflater.inflate(R.layout.explore_home_list_group, parent, false);
            (view.findViewById(R.id.group_title_tag)).setBackgroundColor(context.themeManager.getPrimaryColor());
            GroupViewHolder viewHolder = new GroupViewHolder(view);
            return viewHolder;
        } else if (viewType == 3) {
            mInflater = LayoutInflater.from(parent.getContext());
            View view = mInflater.inflate(R.layout.explore_home_list_search, parent, false);
            SearchViewHolder viewHolder = new SearchViewHolder(view);
            return viewHolder;
        } else {
            View view = null;
            mInflater = LayoutInflater.from(parent.getContext());
            // Ordinary items use the caller's layoutResId; ItemViewHolder looks up the home_item
            // ids and card_view in it.
            view = mInflater.inflate(this.layoutResId, parent, false);

            ItemViewHolder viewHolder = new ItemViewHolder(view);
            // The holder constructor already set the badge's resource colors. Setting them again
            // here with theme colors makes the theme values the last ones given.
            viewHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            viewHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
            return viewHolder;
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {

        public ClearableEditText searchView;

        public SearchViewHolder(View view) {
            super(view);

            searchView = (ClearableEditText) view.findViewById(R.id.search_edittext);
        }
    }

    /**
     * Header rows bind nothing, so this holder only wraps the inflated view.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public GroupViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.group_title);
        }
    }

    /**
     * Besides looking up views, attaches a QBadgeView to the thumbnail wrapper, so the badge is
     * drawn on the thumbnail area. Binds then update it only through the Badge interface.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout itemRoot;
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public Badge badge;

        public ItemViewHolder(View view) {
            super(view);
            itemRoot = (RelativeLayout) view.findViewById(R.id.home_item_root);
            cardView = (MaterialCardView) view.findViewById(R.id.card_view);
            titleView = (TextView) view.findViewById(R.id.home_item_title);
            subtitleView = (TextView) view.findViewById(R.id.home_item_subtitle);
            thumbView = (SimpleDraweeView) view.findViewById(R.id.home_item_thumb);
            thumbWrap = (LinearLayout) view.findViewById(R.id.home_item_thumb_wrap);

            QBadgeView badgeView = new QBadgeView(view.getContext());
            // The true flags give padding, text size and offset in dp; the shadow is turned off.
            badgeView.setBadgePadding(0.0F, true);
            badgeView.setBadgeTextSize(17.0F, true);
            badgeView.setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badgeView.setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color));
            badgeView.setShowShadow(false);
            badgeView.setGravityOffset(0.0F, 0.0F, true);
            badgeView.bindTarget(thumbWrap);
            badge = badgeView;
        }
    }
}
