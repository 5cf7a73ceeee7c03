/*
 * Shows a page-crash notice with a reason message, a report checkbox and continue and close
 * buttons. The message comes from the CrashReason's string resource. The checkbox starts from a
 * boolean in the default shared preferences, which is true when unset, and each click on it writes
 * its new state back under the same key. The buttons only forward to the PageCrashListener.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

//
// A view to notify user page crashed and decide if user would like to send report or not.
//
public class PageCrashView extends FrameLayout {
    private static final String LOGTAG = PageCrashView.class.getCanonicalName();

    /**
     * None carries 0 instead of a string resource; the constructor then leaves the message empty.
     */
    public enum CrashReason {
        None(0),
        BrowserCrashed(AppResources.String.page_crash_msg_browser_crashed),
        FlashCrashed(AppResources.String.page_crash_msg_flash_crashed),
        MemoryLimitExceed(AppResources.String.page_crash_msg_memory_limit_exceed);

        /**
         * String resource id for the crash message, or 0 for None.
         */
        public final int messageResId;

        CrashReason(int messageResId) {
            this.messageResId = messageResId;
        }
    }

    public interface PageCrashListener {
        void onContinue();

        void onClose();
    }

    Context mContext;
    CrashReason reason;
    PageCrashListener listener;
    TextView messageView;
    CheckBox reportCheckBox;
    Button continueButton;
    Button closeButton;


    /**
     * reason must be non-null, since its resource id is read directly; listener must be non-null
     * before either button is clicked.
     */
    public PageCrashView(Context context, CrashReason reason, PageCrashListener listener) {
        super(context);
        mContext = context;
        this.reason = reason;
        this.listener = listener;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(AppResources.Layout.page_crash, this);

        messageView = (TextView) findViewById(AppResources.Id.msg);
        reportCheckBox = (CheckBox) findViewById(AppResources.Id.checkbox_report_issue);
        continueButton = (Button) findViewById(AppResources.Id.btn_continue);
        closeButton = (Button) findViewById(AppResources.Id.btn_close);

        if (reason.messageResId != 0) {
            messageView.setText(reason.messageResId);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The same key is written by the checkbox handler, so each new view starts with the user's
        // last choice, or checked the first time.
        boolean isReportIssue = pref.getBoolean("PAGE_CRASH_REPORT_ISSUE", true);
        reportCheckBox.setChecked(isReportIssue);

        // The listener is read from the field at click time, so the button calls whatever listener
        // the field then holds.
        continueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PageCrashListener pageCrashListener = PageCrashView.this.listener;
                reportCheckBox.isChecked();
                pageCrashListener.onContinue();
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PageCrashListener pageCrashListener = PageCrashView.this.listener;
                reportCheckBox.isChecked();
                pageCrashListener.onClose();
            }
        });

        // Saves the state on every click; apply writes asynchronously, so the new value is visible
        // in memory at once but reaches disk later.
        reportCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("PAGE_CRASH_REPORT_ISSUE", reportCheckBox.isChecked());
                editor.apply();
            }
        });
    }
}
