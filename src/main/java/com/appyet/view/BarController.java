/*
 * Holds one hidden flag, false at first, that hide and show set and isHidden reads. It changes no
 * view itself.
 */
package com.appyet.view;

/**
 * Whether the app's bars are hidden: the forum lists hide them when scrolled up and show them
 * when scrolled down, together with MainActivity's toolbar.
 */
public class BarController {
    private boolean hidden;

    public void hide() {
        hidden = true;
    }

    public void show() {
        hidden = false;
    }

    public boolean isHidden() {
        return hidden;
    }
}
