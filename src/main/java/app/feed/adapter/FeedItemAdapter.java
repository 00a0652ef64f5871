/*
 * Binds feed items, a top spacer row and ad rows into a RecyclerView. The items list holds
 * FeedItem entries and may also hold null entries. getItemViewType maps each position to a number:
 * for an item it depends on the item's thumbnails and the layoutMode string, and for a null entry
 * it marks a spacer or an ad. onCreateViewHolder inflates one of two item layouts, a spacer or an
 * ad view for that number. onBindViewHolder fills the holder from the item, its Feed from
 * feedsById, image URLs from the ApplicationContext, shared playback and download state, and theme
 * colors. appendItems, removeItem, updateItem and setItems change the list and send the matching
 * RecyclerView notifications.
 */
package app.feed.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.card.MaterialCardView;
import com.magic.soccer.predictions.R;

import app.ads.AdHelper;
import app.common.types.ListStyle;
import app.common.types.ThumbnailSize;
import app.core.util.AppLogger;
import app.core.util.DensityUtils;
import app.core.util.TimeFormat;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FeedItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Adapter-owned list that every position refers to. A null entry stands for a row without an
     * article, which becomes the spacer at position 0 or an ad row anywhere else. getItems returns
     * this same list object, not a copy.
     */
    public List<FeedItem> items;
    /**
     * Feeds keyed by feed id. onBindViewHolder looks up each item's Feed here, and a missing entry
     * gives a null feed, which the bind code treats as "show the thumbnail and the date".
     */
    public final Hashtable<Long, Feed> feedsById;
    /**
     * Modules keyed by module id. The bound feed's module is looked up here and passed to
     * context.getImageUrls to find the feed's fallback images.
     */
    public final Hashtable<Long, Module> modulesById;
    /**
     * Extra height in pixels added to the spacer row. It is added after the dp height has been
     * converted, so it is not scaled by density.
     */
    public int topOffset;
    /**
     * When true, item rows show only a colored title and skip the subtitle, snippet, icons, date,
     * download and size settings. The thumbnail also stays visible for feeds that would otherwise
     * hide it.
     */
    public boolean titleOnly;
    public final int itemLayoutId;
    /**
     * Layout for rows whose item has all three thumbnails. A value of -1 turns grid rows off, so
     * every item uses itemLayoutId.
     */
    public final int gridLayoutId;
    public ApplicationContext context;
    /**
     * Square decode size for the main thumbnail and the two extra thumbnails. It is set once in
     * the constructor from the module layout and the screen size.
     */
    public ResizeOptions largeImageSize;
    /**
     * Square decode size for the small publisher icon next to the subtitle.
     */
    public ResizeOptions smallImageSize;
    public final boolean extraPadding;
    /**
     * Layout name used to choose the view type, the ad size and the text colors. It must not be
     * null while item rows are bound, because getItemViewType calls equals on it.
     */
    public String layoutMode;
    /**
     * Local pixel image shown when building a thumbnail request throws, so the view does not keep
     * a recycled row's picture.
     */
    public static final Uri placeholderUri = Uri.parse("assets://html/pixel.webp");
    /**
     * Adapter position whose ad row loads through the separate "position" ad loaders instead of
     * the regular ones.
     */
    public final int bannerPosition;

    public FeedItemAdapter(ApplicationContext context, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById,
                           Hashtable<Long, Module> modulesById, int mainLayoutId, int gridLayoutId, int topOffset, boolean titleOnly, boolean highlight,
                           String layoutMode, boolean extraPadding, int bannerPosition) {
        this.topOffset = topOffset;
        this.extraPadding = extraPadding;
        this.feedsById = feedsById;
        this.modulesById = modulesById;
        // Copies the caller's list into a new ArrayList so later appends, removals and clears here
        // do not change the caller's list object.
        this.items = new ArrayList<>();
        this.items.addAll(items);
        this.itemLayoutId = mainLayoutId;
        this.gridLayoutId = gridLayoutId;
        this.titleOnly = titleOnly;
        this.context = context;
        this.layoutMode = layoutMode;
        this.bannerPosition = bannerPosition;
        // Reloads settings now, because onBindViewHolder reads the list style from them on every
        // item bind.
        this.context.settings.reload();

        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills metrics with the size of the default display in pixels. This size is used only for
        // the magazine image size below.
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // The module's own layout, not the layoutMode argument, decides the big image size. A
        // module with no layout falls through to the 140 dp default.
        if (module != null && module.getLayout() != null && module.getLayout().equals("CARD_MAGAZINE")) {
            // Uses the shorter screen side so the square covers the full width in either
            // orientation. For example, a 1080 x 2340 screen gives ResizeOptions(1080, 1080).
            int size = height < width ? height : width;
            this.largeImageSize = new ResizeOptions(size, size);
        } else {
            int maxImage = DensityUtils.dpToPx(this.context, 140);
            this.largeImageSize = new ResizeOptions(maxImage, maxImage);
        }

        int maxImage = DensityUtils.dpToPx(this.context, 24);
        this.smallImageSize = new ResizeOptions(maxImage, maxImage);
    }


    /**
     * Adds rows to the end of the list and notifies only the inserted range, so existing rows are
     * not rebound. Example: with 10 rows, appending 5 sends notifyItemRangeInserted(10, 5). A null
     * or empty list is ignored.
     */
    public void appendItems(List<FeedItem> items) {

        if (this.items == null || items == null || items.size() <= 0)
            return;

        int lastSize = this.items.size();

        this.items.addAll(items);
        notifyItemRangeInserted(lastSize, items.size());
    }

    public List<FeedItem> getItems() {
        return items;
    }

    /**
     * Returns null both for positions outside the list and for null entries. getItemViewType
     * relies on this to tell spacer and ad rows from items.
     */
    public FeedItem getItem(int position) {
        if (items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Item rows get types 2, 5 to 16 and 30 when they have all three thumbnails and a grid layout
     * exists, and types 1, 17 to 28 and 31 otherwise. onCreateViewHolder inflates only two layouts
     * for these groups. Keeping separate numbers per layoutMode still keeps RecyclerView's
     * recycled holders apart per mode. Example: an item with three thumbnails in "CARD_FLAT" mode
     * gets 7, and one without them gets 19. An unknown mode gives 2 or 1.
     */
    @Override
    public int getItemViewType(int position) {
        FeedItem item = getItem(position);
        if (item != null) {
            // items with two extra thumbnails use the grid layout
            if (gridLayoutId != -1 && item.getThumbnail() != null && item.getThumbnail1() != null && item.getThumbnail2() != null) {
                if (layoutMode.equals("LIST")) {
                    return 5;
                } else if (layoutMode.equals("LIST_RICH")) {
                    return 30;
                } else if (layoutMode.equals("CARD_LIST")) {
                    return 6;
                } else if (layoutMode.equals("CARD_FLAT")) {
                    return 7;
                } else if (layoutMode.equals("CARD_MAGAZINE")) {
                    return 8;
                } else if (layoutMode.equals("CARD_MAGAZINE_FLAT")) {
                    return 9;
                } else if (layoutMode.equals("CARD_MAGAZINE_X2")) {
                    return 10;
                } else if (layoutMode.equals("CARD_MAGAZINE_FLAT_X2")) {
                    return 11;
                } else if (layoutMode.equals("CARD_MAGAZINE_X3")) {
                    return 12;
                } else if (layoutMode.equals("CARD_MAGAZINE_FLAT_X3")) {
                    return 13;
                } else if (layoutMode.equals("TILE")) {
                    return 14;
                } else if (layoutMode.equals("GRID")) {
                    return 15;
                } else if (layoutMode.equals("GRID_COMPACT")) {
                    return 16;
                } else {
                    return 2;
                }
            } else {
                if (layoutMode.equals("LIST")) {
                    return 17;
                } else if (layoutMode.equals("LIST_RICH")) {
                    return 31;
                } else if (layoutMode.equals("CARD_LIST")) {
                    return 18;
                } else if (layoutMode.equals("CARD_FLAT")) {
                    return 19;
                } else if (layoutMode.equals("CARD_MAGAZINE")) {
                    return 20;
                } else if (layoutMode.equals("CARD_MAGAZINE_FLAT")) {
                    return 21;
                } else if (layoutMode.equals("CARD_MAGAZINE_X2")) {
                    return 22;
                } else if (layoutMode.equals("CARD_MAGAZINE_FLAT_X2")) {
                    return 23;
                } else if (layoutMode.equals("CARD_MAGAZINE_X3")) {
                    return 24;
                } else if (layoutMode.equals("CARD_MAGAZINE_FLAT_X3")) {
                    return 25;
                } else if (layoutMode.equals("TILE")) {
                    return 26;
                } else if (layoutMode.equals("GRID")) {
                    return 27;
                } else if (layoutMode.equals("GRID_COMPACT")) {
                    return 28;
                } else {
                    return 1;
                }
            }
        }

        // rows without an item: the action bar spacer at position 0, ads elsewhere
        if (position == 0) {
            // Display mode 2 picks the shorter 48 dp spacer (type -2). Any other mode picks the 56
            // dp spacer (type -1). Both heights come from onCreateViewHolder.
            if (context.displayMode == 2) {
                return -2;
            } else {
                return -1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Finds the row with List.indexOf, which uses FeedItem.equals. It removes the row, then asks
     * RecyclerView to rebind from that position on, so later rows pick up their shifted positions.
     * An item not in the list is ignored.
     */
    public void removeItem(FeedItem item) {
        if (items == null || item == null)
            return;

        int pos = items.indexOf(item);
        if (pos >= 0) {
            items.remove(pos);
            notifyItemRemoved(pos);
            notifyItemRangeChanged(pos, items.size());
        }
    }

    /**
     * Sends a change for the item's current row with the item as payload. onBindViewHolder with
     * payloads is not overridden here, so RecyclerView's default runs the full two-argument bind.
     * Only the first matching row is updated.
     */
    public void updateItem(FeedItem item) {
        if (items == null || item == null)
            return;

        int pos = items.indexOf(item);
        if (pos >= 0) {
            notifyItemChanged(pos, item);
        }
    }

    /**
     * Computes the diff against the current list before clearing it, because the callback needs
     * both the old and the new contents. newItems must not be this adapter's own list, which
     * getItems returns. Otherwise clear() would empty both lists before addAll copies anything.
     */
    public void setItems(List<FeedItem> newItems) {
        FeedItemDiffCallback diffCallback = new FeedItemDiffCallback(context, newItems, items);
        DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this);

        items.clear();
        items.addAll(newItems);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The holder's type, set when the holder was created, decides how to bind. Spacer rows (-1
        // and -2) need no data.
        switch (holder.getItemViewType()) {
            case -2:
            case -1: {
                break;
            }
            case 0: {
                final AdViewHolder vh = (AdViewHolder) holder;
                // Regular layouts get a large banner. Any layoutMode starting with "CARD_MAGAZINE"
                // gets a rectangle instead, and that same prefix also picks the magazine ad
                // loaders below.
                AdHelper.AdSize adSize = AdHelper.AdSize.LARGE_BANNER;

                // Banner
                if (this.layoutMode != null && this.layoutMode.startsWith("CARD_MAGAZINE")) {
                    adSize = AdHelper.AdSize.RECTANGLE;
                }
                // Only the row at bannerPosition uses the "position" loaders. Every other ad row
                // uses the general loaders. Example: "CARD_MAGAZINE_X2" at bannerPosition loads
                // through adMagazinePosition with a rectangle.
                if (position == bannerPosition) {
                    if (this.layoutMode != null && this.layoutMode.startsWith("CARD_MAGAZINE")) {
                        context.adMagazinePosition.loadAd(vh.adViewLayout, adSize);
                    } else {
                        context.adBannerPosition.loadAd(vh.adViewLayout, adSize);
                    }
                } else {
                    if (this.layoutMode != null && this.layoutMode.startsWith("CARD_MAGAZINE")) {
                        context.adMagazine.loadAd(vh.adViewLayout, adSize);
                    } else {
                        context.adBanner.loadAd(vh.adViewLayout, adSize);
                    }
                }
                break;
            }
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31: {
                // Any exception while binding an item row is logged and the rest of the bind is
                // skipped. The row then keeps whatever a recycled holder last showed for the views
                // not yet set.
                try {
                    ItemViewHolder vh = (ItemViewHolder) holder;
                    FeedItem item = items.get(position);
                    // The item must have a Feed attached. The Feed shown comes from the adapter's
                    // map by that feed's id, and it may be null when the map has no entry.
                    Feed feed = feedsById.get(item.getFeed().getFeedId());

                    try {

                        // Layouts that have a playing icon must also have a pause icon and an
                        // animated background, since both are used without null checks. The item's
                        // isPlaying and playState fields are overwritten from the app-wide
                        // playback state, so they follow whichever item is playing now.
                        if (vh.playingIcon != null) {
                            if (item.getFeedItemId() != null && item.getFeedItemId().equals(context.playingFeedItemId)) {
                                item.isPlaying = true;
                                item.playState = context.playState;
                            } else {
                                item.isPlaying = false;
                            }

                            if (item.isPlaying) {

                                // playState 1 shows the accent-tinted animated icon. Any other
                                // state on the playing item shows the pause icon. Stopping the
                                // animation when a row is not playing stops a recycled holder from
                                // animating on the wrong item.
                                if (context.playState == 1) {

                                    if (!vh.playingAnimation.isRunning())
                                        vh.playingAnimation.start();

                                    vh.playingIcon.setVisibility(View.VISIBLE);
                                    vh.playingIcon.setBackgroundTintList(ColorStateList.valueOf(context.themeManager.getAccentColor()));
                                    vh.pauseIcon.setVisibility(View.GONE);

                                } else {

                                    vh.playingIcon.setVisibility(View.GONE);
                                    vh.pauseIcon.setVisibility(View.VISIBLE);

                                }
                            } else {

                                if (vh.playingAnimation.isRunning())
                                    vh.playingAnimation.stop();

                                vh.playingIcon.setVisibility(View.GONE);
                                vh.pauseIcon.setVisibility(View.GONE);
                            }
                        }

                        // The thumbnail stays visible when the feed is unknown, the item has an
                        // enclosure or the item has a thumbnail hash. Otherwise it is hidden only
                        // when the row is not titleOnly and the feed does not use the module's
                        // default image. If this check throws, the thumbnail is hidden.
                        if (feed == null || item.getEnclosureLink() != null || item.getThumbnailMD5() != null || (feed.getFavIcon() != null && feed.getFavIcon().startsWith("http") && item.getEnclosureLink() != null)) {

                            vh.thumb.setVisibility(View.VISIBLE);
                        } else {
                            if (!this.titleOnly && !feed.getIsModuleImageDefault()) {
                                vh.thumb.setVisibility(View.GONE);
                            } else {
                                vh.thumb.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception ex) {
                        vh.thumb.setVisibility(View.GONE);
                        AppLogger.logError(ex);
                    }

                    List<String> imageUrls = null;


                    try {
                        // thumbnail image: the item's own thumbnail first, then the feed's images
                        if (vh.thumb != null && vh.thumb.getVisibility() == View.VISIBLE) {

                            // Builds the candidate images in priority order. The item's own http
                            // thumbnail comes first, then the feed's small image URLs. Each
                            // request is decoded down to largeImageSize.
                            ArrayList<ImageRequest> sources = new ArrayList<>();
                            if (item.getThumbnail() != null && item.getThumbnail().startsWith("http")) {
                                Uri imageUri = Uri.parse(item.getThumbnail());
                                ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri);
                                imageRequestBuilder.setLocalThumbnailPreviewsEnabled(false);
                                imageRequestBuilder.setProgressiveRenderingEnabled(false);
                                imageRequestBuilder.setResizeOptions(largeImageSize);
                                sources.add(imageRequestBuilder.build());
                            }
                            if (feed != null && vh.thumb != null && vh.thumb.getVisibility() == View.VISIBLE) {
                                // The URL list is kept in imageUrls so the subtitle icon below can
                                // reuse it instead of asking the context again.
                                imageUrls = context.getImageUrls(modulesById.get(feed.getModuleId()), feed, ThumbnailSize.Small);
                                if (imageUrls != null) {
                                    for (String imageUrl : imageUrls) {
                                        try {
                                            Uri imageUri = Uri.parse(imageUrl);
                                            ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri);
                                            imageRequestBuilder.setLocalThumbnailPreviewsEnabled(false);
                                            imageRequestBuilder.setResizeOptions(largeImageSize);
                                            sources.add(imageRequestBuilder.build());
                                        } catch (Exception ex) {
                                            AppLogger.logError(ex);
                                        }
                                    }
                                }
                            }
                            if (vh.thumb != null && sources.size() > 0) {

                                ImageRequest[] arr = new ImageRequest[sources.size()];
                                arr = sources.toArray(arr);

                                AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                                // Fresco tries the requests in order and shows the first one that
                                // loads. The false argument skips the cache-only pass over all
                                // requests before fetching. Passing the old controller lets Fresco
                                // reuse it rather than allocate a new one for a recycled view.
                                controllerBuilder.setFirstAvailableImageRequests(arr, false);
                                controllerBuilder.setAutoPlayAnimations(context.imageSettings.MetadataSetting.IsAutoPlayGif);
                                controllerBuilder.setOldController(vh.thumb.getController());

                                AbstractDraweeController controller = controllerBuilder.build();
                                vh.thumb.setController(controller);
                            }
                        }

                    } catch (Exception ex) {
                        vh.thumb.setImageURI(placeholderUri);
                        AppLogger.logError(ex);
                    }

                    // The two extra thumbnails are shown only when both are http URLs, so grid
                    // rows never show just one. Each view builds its own single-request controller
                    // and falls back to the placeholder on its own error.
                    if (item.getThumbnail1() != null && item.getThumbnail1().startsWith("http") && item.getThumbnail2() != null && item.getThumbnail2().startsWith("http")) {
                        if (vh.thumbFirst != null) {
                            try {
                                vh.thumbFirst.setVisibility(View.VISIBLE);
                                Uri imageUri = Uri.parse(item.getThumbnail1());
                                ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri);
                                imageRequestBuilder.setLocalThumbnailPreviewsEnabled(false);
                                imageRequestBuilder.setProgressiveRenderingEnabled(false);
                                imageRequestBuilder.setResizeOptions(largeImageSize);
                                ImageRequest src = imageRequestBuilder.build();
                                ImageRequest[] sources = {src};

                                AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                                controllerBuilder.setFirstAvailableImageRequests(sources);
                                controllerBuilder.setAutoPlayAnimations(context.imageSettings.MetadataSetting.IsAutoPlayGif);
                                controllerBuilder.setOldController(vh.thumbFirst.getController());
                                AbstractDraweeController controller = controllerBuilder.build();
                                vh.thumbFirst.setController(controller);
                            } catch (Exception ex) {
                                vh.thumbFirst.setImageURI(placeholderUri);
                                AppLogger.logError(ex);
                            }
                        }
                        if (vh.thumbSecond != null) {
                            try {
                                vh.thumbSecond.setVisibility(View.VISIBLE);
                                Uri imageUri = Uri.parse(item.getThumbnail2());
                                ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri);
                                imageRequestBuilder.setLocalThumbnailPreviewsEnabled(false);
                                imageRequestBuilder.setProgressiveRenderingEnabled(false);
                                imageRequestBuilder.setResizeOptions(largeImageSize);
                                ImageRequest src = imageRequestBuilder.build();
                                ImageRequest[] sources = {src};

                                AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                                controllerBuilder.setFirstAvailableImageRequests(sources);
                                controllerBuilder.setAutoPlayAnimations(context.imageSettings.MetadataSetting.IsAutoPlayGif);
                                controllerBuilder.setOldController(vh.thumbSecond.getController());
                                AbstractDraweeController controller = controllerBuilder.build();
                                vh.thumbSecond.setController(controller);
                            } catch (Exception ex) {
                                vh.thumbSecond.setImageURI(placeholderUri);
                                AppLogger.logError(ex);
                            }
                        }

                    } else {
                        // Both extra views are hidden together, and only when the layout has both
                        // of them.
                        if (vh.thumbFirst != null && vh.thumbSecond != null) {
                            vh.thumbFirst.setVisibility(View.GONE);
                            vh.thumbSecond.setVisibility(View.GONE);
                        }

                    }

                    if (this.titleOnly) {
                        // dark title
                        if (vh.title != null) {
                            vh.title.setText(item.getTitle());
                            vh.title.setVisibility(View.VISIBLE);
                            // In titleOnly mode the read state sets the title color directly.
                            // Unread items use the dark title color and read items use the dark
                            // footer color.
                            if (!item.getIsRead()) {
                                vh.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                            } else {
                                vh.title.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                            }
                        }
                    } else {

                        if (vh.title != null) {
                            vh.title.setText(item.getTitle());
                        }

                        if (vh.subtitle != null) {
                            // The publisher line shows only for a known feed whose title is not
                            // blank and whose IsShowPublisher flag is on.
                            if (feed != null && feed.getTitle() != null && feed.getTitle().trim().length() > 0 && feed.getIsShowPublisher()) {

                                if (vh.subtitleLayout != null) {
                                    vh.subtitleLayout.setVisibility(View.VISIBLE);
                                }

                                vh.subtitle.setText(feed.getTitle());

                                if (vh.subtitleIcon != null) {
                                    // Fetches the feed's image URLs only if the thumbnail step did
                                    // not already fetch them, for example because the thumbnail
                                    // was hidden.
                                    if (imageUrls == null)
                                        imageUrls = context.getImageUrls(modulesById.get(feed.getModuleId()), feed, ThumbnailSize.Small);
                                    if (imageUrls != null) {

                                        ArrayList<ImageRequest> sources = new ArrayList<>();
                                        for (String imageUrl : imageUrls) {
                                            try {
                                                Uri imageUri = Uri.parse(imageUrl);
                                                ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri);
                                                imageRequestBuilder.setLocalThumbnailPreviewsEnabled(false);
                                                imageRequestBuilder.setResizeOptions(smallImageSize);
                                                sources.add(imageRequestBuilder.build());
                                            } catch (Exception ex) {
                                                AppLogger.logError(ex);
                                            }
                                        }

                                        if (sources.size() > 0) {
                                            ImageRequest[] arr = new ImageRequest[sources.size()];
                                            arr = sources.toArray(arr);

                                            AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                                            controllerBuilder.setFirstAvailableImageRequests(arr, false);
                                            controllerBuilder.setAutoPlayAnimations(false);
                                            controllerBuilder.setOldController(vh.subtitleIcon.getController());

                                            AbstractDraweeController controller = controllerBuilder.build();
                                            vh.subtitleIcon.setController(controller);
                                            // The icon ends up in one of three states. It is
                                            // visible with an image when at least one request was
                                            // built, INVISIBLE (keeping its space) when every URL
                                            // failed, and GONE when the feed has no URL list at
                                            // all.
                                            vh.subtitleIcon.setVisibility(View.VISIBLE);
                                        } else {
                                            vh.subtitleIcon.setVisibility(View.INVISIBLE);
                                        }

                                    } else {
                                        if (vh.subtitleIcon != null)
                                            vh.subtitleIcon.setVisibility(View.GONE);
                                    }
                                }


                            } else {
                                // hide subtitle
                                if (vh.subtitleLayout != null) {
                                    // Hides the whole subtitle row when the layout has one, and
                                    // otherwise just the text view.
                                    vh.subtitleLayout.setVisibility(View.GONE);
                                } else {
                                    vh.subtitle.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            if (vh.subtitleLayout != null) {
                                vh.subtitleLayout.setVisibility(View.GONE);
                            }
                        }

                        // snippet
                        if (vh.snippet != null) {
                            vh.snippet.setText(item.getSnippet());
                        }

                        if (vh.starIcon != null) {
                            if (item.getIsStar()) {
                                vh.starIcon.setVisibility(View.VISIBLE);
                                vh.starIcon.setColorFilter(context.themeManager.getAccentColor());
                            } else {
                                vh.starIcon.setVisibility(View.GONE);
                            }
                        }

                        if (vh.podcastIcon != null) {
                            // Rows with an enclosure expect a non-null enclosure type, which is
                            // lower-cased and checked for "video" to choose the movie or audio
                            // icon.
                            if (item.getEnclosureLink() != null) {
                                vh.podcastIcon.setVisibility(View.VISIBLE);
                                if (item.getEnclosureType().toLowerCase().contains("video")) {
                                    vh.podcastIcon.setImageResource(R.drawable.status_movie);
                                } else {
                                    vh.podcastIcon.setImageResource(R.drawable.status_audio);
                                }
                            } else {
                                vh.podcastIcon.setVisibility(View.GONE);
                            }
                        }

                        if (vh.progressBar != null) {
                            if (item.getEnclosureLink() != null) {

                                // A missing or zero duration sets the maximum to 1 so the bar
                                // never has a zero range. Example: duration 300 and current
                                // position 120 fill 40% of the bar. With no saved position the bar
                                // is hidden.
                                if (item.getEnclosureDuration() != null && item.getEnclosureDuration().intValue() > 0) {
                                    vh.progressBar.setMax(item.getEnclosureDuration());
                                } else {
                                    vh.progressBar.setMax(1);
                                }

                                if (item.getEnclosureCurrentPosition() != null) {
                                    vh.progressBar.setProgress(item.getEnclosureCurrentPosition().intValue());
                                    vh.progressBar.setVisibility(View.VISIBLE);
                                } else {
                                    vh.progressBar.setVisibility(View.GONE);
                                }
                            } else {
                                vh.progressBar.setVisibility(View.GONE);
                            }
                        }

                        if (item.getPubDate() == null) {
                            if (vh.pubDate != null) {
                                vh.pubDate.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            // Formats the publish time relative to now, at no finer resolution
                            // than minutes and with abbreviated units, so recent items read as a
                            // short "minutes ago" or "hours ago" text.
                            CharSequence timeSpan = DateUtils.getRelativeTimeSpanString(item.getPubDate().getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);

                            if (vh.pubDate != null) {
                                vh.pubDate.setText(timeSpan);
                                // The date text is set even when hidden. Whether it shows follows
                                // the feed's IsShowPubDate; an unknown feed shows it.
                                if (feed == null || feed.getIsShowPubDate()) {
                                    vh.pubDate.setVisibility(View.VISIBLE);
                                } else {
                                    vh.pubDate.setVisibility(View.GONE);
                                }

                            }
                        }


                        // The comment count and its icon are always hidden in these rows.
                        if (vh.commentsText != null && vh.commentsIcon != null) {
                            vh.commentsText.setVisibility(View.GONE);
                            vh.commentsIcon.setVisibility(View.GONE);
                        }

                        // download
                        if (vh.downloadWrap != null) {
                            // -2: state not yet looked up in the download tracker
                            if (item.DownloadState == -2) {
                                Download download = null;
                                DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
                                if (item.getMediaUrl() != null && downloadTracker != null)
                                    download = downloadTracker.getDownload(item.getMediaUrl());
                                if (download != null) {
                                    item.DownloadState = download.state;
                                    item.PercentDownloaded = download.getPercentDownloaded();
                                } else {
                                    item.DownloadState = -1;
                                }
                            }

                            // ExoPlayer download states are all zero or greater, so any tracked
                            // download shows the download area. Completed uses the icon color.
                            // Queued shows a clock. Every other state, such as stopped or failed,
                            // shows the plain accent arrow.
                            if (item.DownloadState >= 0) {
                                if (item.DownloadState == Download.STATE_COMPLETED) {
                                    vh.downloadIcon.setImageResource(chuangyuan.ycj.videolibrary.R.drawable.arrow_down_circle_outline);
                                    vh.downloadIcon.setColorFilter(context.themeManager.getIconColor());
                                    vh.downloadProgress.setVisibility(View.GONE);
                                } else if (item.DownloadState == Download.STATE_DOWNLOADING) {

                                    // Truncates the percentage, so 37.8% becomes 37. The ring
                                    // animates only when progress rises. When it falls, as when a
                                    // holder is reused from a row with more progress, it jumps
                                    // without animation.
                                    int progress = (int) item.PercentDownloaded;

                                    if (vh.downloadProgress.getProgress() > progress) {
                                        vh.downloadProgress.setAnimationEnabled(false);
                                        vh.downloadProgress.setCurrentProgress(progress);
                                    } else if (vh.downloadProgress.getProgress() < progress) {
                                        vh.downloadProgress.setAnimationEnabled(true);
                                        vh.downloadProgress.setCurrentProgress(progress);
                                    }

                                    // At zero or below, which includes an unknown percentage, the
                                    // ring stays hidden and only the accent arrow shows. The
                                    // ring's color is set only as it turns visible.
                                    if (progress <= 0) {
                                        // just started
                                        if (vh.downloadProgress.getVisibility() != View.GONE) {
                                            vh.downloadProgress.setVisibility(View.GONE);
                                        }

                                        vh.downloadIcon.setImageResource(chuangyuan.ycj.videolibrary.R.drawable.arrow_down_circle_outline);
                                        vh.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                    } else {
                                        if (vh.downloadProgress.getVisibility() != View.VISIBLE) {
                                            vh.downloadProgress.setVisibility(View.VISIBLE);
                                            vh.downloadProgress.setProgressColor(context.themeManager.getAccentColor());
                                        }

                                        vh.downloadIcon.setImageResource(R.drawable.arrow_down_circle_outline_down);
                                        vh.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                    }
                                } else if (item.DownloadState == Download.STATE_QUEUED) {
                                    vh.downloadIcon.setImageResource(R.drawable.clock_check_outline);
                                    vh.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                    vh.downloadProgress.setVisibility(View.GONE);
                                } else {
                                    vh.downloadIcon.setImageResource(chuangyuan.ycj.videolibrary.R.drawable.arrow_down_circle_outline);
                                    vh.downloadIcon.setColorFilter(context.themeManager.getAccentColor());
                                    vh.downloadProgress.setVisibility(View.GONE);
                                }

                                vh.downloadIcon.setVisibility(View.VISIBLE);
                                vh.downloadWrap.setVisibility(View.VISIBLE);
                            } else {
                                vh.downloadWrap.setVisibility(View.GONE);
                                vh.downloadIcon.setVisibility(View.GONE);
                                vh.downloadProgress.setVisibility(View.GONE);
                            }
                        }

                        if (vh.podcastLayout != null && vh.podcastText != null) {
                            if (item.getEnclosureLink() != null) {
                                vh.podcastLayout.setVisibility(View.VISIBLE);

                                // The duration text is formatted from the enclosure duration. When
                                // the duration is missing it is set to an empty string, so a
                                // recycled row's old duration does not remain.
                                vh.podcastText.setText(item.getEnclosureDuration() == null ? "" : TimeFormat.formatDuration(item.getEnclosureDuration().intValue()));
                            } else {
                                vh.podcastLayout.setVisibility(View.GONE);
                            }
                        }

                        float scale = 1f;
                        // Tablets scale all row text sizes by 1.2. For example, the 17 dp title
                        // becomes 20.4 dp.
                        if (context.getResources().getBoolean(chuangyuan.ycj.videolibrary.R.bool.is_tablet)) {
                            scale = 1.2f;
                        }

                        if (vh.snippet != null) {
                            // ClassicSimple hides the snippet and ClassicRich shows it. Any other
                            // list style hides it.
                            if (context.settings.getListStyle() == ListStyle.ClassicSimple) {
                                vh.snippet.setVisibility(View.GONE);
                            } else if (context.settings.getListStyle() == ListStyle.ClassicRich) {
                                vh.snippet.setVisibility(View.VISIBLE);
                            } else {
                                if (this.itemLayoutId == R.layout.feeditem_list_item_classic_mg_card_light && (item.getThumbnailMD5() != null || vh.thumb.getVisibility() == View.VISIBLE)) {
                                    vh.snippet.setVisibility(View.GONE);
                                } else {
                                    vh.snippet.setVisibility(View.GONE);
                                }
                            }
                        }

                        // article
                        if (vh.articleIcon != null) {
                            // Only a pending article download shows the red article icon.
                            // Completed and every other status hide it.
                            if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadCompleted) {
                                vh.articleIcon.setVisibility(View.GONE);
                            } else if (item.getArticleStatus() == FeedItem.ArticleStatusEnum.DownloadPending) {
                                vh.articleIcon.setImageResource(R.drawable.article_red);
                                vh.articleIcon.setVisibility(View.VISIBLE);
                            } else {
                                vh.articleIcon.setVisibility(View.GONE);
                            }
                        }

                        if (vh.title != null) {
                            vh.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17 * scale);

                            if (vh.subtitle != null)
                                vh.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11 * scale);

                            if (vh.snippet != null)
                                vh.snippet.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * scale);

                            if (vh.pubDate != null)
                                vh.pubDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * scale);

                            if (vh.podcastText != null)
                                vh.podcastText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * scale);
                        }

                        // apply theme text color
                        context.themeManager.applyTextColors(item.getIsRead(), vh.title, vh.pubDate, vh.snippet, vh.podcastText, vh.subtitle, null, null, null, vh.cardView, vh.frameLayout, layoutMode);
                    }

                    // This star update runs for titleOnly rows as well as full rows.
                    if (vh.starIcon != null) {
                        if (item.getIsStar()) {
                            vh.starIcon.setVisibility(View.VISIBLE);
                            vh.starIcon.setColorFilter(context.themeManager.getAccentColor());
                        } else {
                            vh.starIcon.setVisibility(View.GONE);
                        }
                    }

                    if (vh.mediaInfoLayout != null) {
                        // The media info overlay needs both an enclosure and a visible thumbnail
                        // to sit on. Its duration text shows only for a positive duration. Layouts
                        // with the overlay must also contain its text view.
                        if (item.getEnclosureLink() != null && vh.thumb.getVisibility() == View.VISIBLE) {
                            vh.mediaInfoLayout.setVisibility(View.VISIBLE);
                            if (item.getEnclosureDuration() != null && item.getEnclosureDuration().intValue() > 0) {
                                vh.mediaInfoText.setVisibility(View.VISIBLE);
                                vh.mediaInfoText.setText(TimeFormat.formatDuration(item.getEnclosureDuration().intValue()));
                            } else {
                                vh.mediaInfoText.setVisibility(View.GONE);
                            }
                        } else {
                            vh.mediaInfoLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.logError(ex);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Spacer rows are 46 dp taller when extraPadding is set. Example: type -1 with
        // extraPadding gives dpToPx(102) plus topOffset pixels.
        int paddingTop = extraPadding ? 46 : 0;
        switch (viewType) {
            case 1:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 31: {
                // All non-grid item types share itemLayoutId. Holders are created once per type
                // and reused, so the progress-bar tint below is applied only at creation.
                View v = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
                ItemViewHolder vh = new ItemViewHolder(v);

                if (vh.progressBar != null)
                    vh.progressBar.getProgressDrawable().setColorFilter(context.themeManager.getProgressColor(), PorterDuff.Mode.SRC_IN);

                return vh;
            }
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 30: {
                View v = LayoutInflater.from(parent.getContext()).inflate(gridLayoutId, parent, false);
                ItemViewHolder vh = new ItemViewHolder(v);

                if (vh.progressBar != null)
                    vh.progressBar.getProgressDrawable().setColorFilter(context.themeManager.getProgressColor(), PorterDuff.Mode.SRC_IN);

                return vh;
            }

            case -2: {
                int height = DensityUtils.dpToPx(context, 48 + paddingTop);
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.actionbar_adapter_item, parent, false);
                // The row's layout height includes topOffset, but the minimum height is just the
                // converted dp height.
                v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height + this.topOffset));
                v.setMinimumHeight(height);
                ActionBarViewHolder vh = new ActionBarViewHolder(v);
                return vh;
            }

            case -1: {
                int height = DensityUtils.dpToPx(context, 56 + paddingTop);
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.actionbar_adapter_item, parent, false);
                v.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height + this.topOffset));
                v.setMinimumHeight(height);
                ActionBarViewHolder vh = new ActionBarViewHolder(v);
                return vh;
            }

            case 0: {
                // Ad rows use a view built by AdHelper, which must contain the ad_view_layout
                // container that the bind step loads ads into.
                View v = AdHelper.createView(context);
                AdViewHolder vh = new AdViewHolder(v);
                return vh;
            }
        }

        // Any type not listed above returns null, so getItemViewType must only produce the types
        // handled here.
        return null;
    }

    public void setHeaderEnabled(boolean enabled) {
    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout adViewLayout;
        public LinearLayout adRoot;

        /**
         * Provide a reference to the views for each data item
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder
         *
         * @param v view
         */
        public AdViewHolder(View v) {
            super(v);
            // findViewById returns null when the ad view lacks these ids, and the bind step passes
            // adViewLayout to the ad loaders as it is.
            adViewLayout = v.findViewById(R.id.ad_view_layout);
            adRoot = v.findViewById(R.id.ad_root);
        }
    }

    public static class ActionBarViewHolder extends RecyclerView.ViewHolder {
        public ActionBarViewHolder(View v) {
            super(v);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout selectableFrame;
        public TextView title;
        public TextView snippet;
        public TextView subtitle;
        public TextView pubDate;
        public MaterialCardView cardView;
        public ImageView articleIcon;
        public ImageView podcastIcon;
        public ImageView starIcon;
        public ImageView commentsIcon;
        public ProgressBar progressBar;
        public SimpleDraweeView thumb, thumbFirst, thumbSecond;
        public TextView podcastText;
        public LinearLayout contentLayout;
        public RelativeLayout downloadWrap;
        public ImageView pauseIcon;
        public ImageView playingIcon;
        public AnimationDrawable playingAnimation;
        public RelativeLayout frameLayout;
        public CircularProgressIndicator downloadProgress;
        public ImageView downloadIcon;
        public LinearLayout podcastLayout;
        public TextView mediaInfoText;
        public LinearLayout mediaInfoLayout;
        public TextView commentsText;
        public LinearLayout subtitleLayout;
        public SimpleDraweeView subtitleIcon;

        /**
         * Provide a reference to the views for each data item
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder
         *
         * @param v view
         */
        public ItemViewHolder(View v) {
            super(v);

            downloadWrap = v.findViewById(R.id.exo_media_player_download_wrap);
            downloadProgress = v.findViewById(R.id.exo_media_player_download_progress);
            downloadIcon = v.findViewById(R.id.exo_media_player_download);

            mediaInfoLayout = v.findViewById(R.id.feeditem_item_media_info);
            mediaInfoText = v.findViewById(R.id.feeditem_item_media_info_text);
            title = v.findViewById(R.id.feeditem_item_title);
            snippet = v.findViewById(R.id.feeditem_item_snippet);
            subtitle = v.findViewById(R.id.feeditem_item_subtitle);
            pubDate = v.findViewById(R.id.feeditem_item_pubdate);
            podcastText = v.findViewById(R.id.feeditem_item_podcasttxt);
            selectableFrame = v.findViewById(R.id.selectableItem);
            starIcon = v.findViewById(R.id.feeditem_item_star);
            podcastIcon = v.findViewById(R.id.feeditem_item_podcast);
            articleIcon = v.findViewById(R.id.feeditem_item_article);
            progressBar = v.findViewById(R.id.feeditem_item_progressbar);
            thumb = v.findViewById(R.id.feeditem_item_thumb);
            thumbFirst = v.findViewById(R.id.feeditem_item_thumb1);
            thumbSecond = v.findViewById(R.id.feeditem_item_thumb2);
            contentLayout = v.findViewById(R.id.feeditem_item_content);
            podcastLayout = v.findViewById(R.id.feeditem_item_podcast_layout);
            commentsText = v.findViewById(R.id.feeditem_item_comments);
            commentsIcon = v.findViewById(R.id.feeditem_item_comments_icon);
            subtitleIcon = v.findViewById(R.id.feeditem_item_subtitle_icon);
            subtitleLayout = v.findViewById(R.id.feeditem_item_subtitle_layout);
            cardView = v.findViewById(R.id.feeditem_item_cardview);
            frameLayout = v.findViewById(R.id.feeditem_item_frame);

            playingIcon = v.findViewById(R.id.exo_media_player_playing);
            // The playing icon's background must be an AnimationDrawable, because the cast fails
            // otherwise and the bind step starts and stops this animation.
            if (playingIcon != null)
                playingAnimation = (AnimationDrawable) playingIcon.getBackground();

            pauseIcon = v.findViewById(R.id.exo_media_player_pause);
        }
    }
}
