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
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.magic.soccer.predictions.R;

import app.common.TimeFormat;
import app.util.ImageUriCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for local media files. An item's type is used directly as the view type: 0 is a header,
 * and any other value is a media row.
 */
public class LocalMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	public final ApplicationContext context;
	public final g.h.e.d.e_2 resizeOptions;
	public List<MediaStoreItem> items;
	public final int itemLayoutId;
	
	public LocalMediaAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayoutId) {
		this.context = context;
		this.items = items;
		this.itemLayoutId = itemLayoutId;
		
		// Decode size is a fixed 200 x 200 px, not scaled by density.
		this.resizeOptions = new g.h.e.d.e_2(200, 200);
	}

	/**
	 * A null list returns null, but a position out of range still throws.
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
			if (item != null) {
				mediaHolder.nameView.setText(item.title);
				mediaHolder.nameView.setVisibility(View.VISIBLE);
				mediaHolder.durationView.setText(TimeFormat.formatDuration(item.duration));
				mediaHolder.durationView.setVisibility(View.VISIBLE);
			} else {
				mediaHolder.nameView.setVisibility(View.GONE);
				mediaHolder.durationView.setVisibility(View.GONE);
			}
			if (mediaHolder.nameView != null) { 
				if (context.themeManager.isDarkTheme()) {
					mediaHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
					mediaHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
				} else {
					mediaHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
					mediaHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
				}				
			}
			
			// Requests are listed in this order: the file itself, then thumbnailUrl if it is
			// non-empty, then the fallback URL built from the title. The fallback is always
			// present, so the array is never empty.
			List<g.h.e.q.a> imageRequests = new ArrayList<g.h.e.q.a>();
			
			// path must be non-null, because new File(null) throws NullPointerException.
			final Uri fileUri = Uri.fromFile(new File(items.get(position).path));
			ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(fileUri);
			builder.setResizeOptions(resizeOptions);
			g.h.e.q.a originalRequest = builder.build();
			imageRequests.add(originalRequest);
			
			// add thumbnail url
			if (!TextUtils.isEmpty(item.thumbnailUrl)) {
				ImageRequestBuilder builder2 = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUrl));
				builder2.setResizeOptions(resizeOptions);
				g.h.e.q.a requests = builder2.build();
				imageRequests.add(requests);
			}
			
			ImageRequestBuilder builder3 = ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getFallbackImageUrl(item.title)));
			builder3.setResizeOptions(resizeOptions);
			g.h.e.q.a fallbackRequest = builder3.build();
			imageRequests.add(fallbackRequest);
			
			
			g.h.e.q.a[] requests = imageRequests.toArray(new g.h.e.q.a [imageRequests.size()]);
			com.facebook.drawee.b.a.e_2 controller = com.facebook.drawee.b.a.c_2.g();
			controller.C(requests, false);
			controller.y(false);
			controller.E(mediaHolder.imageView.getController());
			// On this callback the file URI is recorded in ImageUriCache unless it is already
			// there. The successful flag is not checked.
			controller.L(new com.facebook.drawee.b.a.i.b() {
				@Override
				public void a(String id, int origin, boolean successful, String source) {
					if (!ImageUriCache.contains(fileUri)) {
						ImageUriCache.put(ImageUriCache.keyOf(fileUri.toString()), fileUri.toString());
					}
				}
			});
			com.facebook.drawee.d.a controller2 = controller.build();

			mediaHolder.imageView.setController(controller2);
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
			
			// The header tag is tinted with the primary color only when the holder is created.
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
