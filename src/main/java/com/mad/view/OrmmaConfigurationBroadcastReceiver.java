/*
 * Pushes orientation changes into the ad web view. On each configuration-change broadcast it reads
 * the helper's orientation and, only when that differs from the last value seen, injects a
 * JavaScript call to window.ormmaview.fireChangeEvent carrying it.
 */
package com.mad.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.OrientationHelper;

public class OrmmaConfigurationBroadcastReceiver extends BroadcastReceiver {
    private OrientationHelper orientationHelper;
    /**
     * Starts at 0, so a first reading of 0 fires no event.
     */
    private int lastOrientation;

    public OrmmaConfigurationBroadcastReceiver(OrientationHelper orientationHelper) {
        this.orientationHelper = orientationHelper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            int currentOrientation = this.orientationHelper.getOrientation();
            if (currentOrientation != this.lastOrientation) {
                this.lastOrientation = currentOrientation;
                String injectable = "window.ormmaview.fireChangeEvent({ orientation: " + this.lastOrientation + "});";
                this.orientationHelper.view.injectJavascript(injectable);
            }
        }
    }
}
