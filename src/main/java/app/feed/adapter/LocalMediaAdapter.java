/*
 * Lists local media store entries in a RecyclerView as header rows and media rows, using each
 * item's type field directly as the view type. Media rows show the title, a formatted duration and
 * a Fresco image: the first that loads out of the local file, the item's thumbnail URL when it has
 * one, and a fallback URL the application context builds from the title. When an image load is
 * reported, the file's URI is recorded in ImageUriCache if it is not there yet.
 */
package app.feed.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.magic.soccer.predictions.R;

import app.core.util.TimeFormat;
import app.util.ImageUriCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	public final ApplicationContext context;
	public final ResizeOptions resizeOptions;
	/**
	 * The only mutable field; a null list is treated as empty by getItemCount and getItem.
	 */
	public List<MediaStoreItem> items;
	public final int itemLayoutId;
	
	public LocalMediaAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayoutId) {
		this.context = context;
		this.items = items;
		this.itemLayoutId = itemLayoutId;
		
		// Fixed 200 by 200 pixel decode size, not converted from dp as in the other adapters.
		this.resizeOptions = new ResizeOptions(200, 200);
	}

	/**
	 * Returns null when there is no list; a position outside the list still throws from List.get.
	 */
	public MediaStoreItem getItem(int position) {
		if (items == null) {
			return null;
		}
		
		return items.get(position);
	}
	
	@Override
	public int getItemCount() {
		if (items == null) {
			return 0;
		}
		
		return items.size();
	}

	/**
	 * type is used as is: 0 builds and binds a header, every other value a media row.
	 */
	@Override
	public int getItemViewType(int position) {
		return items.get(position).type;
	}
	
	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		
		if (getItemViewType(position) == 0) {
			((HeaderHolder) holder).titleView.setText(items.get(position).title);	
		} else {
			MediaHolder mediaHolder = (MediaHolder) holder;
			MediaStoreItem item = items.get(position);
			// A null item hides the name and duration views instead of filling them.
			if (item != null) {
				mediaHolder.nameView.setText(item.title);
				mediaHolder.nameView.setVisibility(View.VISIBLE);
				mediaHolder.durationView.setText(TimeFormat.formatDuration(item.duration));
				mediaHolder.durationView.setVisibility(View.VISIBLE);
			} else {
				mediaHolder.nameView.setVisibility(View.GONE);
				mediaHolder.durationView.setVisibility(View.GONE);
			}
			// Both text views take the same title color for the current theme.
			if (mediaHolder.nameView != null) { 
				if (context.themeManager.isDarkTheme()) {
					mediaHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
					mediaHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
				} else {
					mediaHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
					mediaHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
				}				
			}
			
			// Requests are ordered by preference: the local file at path, then the thumbnail URL
			// when non-empty, then the fallback image for this title; an item without thumbnailUrl
			// gets two requests, file then fallback.
			List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();
			
			final Uri fileUri = Uri.fromFile(new File(items.get(position).path));
			ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(fileUri);
			builder.setResizeOptions(resizeOptions);
			ImageRequest originalRequest = builder.build();
			imageRequests.add(originalRequest);
			
			// add thumbnail url
			if (!TextUtils.isEmpty(item.thumbnailUrl)) {
				ImageRequestBuilder builder2 = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUrl));
				builder2.setResizeOptions(resizeOptions);
				ImageRequest thumbnailRequest = builder2.build();
				imageRequests.add(thumbnailRequest);
			}
			
			ImageRequestBuilder builder3 = ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getFallbackImageUrl(item.title)));
			builder3.setResizeOptions(resizeOptions);
			ImageRequest fallbackRequest = builder3.build();
			imageRequests.add(fallbackRequest);
			
			
			ImageRequest[] requests = imageRequests.toArray(new ImageRequest [imageRequests.size()]);
			PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
			// Fresco shows the first request in the array that loads; false means no cache-only
			// pass first.
			controllerBuilder.setFirstAvailableImageRequests(requests, false);
			controllerBuilder.setAutoPlayAnimations(false);
			// Reuses the recycled view's old controller.
			controllerBuilder.setOldController(mediaHolder.imageView.getController());
			// The listener captures this row's fileUri and stores its string under
			// ImageUriCache.keyOf of that string, skipping URIs already present.
			controllerBuilder.setImageOriginListener(new ImageOriginListener() {
				@Override
				public void onImageLoaded(String id, int origin, boolean successful, String source) {
					if (!ImageUriCache.contains(fileUri)) {
						ImageUriCache.put(ImageUriCache.keyOf(fileUri.toString()), fileUri.toString());
					}
				}
			});
			AbstractDraweeController controller = controllerBuilder.build();

			mediaHolder.imageView.setController(controller);
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = null;
		
		if (viewType == 0) {
			view = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.media_local_header, parent, false);
			HeaderHolder holder = new HeaderHolder(view);
			
			// Header tag strip is colored once with the theme's primary color, at creation.
			View tagView = view.findViewById(R.id.group_bar_tag);
			tagView.setBackgroundColor(context.themeManager.getPrimaryColor());
			
			return holder;
		} else {
			view = LayoutInflater
					.from(parent.getContext())
					.inflate(itemLayoutId, parent, false);
			return new MediaHolder(view);
		}		
	}
	
	public static class HeaderHolder extends RecyclerView.ViewHolder {
		
		public TextView titleView;
		
		public HeaderHolder(View view) {
			super(view);
			titleView = view.findViewById(R.id.group_ba_title);
		}
	}

	public static class MediaHolder extends RecyclerView.ViewHolder {
		
		public TextView nameView;
		
		public SimpleDraweeView imageView;
		
		public TextView durationView;
		
		public MediaHolder(View view) {
			super(view);
			nameView = view.findViewById(R.id.media_file_name);
			imageView = view.findViewById(R.id.media_file_image);
			durationView = view.findViewById(R.id.media_folder_duration);
		}
	}

}
