/*
 * Shows one of three two-choice TV settings screens (overscan fix, internet lock, ad blocker) in
 * its own activity, started for a result. launchForResult turns the request code into an intent
 * action, and onCreate turns that action back into the matching SettingsFragment. Each fragment
 * builds a header, adds an item with value 1 (enabled) and then one with value 0 (disabled), and
 * preselects the one matching the current state. On selection the overscan and ad blocker
 * fragments write a boolean to the default SharedPreferences, the internet lock fragment returns
 * the value to the caller as a result extra, and each one then closes the activity.
 */
package com.fenvoro.appTV.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityOptionsCompat;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

import java.util.List;

import unnamed.Analytics;
import unnamed.ColorUtils;
import unnamed.InternetLock;
import unnamed.SettingItem;
import unnamed.SettingsFragment;
import unnamed.SettingsHeader;

public class TVSettingsActivity extends TVSubActivity {
    /**
     * The context must be an Activity, or the cast fails. Only request codes 601, 602 and 603 get
     * an action, for example 602 gives "InternetLockSettings". Any other code starts the activity
     * with no action, and onCreate then finishes it at once.
     */
    public static void launchForResult(Context context, int requestCode) {
        InternetLock.markUsed();
        Activity activity = (Activity)context;

        Intent intent = new Intent(activity.getApplicationContext(), TVSettingsActivity.class);

        String action = null;
        switch (requestCode) {
            case 601:
                action = "OverscanFixSettings";
                break;

            case 602:
                action = "InternetLockSettings";
                break;

            case 603:
                action = "AdBlockerSettings";
                break;
        }

        if (action != null) {
            intent.setAction(action);
        }

        // The scene transition bundle pairs with finishAfterTransition in the fragments, so the
        // close animates back on API 21 and later.
        activity.startActivityForResult(
            intent,
            requestCode,
            ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is chosen only on first creation; on recreation the framework restores the
        // fragment already shown.
        if (savedInstanceState == null) {
            if ("OverscanFixSettings".equals(getIntent().getAction())) {
                SettingsFragment.show(this, new OverscanFixSettingsFragment());
            } else if ("InternetLockSettings".equals(getIntent().getAction())) {
                SettingsFragment.show(this, new InternetLockSettingsFragment());
            } else if ("AdBlockerSettings".equals(getIntent().getAction())) {
                SettingsFragment.show(this, new AdBlockerSettingsFragment());
            } else {
                // An action that is unknown or missing leaves nothing to show, so the activity
                // closes.
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Calls markUsed whether or not the lock is set, unlike the superclass, which calls it
        // only when unlocked.
        InternetLock.markUsed();
    }

    /**
     * Every item gets flag bit 2 and uses value as its id. Items keep their insertion order, so
     * the first item added is index 0, which the setSelectedIndex calls depend on.
     */
    private static void addItem(List<SettingItem> items, long value, String title, String description) {
        SettingItem.SettingItemBuilder builder = new SettingItem.SettingItemBuilder();
        builder.value = value;
        builder.title = title;
        builder.mDescription = description;
        // Turn flag bit 2 on.
        builder.flags |= 2;
        items.add(builder.build());
    }

    public static final class InternetLockSettingsFragment extends SettingsFragment {

        @Override
        public final SettingsHeader.SettingsHeaderData createHeader() {
            Analytics.sendFeatureEvent("OpenSetting_InternetLock", "TVSettingsActivity.InternetLockSettingsFragment");

            return new SettingsHeader.SettingsHeaderData(
                    getString(R.string.tv_settings_internet_lock_title),
                    getString(R.string.tv_settings_internet_lock_description),
                    getString(R.string.tv_settings_title),
                    ColorUtils.getDrawable(
                        LemonUtilities.getApplicationContext(),
                        R.drawable.icon_password));
        }

        @Override
        public final void addItems(List<SettingItem> items) {
            // Only the label of the value-1 item depends on whether a passcode exists; its value
            // is 1 in both cases.
            if (InternetLock.hasPasscode()) {
                addItem(items, 1L,
                        getString(R.string.tv_settings_internet_lock_action_change_passcode),
                        getString(R.string.tv_settings_internet_lock_description_change_passcode));
            } else {
                addItem(items, 1L,
                        getString(R.string.tv_settings_internet_lock_action_enabled),
                        getString(R.string.tv_settings_internet_lock_description_enabled));
            }

            addItem(items, 0L,
                    getString(R.string.tv_settings_internet_lock_action_disabled),
                    getString(R.string.tv_settings_internet_lock_description_disabled));
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View ret = super.onCreateView(inflater, container, savedInstanceState);
            // Index 0 is the value-1 item, so a stored passcode preselects it and no passcode
            // preselects "disabled".
            setSelectedIndex(InternetLock.hasPasscode()?0:1);
            return ret;
        }

        @Override
        public final void onItemSelected(SettingItem item) {
            boolean enabled = item.value == 1L;
            Analytics.sendTouchEvent("Selected_" + (enabled?"Enabled":"Disabled"), "TVSettingsActivity.InternetLockSettingsFragment");

            // No preference is written here. The selected value (1 or 0, as a long) is put on the
            // activity's own launch intent, and that intent is sent back as the result data under
            // "ExtraResultSelectedID".
            getActivity().getIntent().putExtra("ExtraResultSelectedID", item.value);
            getActivity().setResult(RESULT_OK, getActivity().getIntent());
            // finishAfterTransition exists only from API 21, so older devices use a plain finish.
            if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                getActivity().finishAfterTransition();
            } else {
                getActivity().finish();
            }
        }
    }

    public static final class OverscanFixSettingsFragment extends SettingsFragment {

        @Override
        public final SettingsHeader.SettingsHeaderData createHeader() {
            Analytics.sendFeatureEvent("OpenSetting_OverscanFix", "TVSettingsActivity.OverscanFixSettingsFragment");

            return new SettingsHeader.SettingsHeaderData(
                    getString(R.string.tv_settings_overscan_fix_title),
                    getString(R.string.tv_settings_overscan_fix_description),
                    getString(R.string.tv_settings_title),
                    ColorUtils.getDrawable(
                        LemonUtilities.getApplicationContext(),
                        R.drawable.icon_overscan));
        }

        @Override
        public final void addItems(List<SettingItem> items) {
            addItem(items, 1L,
                    getString(R.string.tv_settings_overscan_fix_action_enabled),
                    getString(R.string.tv_settings_overscan_fix_description_enabled));

            addItem(items, 0L,
                    getString(R.string.tv_settings_overscan_fix_action_disabled),
                    getString(R.string.tv_settings_overscan_fix_description_disabled));
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View ret = super.onCreateView(inflater, container, savedInstanceState);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // A missing key reads as false, giving index 1, the disabled item.
            boolean overscanFixEnabled = pref.getBoolean("overscan_fix", false);
            setSelectedIndex(overscanFixEnabled?0:1);

            return ret;
        }

        @Override
        public final void onItemSelected(SettingItem item) {
            boolean enabled = item.value == 1L;
            Analytics.sendTouchEvent("Selected_" + (enabled?"Enabled":"Disabled"), "TVSettingsActivity.OverscanFixSettingsFragment");

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putBoolean("overscan_fix", enabled);
            // commit writes synchronously, so the new value is stored before the activity closes.
            editor.commit();
            if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                getActivity().finishAfterTransition();
            } else {
                getActivity().finish();
            }
        }
    }

    public static final class AdBlockerSettingsFragment extends SettingsFragment {

        @Override
        public final SettingsHeader.SettingsHeaderData createHeader() {
            Analytics.sendFeatureEvent("OpenSetting_AdBlocker", "TVSettingsActivity.AdBlockerSettingsFragment");

            return new SettingsHeader.SettingsHeaderData(
                    getString(R.string.tv_settings_ad_blocker_title),
                    getString(R.string.tv_settings_ad_blocker_description),
                    getString(R.string.tv_settings_title),
                    ColorUtils.getDrawable(
                        LemonUtilities.getApplicationContext(),
                        R.drawable.icon_adblock));
        }

        @Override
        public final void addItems(List<SettingItem> items) {
            addItem(items, 1L,
                    getString(R.string.tv_settings_ad_blocker_action_enabled),
                    getString(R.string.tv_settings_ad_blocker_description_enabled));

            addItem(items, 0L,
                    getString(R.string.tv_settings_ad_blocker_action_disabled),
                    getString(R.string.tv_settings_ad_blocker_description_disabled));
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View ret = super.onCreateView(inflater, container, savedInstanceState);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            boolean adBlockerEnabled = pref.getBoolean("enable_ad_blocker", false);
            setSelectedIndex(adBlockerEnabled?0:1);

            return ret;
        }

        @Override
        public final void onItemSelected(SettingItem item) {
            boolean enabled = item.value == 1L;
            Analytics.sendTouchEvent("Selected_" + (enabled?"Enabled":"Disabled"), "TVSettingsActivity.AdBlockerSettingsFragment");

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putBoolean("enable_ad_blocker", enabled);
            // The synchronous commit stores the value before loadSettings runs.
            editor.commit();
            // No result is set here, so the caller learns of the change only through the stored
            // preference.
            BrowserClient.getInstance().loadSettings();

            if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                getActivity().finishAfterTransition();
            } else {
                getActivity().finish();
            }
        }
    }
}
