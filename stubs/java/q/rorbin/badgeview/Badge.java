/*
 * A stand-in for the badge library's q.rorbin.badgeview.Badge (no registry here serves it),
 * written from the app's calls: only the members the app calls.
 */
package q.rorbin.badgeview;

import android.view.View;

/**
 * A badge drawn over the view it is bound to.
 */
public interface Badge {

    void bindTarget(View target);

    /**
     * Shows the text; an empty text hides the badge.
     */
    void setBadgeText(String text);

    String getBadgeText();

    void setBadgeTextColor(int color);

    void setBadgeBackgroundColor(int color);

    void setBadgeTextSize(float size, boolean isDp);

    void setBadgePadding(float padding, boolean isDp);

    /**
     * Distance of the badge from the target's top right corner.
     */
    void setGravityOffset(float offsetX, float offsetY, boolean isDp);

    void setShowShadow(boolean showShadow);

    void hide(boolean animate);
}
