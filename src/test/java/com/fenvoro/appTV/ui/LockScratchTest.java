package com.fenvoro.appTV.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import standin.ShadowBrowserClient;
import unnamed.InternetLock;

@RunWith(RobolectricTestRunner.class)
public class LockScratchTest {
    Activity host;
    @Before public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        LemonUtilities.setApplicationContext(host.getApplicationContext());
        BrowserClient.getOrCreate(host, null, (BrowserClient.ClientCallbacks) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BrowserClient.ClientCallbacks.class}, (pr, m, ar) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null), "key", false);
    }
    @After public void tearDown() { ShadowBrowserClient.reset(); }

    @Test public void setPasscode() {
        Intent i = new Intent(host, TVEnterPasscodeActivity.class).setAction("ForChangePasscode");
        ActivityController<TVEnterPasscodeActivity> c = Robolectric.buildActivity(TVEnterPasscodeActivity.class, i).setup();
        TVEnterPasscodeActivity a = c.get();
        EditText e = a.findViewById(R.id.tv_enter_passcode_passcode_text_control);
        TextView p = a.findViewById(R.id.tv_enter_passcode_prompt_text_view);
        System.out.println(p.getText());
        e.setText("1234"); System.out.println(p.getText());
        e.setText("9999"); System.out.println(p.getText());
        e.setText("1234"); e.setText("1234");
        System.out.println(a.isFinishing() + " " + shadowOf(a).getResultCode() + " " + InternetLock.checkPasscode("1234"));
    }

    @Test public void settings() {
        Intent i = new Intent(host, TVSettingsActivity.class).setAction("AdBlockerSettings");
        ActivityController<TVSettingsActivity> c = Robolectric.buildActivity(TVSettingsActivity.class, i).setup();
        TVSettingsActivity a = c.get();
        unnamed.SettingsFragment f = (unnamed.SettingsFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
        System.out.println(f + " " + f.getActions().size() + " sel=" + f.getSelectedActionPosition());
        f.onGuidedActionClicked(f.getActions().get(0));
        System.out.println(a.isFinishing() + " " + ((ShadowBrowserClient) Shadow.extract(BrowserClient.getInstance())).settings.get("AdBlocker"));
    }
}
