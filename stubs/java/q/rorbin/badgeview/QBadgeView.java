/*
 * A stand-in for the badge library's q.rorbin.badgeview.QBadgeView (no registry here serves it),
 * written from the app's calls: only the members the app calls.
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Draws its text in a circle of its background colour at the top right corner of its target. It
 * takes the target's place in the target's parent, in a FrameLayout holding the target with the
 * badge on top. The badge is gone while hidden or empty.
 */
public class QBadgeView extends View implements Badge {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;
    private float padding;
    private float offsetX;
    private float offsetY;

    public QBadgeView(Context context) {
        super(context);
        backgroundPaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(px(11, true));
        setVisibility(GONE);
    }

    @Override
    public void bindTarget(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(target, new FrameLayout.LayoutParams(params.width, params.height));
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(frame, index, params);
    }

    @Override
    public void setBadgeText(String text) {
        this.text = text;
        setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        invalidate();
    }

    @Override
    public String getBadgeText() {
        return text;
    }

    @Override
    public void setBadgeTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setBadgeBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setBadgeTextSize(float size, boolean isDp) {
        textPaint.setTextSize(px(size, isDp));
        invalidate();
    }

    @Override
    public void setBadgePadding(float padding, boolean isDp) {
        this.padding = px(padding, isDp);
        invalidate();
    }

    @Override
    public void setGravityOffset(float offsetX, float offsetY, boolean isDp) {
        this.offsetX = px(offsetX, isDp);
        this.offsetY = px(offsetY, isDp);
        invalidate();
    }

    @Override
    public void setShowShadow(boolean showShadow) {
        backgroundPaint.setShadowLayer(showShadow ? px(1, true) : 0, 0, showShadow ? px(1, true) : 0, Color.argb(100, 0, 0, 0));
        invalidate();
    }

    @Override
    public void hide(boolean animate) {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float radius = Math.max(textPaint.measureText(text), textHeight) / 2 + padding;
        float cx = getWidth() - offsetX - radius;
        float cy = offsetY + radius;
        canvas.drawCircle(cx, cy, radius, backgroundPaint);
        canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2, textPaint);
    }

    private float px(float value, boolean isDp) {
        return isDp ? TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()) : value;
    }
}
