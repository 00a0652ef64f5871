/*
 * A stand-in for antonkozyriatskyi.circularprogressindicator.CircularProgressIndicator (no
 * registry here serves it), written from the app's calls: only the members the app calls.
 */
package antonkozyriatskyi.circularprogressindicator;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws its progress, 0 to 100, as an arc in its colour, clockwise from the top. With animation
 * enabled the arc moves to a new value; getProgress gives the new value at once.
 */
public class CircularProgressIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private double progress;
    private double shownProgress;
    private boolean animationEnabled = true;
    private ValueAnimator animator;

    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        paint.setColor(Color.BLUE);
    }

    public double getProgress() {
        return progress;
    }

    public void setCurrentProgress(double progress) {
        double from = shownProgress;
        this.progress = progress;
        if (animator != null) {
            animator.cancel();
        }
        if (animationEnabled) {
            animator = ValueAnimator.ofFloat((float) from, (float) progress);
            animator.addUpdateListener(animation -> {
                shownProgress = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            shownProgress = progress;
            invalidate();
        }
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, -90, (float) (shownProgress * 360 / 100), false, paint);
    }
}
