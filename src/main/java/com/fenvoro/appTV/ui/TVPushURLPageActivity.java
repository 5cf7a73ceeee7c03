/*
 * Shows a push link for the current token as text and as a QR code, then polls a count every 5
 * seconds and closes the page with RESULT_OK once that count moves off the first value seen.
 * onResume blanks the text and calls refreshPushUrl, which takes the client's lock and either
 * fetches a token or uses the one it holds. Its callback builds the link and passes it to showUrl,
 * which draws the QR code and starts the poll. onPause stops the poll and clears resumed so late
 * answers are dropped, and the new-link button stops the poll, resets the baseline and may drop a
 * token before refreshing.
 */
package com.fenvoro.appTV.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;

import com.fenvoro.appTV.data.JicamaClient;
import com.fenvoro.appTV.data.TokenCallback;
import com.fenvoro.appTV.data.UnlockingCallback;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.PuffinSubActivity;
import com.fenvoro.puffinTV.YouTube.R;

import unnamed.Analytics;
import unnamed.QrCodeGenerator;

public class TVPushURLPageActivity extends PuffinSubActivity {
    /**
     * Activity context for the toast in refreshPushUrl's error callback, where a bare this would
     * be the callback object.
     */
    private Context mContext = this;
    private View rootView = null;
    private TextView urlTextView = null;
    private Button newLinkButton = null;

    Handler mHandler = new Handler();

    /**
     * Baseline count for the poll; -1 means none yet, so the next answer becomes the baseline
     * instead of closing the page.
     */
    int pushVersion = -1;
    Runnable pollRunnable = null;
    /** Between onResume and onPause; a poll answer arriving outside that neither polls on nor closes. */
    private boolean resumed = false;

    private ImageView qrCodeImageView = null;

    /**
     * context must be an Activity, since it is cast unchecked; the page starts for a result with
     * request code 1 and a scene transition.
     */
    public static void start(Context context) {
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity.getApplicationContext(), TVPushURLPageActivity.class);
        activity.startActivityForResult(intent, 1, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = LayoutInflater.from(this).inflate(R.layout.tv_push_url_page, null);
        setContentView(rootView);

        Analytics.sendFeatureEvent("OpenPushURLPage", "TVPushURLPageActivity");

        qrCodeImageView = (ImageView) rootView.findViewById(R.id.push_qrcode_image_view);
        urlTextView = (TextView) rootView.findViewById(R.id.push_page_url_text_view);

        newLinkButton = (Button) rootView.findViewById(R.id.push_page_get_new_link_button);
        newLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping the poll and resetting the baseline first keeps a count read for the
                // old link from closing the page while the new link loads.
                mHandler.removeCallbacks(pollRunnable);
                pushVersion = -1;

                JicamaClient client = JicamaClient.getInstance();

                boolean cleared = false;
                long timeLeft = 0;

                // A valid token may only be replaced once it is older than one hour
                if (client.isTokenValid()) {
                    // Example: a token stamped 61 minutes ago gives 3600000 - 3660000 = -60000, so
                    // it is cleared; one stamped 10 minutes ago leaves 3000000 ms and is kept.
                    // Without a valid token timeLeft stays 0, which skips the clearing too.
                    timeLeft = 3600000L - (System.currentTimeMillis() - client.tokenTimestamp);
                }

                if (timeLeft < 0) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(LemonUtilities.getApplicationContext());
                    SharedPreferences.Editor editor = pref.edit();

                    // Both the stored preference keys and the in-memory token are cleared, so
                    // neither copy is reused.
                    editor.remove("Jicama_Token");
                    editor.remove("Jicama_TokenForApiBaseUrl");
                    editor.remove("Jicama_TokenForApiVersion");
                    editor.remove("Jicama_Token_Timestamp");

                    editor.commit();

                    client.token = null;
                    client.tokenTimestamp = 0;

                    cleared = true;
                }

                if (!cleared) {
                    // Shown whenever nothing was cleared; the refresh below runs either way.
                    Toast.makeText(LemonUtilities.getApplicationContext(), R.string.tv_toast_can_not_refresh_push_link_now, Toast.LENGTH_SHORT).show();
                }

                refreshPushUrl();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        mHandler.removeCallbacks(pollRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Blanks the text while the token answer is pending; showUrl returns early on an empty
        // string, so no poll starts from this call.
        showUrl("");
        refreshPushUrl();
    }

    private void refreshPushUrl() {
        JicamaClient client = JicamaClient.getInstance();
        JicamaClient.OnResultCallback showUrlCallback = new JicamaClient.OnResultCallback() {
            @Override
            public void onResult(Object result) {
                JicamaClient client = JicamaClient.getInstance();
                String url;
                // Both branches fill the {{TOKEN}} placeholder of a template: the default server
                // uses a full link, any other a path template passed with client.getEndpoint().
                if (JicamaClient.isDefaultServer())
                    url = client.buildTokenUrl("http://t.push.example/{{TOKEN}}", "");
                else
                    url = client.buildTokenUrl("/push/?token={{TOKEN}}", client.getEndpoint());
                showUrl(url);
            }

            @Override
            public void onError(String errorString) {
                // No link to show; the new-link button asks again.
                Toast.makeText(mContext, R.string.tv_toast_try_again, Toast.LENGTH_SHORT).show();
            }
        };

        // The lock taken here is not released in this method; it travels with the client into
        // UnlockingCallback, which wraps showUrlCallback, so the fetched-token and held-token
        // paths both end in that wrapper.
        client.lock.lock();
        JicamaClient.OnResultCallback unlockingCallback = new UnlockingCallback(client, showUrlCallback);
        if (!client.isTokenValid()) {
            client.service.getToken(new TokenCallback(client, unlockingCallback));
        } else {
            unlockingCallback.onResult(client.token);
        }
    }

    private void showUrl(String urlString) {
        if (urlString == null) urlString = "";
        urlTextView.setText(urlString);

        // Longer links get smaller text: over 53 characters 14dip, 27 to 53 characters 18dip, 26
        // or fewer 20dip, so a 40-character link gets 18dip.
        if (urlString.length() > 53) {
            urlTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        } else if (urlString.length() > 26) {
            urlTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        } else {
            urlTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        }

        if (urlString.isEmpty()) {
            return;
        }

        QrCodeGenerator qrCodeGenerator = new QrCodeGenerator(urlString);
        Bitmap qrCodeBitmap = qrCodeGenerator.encode().toBitmap();
        qrCodeImageView.setImageBitmap(qrCodeBitmap);

        // Replaces the poll chain for any earlier link.
        if (pollRunnable != null) {
            mHandler.removeCallbacks(pollRunnable);
        }

        // Polls every 5 seconds and closes the page once the reported value changes
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                JicamaClient client = JicamaClient.getInstance();
                client.fetchCount(new JicamaClient.OnResultCallback<Integer>() {
                    @Override
                    public void onResult(Integer result) {
                        // A null result ends the chain, since nothing reschedules it. So does an
                        // answer that arrives after onPause.
                        if (result == null || !resumed) {
                            return;
                        }

                        int count = result;
                        // Example: baseline -1 and an answer of 3 stores 3 and polls again in 5000
                        // ms; a later 3 polls again; a 4 closes the page.
                        if (pushVersion == -1 || count == pushVersion) {
                            pushVersion = count;
                            mHandler.removeCallbacks(pollRunnable);
                            mHandler.postDelayed(pollRunnable, 5000);
                        } else {
                            Analytics.sendTouchEvent("Close_ByUpdateDetection", "TVPushURLPageActivity");
                            // Closing is posted to mHandler so setResult and finish run on its
                            // thread, whichever thread delivered the answer.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String errorString) {
                        // A failed fetch polls again in 5000 ms, as an unchanged count does,
                        // unless the page has been paused meanwhile.
                        if (resumed) {
                            mHandler.removeCallbacks(pollRunnable);
                            mHandler.postDelayed(pollRunnable, 5000);
                        }
                    }
                });
            }
        };
        // The first poll runs at once on the current thread; later ones come from mHandler.
        pollRunnable.run();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back always closes with RESULT_OK, the same result as the update-driven close, and
            // consumes the key.
            case KeyEvent.KEYCODE_BACK:
                Analytics.sendTouchEvent("Close_ByBackButton", "TVPushURLPageActivity");
                setResult(RESULT_OK);
                finish();
                return true;

            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning true claims the search key without starting a search on this page.
        return true;
    }
}
