/*
 * Registers this application with Chromium's ApplicationStatus as soon as its base context is
 * attached.
 */
package com.fenvoro.app;

import android.app.Application;
import android.content.Context;

import org.chromium.base.ApplicationStatus;

public class LemonApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ApplicationStatus.initialize(this);
    }
}
