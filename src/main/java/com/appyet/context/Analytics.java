/*
 * Keeps every ScreenEvent passed to trackScreen in one list, in call order. trackScreen holds the
 * instance's lock while it adds, so concurrent calls never interleave.
 */
package com.appyet.context;

import java.util.ArrayList;
import java.util.List;

import app.core.config.types.ScreenEvent;

/**
 * Stand-in for the analytics service, which is not part of this app: trackScreen records the
 * screen event in order, and nothing is sent anywhere.
 */
public class Analytics {
    public final List<ScreenEvent> screens = new ArrayList<>();

    public synchronized void trackScreen(ScreenEvent event) {
        screens.add(event);
    }
}
