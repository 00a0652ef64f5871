/*
 * Fills an ad row's layout with a single view of the requested size, coloured with
 * R.color.ad_placeholder and centred in the layout.
 */
package app.ads;

import android.view.View;
import android.widget.RelativeLayout;

import com.magic.soccer.predictions.R;

import app.core.util.DensityUtils;

/**
 * A stand-in for the ad service: the app's ad slots are not rebuilt here, so loadAd fills the
 * layout with a plain placeholder of the ad's size, showing where an ad would be.
 */
public class AdSlot {

    public void loadAd(RelativeLayout layout, AdHelper.AdSize size) {
        View placeholder = new View(layout.getContext());
        placeholder.setBackgroundColor(layout.getContext().getResources().getColor(R.color.ad_placeholder));
        // The sizes are dp values, so both dimensions go through DensityUtils.dpToPx before use.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                DensityUtils.dpToPx(layout.getContext(), size.width), DensityUtils.dpToPx(layout.getContext(), size.height));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Clearing first means a second loadAd on a reused row replaces the earlier view rather
        // than stacking another.
        layout.removeAllViews();
        layout.addView(placeholder, params);
    }
}
