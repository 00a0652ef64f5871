/*
 * Supplies the two ad sizes and inflates the list row that ads go into. AdSlot.loadAd then fills
 * that row's inner layout at one of these sizes.
 */
package app.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.magic.soccer.predictions.R;

/**
 * The ad rows of the lists: their sizes and their view, which an AdSlot fills.
 */
public class AdHelper {

    /**
     * Ad sizes in dp.
     */
    public enum AdSize {
        LARGE_BANNER(320, 100), RECTANGLE(300, 250);

        public final int width;
        public final int height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * An ad row: R.id.ad_root holding R.id.ad_view_layout, where the ad goes.
     */
    public static View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.ad_adapter_item, null, false);
        // Inflated without a parent, the row has no layout params of its own, so it gets full
        // width and a height that follows its content.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
