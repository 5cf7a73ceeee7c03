/*
 * Base activity for the TV sub-screens. It registers the application context with LemonUtilities
 * and JicamaClient before the superclass onCreate runs, and it calls InternetLock.markUsed on
 * pause and on user leave, but only while isLocked returns false.
 */
package com.fenvoro.appTV.ui;

import android.os.Bundle;

import com.fenvoro.appTV.data.JicamaClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.PuffinSubActivity;

import unnamed.InternetLock;

public class TVSubActivity extends PuffinSubActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LemonUtilities.setApplicationContext(getApplicationContext());
        JicamaClient.setContext(getApplicationContext());

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        markLockUsedIfUnlocked();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        markLockUsedIfUnlocked();
    }

    private static void markLockUsedIfUnlocked() {
        if (!InternetLock.isLocked()) {
            InternetLock.markUsed();
        }
    }
}
