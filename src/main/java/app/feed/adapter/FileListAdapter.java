/*
 * Shows a list of files in a RecyclerView, one row per file with its name, last-modified time,
 * size and an icon chosen from the file's MIME type. The adapter holds the caller's list directly,
 * so removeFile changes that same list and then tells the view about the removal. Each bind reads
 * the current theme for text colors and formats the size with a byte, kilobyte or megabyte label.
 * It then either sets a fixed icon or, for images and videos, starts a Fresco load of the file
 * itself. Taps on a row's menu icon go to the ItemClickListener with the position the row was
 * bound at.
 */
package app.feed.adapter;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.magic.soccer.predictions.R;

import app.core.util.AppLogger;
import app.core.util.TimeFormat;
import app.util.MimeTypeUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    public ApplicationContext context;
    /**
     * Held by reference, not copied; null is allowed and reads as an empty list.
     */
    public List<File> files;
    public int layoutResId;

    /**
     * May stay null, and clicks are then ignored. It is read when the click happens, so a listener
     * set after binding still receives clicks.
     */
    public ItemClickListener listener;

    public FileListAdapter(ApplicationContext context, List<File> files, int layoutResId) {
        this.context = context;
        this.files = files;
        this.layoutResId = layoutResId;
    }

    /**
     * Returns null only when the list itself is null; an out-of-range position still throws from
     * List.get.
     */
    public File getItem(int position) {
        if (files != null) {
            return files.get(position);
        }
        return null;
    }

    /**
     * Finds the row with indexOf, which compares by equals, so the first equal File is removed. A
     * null file, a null list or a file not in the list does nothing.
     */
    public void removeFile(File selectedFile) {
        if(files != null && selectedFile != null) {
            int pos = files.indexOf(selectedFile);
            if(pos >= 0) {
                files.remove(pos);
                notifyItemRemoved(pos);
                // Rebinds the rows from pos onward, because each row's click listener captured its
                // position at bind time. Without this, a row below the removed one would report a
                // position one too high.
                notifyItemRangeChanged(pos ,files.size());
            }
        }
    }

    @Override
    public int getItemCount() {
        if (files != null) {
            return files.size();
        } else {
            return 0;
        }
    }


    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The whole bind runs inside one try, so any exception is logged and the row keeps whatever
     * was set before the failure.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _holder, final int position) {
        FileViewHolder holder = (FileViewHolder) _holder;

        try {
            // Replaced on every bind, so the listener always carries the position from this row's
            // latest bind.
            holder.menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(position, view);
                    }
                }
            });

            File item = getItem(position);

            // The theme is read on every bind, so a theme change shows on rows bound after it.
            if(context.themeManager.isDarkTheme()) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                holder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                holder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                holder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                holder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }

            String name = "";
            if(item != null) {
                name = item.getName();
            }
            holder.titleView.setText(name);

            String modified = TimeFormat.format(context, new Date(item.lastModified()), null);
            holder.modifiedView.setText(modified);

            String sizeStr;
            // Units step only when the size is strictly greater: 1,572,864 bytes is above
            // 1024*1024 and shows as 1.5 with the megabyte label, while exactly 1024 bytes stays
            // in bytes as 1024. The #.# pattern keeps at most one decimal and drops a trailing
            // zero, so 2048 bytes gives 2.
            DecimalFormat df = new DecimalFormat("#.#");
            if (item.length() > 1024 * 1024) {
                sizeStr = String.format("%s", df.format((double) item.length() / (1024 * 1024))) + " " + context.getResources().getString(R.string.megabyte_short);
            } else if (item.length() > 1024) {
                sizeStr = String.format("%s", df.format((double) item.length() / 1024)) + " " + context.getResources().getString(R.string.kilobyte_short);
            } else {
                sizeStr = String.format("%s", df.format((double) item.length())) + " " + context.getResources().getString(R.string.bytes);
            }
            holder.sizeView.setText(sizeStr);


            String mimeType = MimeTypeUtils.getMimeType(item.getPath());
            // Cleared first because a recycled holder may still carry the tint from an earlier
            // generic-file row.
            holder.iconView.clearColorFilter();
            if (mimeType != null) {
                // Matches by substring, so any type containing audio, such as audio/mpeg, gets the
                // audio icon.
                if (mimeType.contains("audio")) {
                    holder.iconView.setImageResource(R.drawable.ic_audio);
                } else if (mimeType.contains("image") || mimeType.contains("video")) {
                    // Images and videos use the file itself as the icon, loaded by Fresco from a
                    // file URI with progressive rendering and local thumbnail previews turned off.
                    ImageRequestBuilder sourceBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(item));
                    sourceBuilder.setProgressiveRenderingEnabled(false);
                    sourceBuilder.setLocalThumbnailPreviewsEnabled(false);

                    ImageRequest source = sourceBuilder.build();
                    AbstractDraweeControllerBuilder ctrlBuilder = Fresco.newDraweeControllerBuilder();
                    // Passing the current controller lets Fresco reuse it for a recycled row
                    // instead of starting from scratch.
                    ctrlBuilder.setOldController(holder.iconView.getController());
                    ctrlBuilder.setImageRequest(source);
                    // Animated images are not started automatically.
                    ctrlBuilder.setAutoPlayAnimations(false);
                    ctrlBuilder.setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {

                        }

                        @Override
                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                            super.onFinalImageSet(id, imageInfo, anim);
                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {

                        }
                    });
                    holder.iconView.setController(ctrlBuilder.build());
                } else {
                    // Any other type gets the generic file icon with a fixed tint at alpha 200 of
                    // 255.
                    holder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                    holder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
                }
            } else {
                // The same generic icon is used when MimeTypeUtils returns no type for the path.
                holder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                holder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses layoutResId. The view is inflated without
        // attaching because RecyclerView adds it itself.
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(layoutResId, parent, false);
        FileViewHolder viewHolder = new FileViewHolder(view);
        return viewHolder;
    }

    /**
     * Looks up the row's views once, when the holder is created, so each bind only sets values on
     * them.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView modifiedView;
        public TextView sizeView;
        public SimpleDraweeView iconView;
        public ImageView menuView;

        public FileViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(com.just.agentweb.R.id.title);
            modifiedView = (TextView) view.findViewById(R.id.modified);
            sizeView = (TextView) view.findViewById(R.id.size);
            iconView = (SimpleDraweeView) view.findViewById(com.just.agentweb.R.id.icon);
            menuView = (ImageView) view.findViewById(R.id.context);
        }
    }

    /**
     * Receives the adapter position captured at bind time and the menu view that was tapped.
     */
    public interface ItemClickListener {
        public void onItemClick(int position, View view);
    }

}
