/*
 * Shows a masked passcode prompt for three uses: unlocking for use, unsetting the passcode, and
 * changing it. launch guards against a second copy through a static flag and a check of the top
 * running activity, then maps the action code to an intent action. onCreate clears that flag and
 * picks the starting mode and prompt from the action. Typing reaches verifyPasscode from the text
 * watcher at four characters, or from the keyboard-result receiver for other lengths. For a
 * change, verifyPasscode steps passcodeMode through verify-old, enter-new and confirm; the other
 * actions need one correct entry. Success finishes with RESULT_OK and the launching intent.
 */
package com.fenvoro.appTV.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.puffinTV.YouTube.R;

import unnamed.Analytics;
import unnamed.InternetLock;

public class TVEnterPasscodeActivity extends TVSubActivity {

    /**
     * Shows every character of the passcode field as the mask character and keeps the real length,
     * so cursor positions and selection still line up with the hidden text.
     */
    final class PasscodeTransformationMethod implements TransformationMethod {

        /**
         * Character shown in place of every typed character.
         */
        private char maskChar = '\u2022';

        final class MaskedCharSequence implements CharSequence {

            private final CharSequence source;

            public MaskedCharSequence(final CharSequence source) {
                this.source = source;
            }

            @Override
            public final char charAt(final int index) {
                // The index is ignored because every position shows the same mask.
                return maskChar;
            }

            @Override
            public final int length() {
                return source.length();
            }

            @Override
            public final CharSequence subSequence(final int start, final int end) {
                // Sub-ranges are wrapped again so they stay masked.
                return new MaskedCharSequence(source.subSequence(start, end));
            }
        }

        @Override
        public final CharSequence getTransformation(final CharSequence source, final View view) {
            return new MaskedCharSequence(source);
        }

        @Override
        public final void onFocusChanged(final View view, final CharSequence sourceText,
                                         final boolean focused, final int direction,
                                         final Rect previouslyFocusedRect) {
        }

    }

    private static boolean passcodeLaunching = false;

    /**
     * action is also the request code, so the caller's onActivityResult receives 401, 402 or 403.
     * A 401 launch is skipped while the lock is not engaged, and any launch is skipped while
     * passcodeLaunching is set; that flag stays set until onCreate clears it.
     */
    public static void launch(final Context context, final int action) {
        if (action == 401
                && !InternetLock.isLocked()) {
            return;
        }
        if (passcodeLaunching) {
            return;
        }

        // Check if passcode activity has been launched
        final Context appContext = LemonUtilities.getApplicationContext();
        final ActivityManager am = (ActivityManager) appContext.getSystemService(
                Activity.ACTIVITY_SERVICE);
        // Takes the first entry of the running-task list and compares the class name of its top
        // activity with this class, so a prompt already showing is not stacked again.
        final ActivityManager.RunningTaskInfo topTaskInfo = am.getRunningTasks(1).get(0);
        final String topActivityName = topTaskInfo.topActivity.getClassName();

        if (topActivityName.equals(TVEnterPasscodeActivity.class.getCanonicalName())) {
            // Passcode activity has been launched, do nothing
            return;
        } else {
            // mark as launching passcode activity
            passcodeLaunching = true;
        }

        final Activity activity = (Activity) context;
        final Intent intent = new Intent(activity.getApplicationContext(),
                TVEnterPasscodeActivity.class);
        String actionName = null;
        // Only 401, 402 and 403 get an action name; any other code starts the activity with no
        // action set.
        switch (action) {
            case 401:
                actionName = "ForUse";
                break;
            case 402:
                actionName = "ForUnsetPasscode";
                break;
            case 403:
                actionName = "ForChangePasscode";
                break;
        }
        if (actionName != null) {
            intent.setAction(actionName);
        }
        activity.startActivityForResult(intent, action);
    }

    /**
     * Both the manufacturer and the device name must match exactly.
     */
    private static boolean isAisQ201Device() {
        return Build.MANUFACTURER.equals("AIS") && Build.DEVICE.equals("q201");
    }

    /**
     * Receives the outcome of showSoftInput on mHandler. When the keyboard was already showing, it
     * handles an entry whose length is neither 0 nor 4, since the text watcher has already acted
     * on four characters. For example, "12" followed by the centre key in mode 0 shows the error
     * prompt and clears the field, while in mode 2 the entry goes to verifyPasscode.
     */
    class ShowKeyboardResultReceiver extends ResultReceiver {

        public ShowKeyboardResultReceiver() {
            // mHandler is assigned during field initialisation, before any receiver can be made in
            // onKey, so results are posted to the thread that created the activity.
            super(mHandler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                // On AIS Q201, ignore results right after a text change
                if (isAisQ201Device()
                        && System.currentTimeMillis() - lastTextChangeTime < 500) {
                    return;
                }

                String passcode = passcodeEditText.getText().toString();
                if (passcode.length() != 4 && passcode.length() != 0) {
                    if (passcodeMode == 2) {
                        verifyPasscode(passcode);
                        return;
                    }
                    promptTextView.setText(R.string.tv_enter_passcode_prompt_for_use_after_error);
                    passcodeEditText.setText("");
                }
            }
        }
    }

    private Context mContext = this;

    private View rootView = null;
    private TextView promptTextView = null;
    private EditText passcodeEditText = null;

    /**
     * 0: verify current passcode
     * 1: enter new passcode
     * 2: confirm new passcode
     */
    private int passcodeMode = 0;

    /**
     * The new passcode held between modes 1 and 2; it is set back to null when the confirmation
     * does not match.
     */
    private String firstPasscode = null;

    /**
     * Wall-clock time of the last edit, read by the receiver's 500 ms window.
     */
    private long lastTextChangeTime = 0;

    private Handler mHandler = new Handler();
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launching is done
        passcodeLaunching = false;

        // The views below are found in this layout and are used by every later callback, so this
        // has to run before the listeners are attached.
        rootView = LayoutInflater.from(this).inflate(R.layout.tv_enter_passcode, null);
        setContentView(rootView);

        promptTextView = (TextView) rootView.findViewById(R.id.tv_enter_passcode_prompt_text_view);
        passcodeEditText = (EditText) rootView.findViewById(R.id.tv_enter_passcode_passcode_text_control);
        passcodeEditText.setTransformationMethod(new PasscodeTransformationMethod());

        if (isAisQ201Device()) {
            // On that device the field accepts digits only.
            passcodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        passcodeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // The time is stored before verifying, so the receiver's window also covers edits
                // made by verifyPasscode.
                lastTextChangeTime = System.currentTimeMillis();

                String passcode = editable.toString();
                // Verification starts as soon as four characters are present. verifyPasscode then
                // clears the field, which calls this method again with an empty string that only
                // updates the timestamp.
                if (passcode.length() >= 4) {
                    verifyPasscode(passcode);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

        });

        passcodeEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Enter and centre presses are consumed on both down and up, so the field never
                // acts on them itself; on release they ask for the soft keyboard, and the receiver
                // handles the result.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                        return true;
                    }
                } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {

                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                        final View currentFocus = getCurrentFocus();
                        if (currentFocus != null) {
                            final InputMethodManager manager =
                                    (InputMethodManager) getSystemService(
                                            Context.INPUT_METHOD_SERVICE);
                            manager.showSoftInput(currentFocus,
                                    0,
                                    new ShowKeyboardResultReceiver());
                        }
                        return true;
                    }
                }

                return false;
            }

        });

        // The intent action chooses the starting mode. A change with an existing passcode begins
        // by verifying it (mode 0); without one, it goes straight to entering a new one (mode 1).
        if (getIntent().getAction().equals("ForChangePasscode")) {
            if (InternetLock.hasPasscode()) {
                // InternetLock has registered passcode, verify current passcode first
                passcodeMode = 0;
                promptTextView.setText(R.string.tv_enter_passcode_prompt_for_change_settings);
                passcodeEditText.setHint(R.string.tv_enter_passcode_hint_for_change_settings);
            } else {
                // InternetLock has no passcode registered, enter new passcode
                passcodeMode = 1;
                promptTextView.setText(R.string.tv_enter_passcode_prompt_for_change);
                passcodeEditText.setHint(R.string.tv_enter_passcode_hint_for_change);
            }
        } else if (getIntent().getAction().equals("ForUnsetPasscode")) {
            // verify current passcode
            passcodeMode = 0;
            promptTextView.setText(R.string.tv_enter_passcode_prompt_for_change_settings);
            passcodeEditText.setHint(R.string.tv_enter_passcode_hint_for_change_settings);
        } else {
            // With the lock not engaged, the activity cancels itself. finish does not return, so
            // the prompt setup below still runs. When the lock is engaged, usage is reset before
            // asking.
            if (!InternetLock.isLocked()) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                InternetLock.resetUsage();
            }
            // Verify current passcode
            passcodeMode = 0;
            promptTextView.setText(R.string.tv_enter_passcode_prompt_for_use);
            passcodeEditText.setHint(R.string.tv_enter_passcode_hint_for_use);
        }

        // One event per action: EnterPasscodeForUse, ...ForChangePasscode, ...ForUnsetPasscode.
        Analytics.sendFeatureEvent("EnterPasscode" + getIntent().getAction(), "TVEnterPasscodeActivity");
    }

    private void hideKeyboard() {
        // The keyboard is only hidden on Fire OS
        if (!LemonUtilities.isFireOs()) {
            return;
        }

        // Without a focused view there is no window token to hide from, so nothing happens.
        final View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            final InputMethodManager manager =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * For a change, the steps run like this: mode 0 with the right old code moves to 1; "2222" is
     * stored and moves to 2; "2223" does not match, clears the stored code and returns to 1;
     * "2222" then "2222" saves it and finishes with RESULT_OK. A wrong old code keeps mode 0. For
     * the other actions, one check either finishes or shows the error.
     */
    private void verifyPasscode(String passcode) {
        if (getIntent().getAction().equals("ForChangePasscode")) {
            switch (passcodeMode) {
                case 0:
                    // first step, verify old passcode
                    if (InternetLock.checkPasscode(passcode)) {
                        passcodeMode = 1;
                        promptTextView.setText(R.string.tv_enter_passcode_prompt_for_change);
                        passcodeEditText.setHint(R.string.tv_enter_passcode_hint_for_change);
                        hideKeyboard();
                    } else {
                        promptTextView.setText(R.string.tv_enter_passcode_prompt_for_use_after_error);
                        passcodeEditText.setHint(R.string.tv_enter_passcode_hint_for_use);
                    }
                    break;
                case 1:
                    // enter first passcode
                    firstPasscode = passcode;
                    passcodeMode = 2;
                    promptTextView.setText(R.string.tv_enter_passcode_prompt_for_confirm);
                    passcodeEditText.setHint(R.string.tv_enter_passcode_hint_for_confirm);
                    hideKeyboard();
                    break;
                case 2:
                    // enter confirm passcode
                    if (firstPasscode.equals(passcode)) {
                        // The stored new passcode is saved only after the second entry matches it.
                        InternetLock.setPasscode(firstPasscode);

                        hideKeyboard();

                        InternetLock.markUsed();
                        // Returns the launching intent as the result data, so the caller gets back
                        // the action it started with.
                        setResult(RESULT_OK, getIntent());
                        finish();
                    } else {
                        // mismatch, back to entering the new passcode
                        firstPasscode = null;
                        passcodeMode = 1;
                        promptTextView.setText(R.string.tv_enter_passcode_prompt_for_change_after_mismatch);
                        passcodeEditText.setHint(R.string.tv_enter_passcode_hint_for_change);
                        hideKeyboard();
                    }
                    break;
            }
            // Every change step ends with an empty field, so the next entry starts fresh.
            passcodeEditText.setText("");
        } else {
            // Use and unset both need only the current passcode; clearing it for unset is done by
            // the caller when it receives RESULT_OK.
            if (InternetLock.checkPasscode(passcode)) {
                InternetLock.markUsed();
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                promptTextView.setText(R.string.tv_enter_passcode_prompt_for_use_after_error);
                passcodeEditText.setText("");
                passcodeEditText.setHint(R.string.tv_enter_passcode_hint_for_use);
                hideKeyboard();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A partial entry is not kept across a pause and resume.
        passcodeEditText.setText("");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Once a change has passed step 0, leaving the screen finishes it with no result set, so
        // the caller sees RESULT_CANCELED and a new change starts again by verifying the old
        // passcode.
        if (getIntent().getAction().equals("ForChangePasscode")) {
            if (passcodeMode != 0) {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // D-pad presses are swallowed so focus cannot move off the passcode field.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Each D-pad release puts focus back on the field.
                passcodeEditText.requestFocus();
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back cancels an unset or a change, but in the ForUse prompt it is swallowed, so
                // the prompt cannot be dismissed without the passcode.
                if (!getIntent().getAction().equals("ForUse")) {
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                }
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onSearchRequested() {
        // Search is consumed and nothing opens.
        return true;
    }
}
