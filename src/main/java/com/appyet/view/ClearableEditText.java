/*
 * Shows a clear icon as a compound drawable only while the field holds text, refreshing it on
 * every text change and whenever its side changes. onTouchEvent consumes every touch that lands on
 * the icon's strip, so no cursor move or text selection happens there. The text is cleared only
 * when the finger lifts.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.magic.soccer.predictions.R;

/**
 * An EditText with a clear icon at its left or right end, shown while it holds text. Tapping the
 * icon clears the text and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText {

    public enum Location {
        LEFT, RIGHT
    }

    public interface Listener {
        void didClearText();
    }

    private final Drawable clearIcon;
    private Location location = Location.RIGHT;
    private Listener listener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = getResources().getDrawable(R.drawable.clear_text, context.getTheme());
        // setCompoundDrawables draws a drawable with the bounds it already has, so the bounds must
        // be set first. isOnClearIcon also reads the icon's width from them.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        updateClearIcon();
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        updateClearIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // called from the EditText's own constructor, before this class's fields are set
        if (clearIcon != null) {
            updateClearIcon();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The length() > 0 test matches updateClearIcon: with no text the icon is hidden, so
        // touches in that strip go to the EditText as usual.
        if (length() > 0 && isOnClearIcon(event.getX())) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // setText triggers onTextChanged, which hides the icon before the listener is
                // called.
                setText("");
                if (listener != null) {
                    listener.didClearText();
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isOnClearIcon(float x) {
        if (location == Location.LEFT) {
            // The hit area is the left padding plus the icon's width, measured from the view's
            // left edge. With 16px padding and a 48px icon, any x from 0 to 64 counts.
            return x <= getPaddingLeft() + clearIcon.getBounds().width();
        }
        // On the right the strip is measured back from the width. A 600px view with 16px padding
        // and a 48px icon takes x from 536 up.
        return x >= getWidth() - getPaddingRight() - clearIcon.getBounds().width();
    }

    private void updateClearIcon() {
        Drawable icon = length() > 0 ? clearIcon : null;
        // setCompoundDrawables replaces all four drawables, so only the chosen end gets the icon,
        // and top and bottom are always empty.
        setCompoundDrawables(location == Location.LEFT ? icon : null, null, location == Location.RIGHT ? icon : null, null);
    }
}
