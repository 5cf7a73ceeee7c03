/*
 * Bridges a native browser engine to the Android UI as one process-wide object, created by
 * getOrCreate and rebound to each new activity through attachActivity. Native code calls the
 * *NativeCallback methods to read preferences cached in BrowserSettings, to query the screen,
 * audio, location, storage and network, and to report connection, upgrade, proxy-auth and download
 * events. Those events go on to ClientCallbacks, the registered listener lists and BusRegistry
 * events. Java drives the engine through the native methods. getOrCreate must run before
 * getInstance returns non-null or mActivity is usable, and onDestroy leaves mActivity and
 * callbacks null until the next attach.
 */
package com.fenvoro.lemonade;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.Signature;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.ui.base.ActivityWindowAndroid;

import unnamed.DialogBuilder;
import unnamed.AppManager;
import unnamed.AppResources;
import unnamed.WebViewOverlay;
import unnamed.BusRegistry;
import unnamed.ClientDidConnectEvent;
import unnamed.ClipboardUtil;
import unnamed.ConnectionStateEvent;
import unnamed.DataUsageTracker;
import unnamed.DisplayMode;
import unnamed.DownloadPrompt;
import unnamed.PermissionHelper;
import unnamed.PivotDataChangedEvent;
import unnamed.PuffinPageListener;
import unnamed.ReportConnectionErrorEvent;
import unnamed.ScreenWakeLock;
import unnamed.SearchEngineList;
import unnamed.SearchEngineManager;
import unnamed.TheaterModeEvent;

/**
 * Wrapper class for native singleton BrowserClient
 */
public class BrowserClient implements LocationListener,
        AudioManager.OnAudioFocusChangeListener {
    private static final String LOGTAG = BrowserClient.class.getCanonicalName();

    /**
     * Gigabyte limit for useLargeImageCacheNativeCallback; the comparison there is inclusive.
     */
    private static final float STORAGE_SIZE_IN_GB_THRESHOLD = 2;

    static {
        // The app's start reaches this class first (CertificateInstaller posts a native message).
        System.loadLibrary("puffin");
    }

    // native calls deferred until the client connects
    private static boolean pendingD;
    private static boolean pendingE;
    private static boolean pendingClearAutocomplete;
    private static boolean pendingCd2ct;
    private static boolean pendingCsp;
    private static boolean pendingCat;

    /**
     * A start/stop pair lets attachActivity and onDestroy swap the display listener without
     * knowing its type.
     */
    interface ListeningController {
        void startListening();

        void stopListening();
    }

    // internal implementation of ListeningController
    final class DisplayRotationListener implements DisplayManager.DisplayListener, ListeningController {
        /**
         * Looked up through mActivity on every call, so it needs an attached activity; onDestroy
         * calls stopListening before it nulls mActivity for this reason.
         */
        private DisplayManager getDisplayManager() {
            return (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);
        }

        @Override
        public void startListening() {
            // Callbacks are delivered on mHandler's thread, so mHandler must exist before the
            // first attachActivity, which the constructor ensures.
            if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                getDisplayManager().registerDisplayListener(this, mHandler);
            }
        }

        @Override
        public void stopListening() {
            if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                // Unregistering needs the same instance that was registered; attachActivity keeps
                // it in listeningController for that.
                getDisplayManager().unregisterDisplayListener(this);
            }
        }

        @Override
        public void onDisplayAdded(int displayId) {

        }

        @Override
        public void onDisplayRemoved(int displayId) {

        }

        @Override
        public void onDisplayChanged(int displayId) {
            // Only the default display is handled; onDisplayRotated checks it again and also drops
            // events whose rotation has not changed.
            if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1) && displayId == Display.DEFAULT_DISPLAY) {
                Display display = getDisplayManager().getDisplay(displayId);
                onDisplayRotated(display);
            }
        }
    }

    /**
     * Hooks into the UI layer. attachActivity replaces them and onDestroy sets them to null, so
     * only the callers that null-check (server-not-responding, memory pressure, media player
     * created) are safe after onDestroy.
     */
    public interface ClientCallbacks {
        void onMediaPlayerCreated();

        void onBookmarkExport();

        boolean shouldSuppressSuggestUpgrade(String versionBranch, String upgradeUrl);

        boolean shouldSuppressRequireUpgrade(String versionBranch, String upgradeUrl);

        void onDownloadRequested(DownloadPrompt request);

        void setDownloadState(String downloadId, String filename, String state, String errorCode);

        void setDownloadProgress(String downloadId, long byteReceived);

        void onServerNotResponding(boolean needToWait);

        void setConnected(boolean connected);

        int getTabCount();

        String getAdId();

        void onMemoryPressure();

        boolean interceptView(View view);
    }

    /**
     * Called in registration order by the native connection callbacks; onDestroy clears the list,
     * so listeners must register again after a new attach.
     */
    public interface ConnectionListener {
        void onConnectionStateChanged(int state);

        void onConnectionError(int reason);

        void onClientConnected();
    }

    public interface PivotDataListener {
        void onPivotDataChanged();
    }

    public interface FaviconCallback {
    }

    /**
     * Cache read by native code through the get*SettingNativeCallback getters. The constructor
     * defaults hold only until loadSettings overwrites every field, which the BrowserClient
     * constructor does right after attaching the activity.
     */
    public final class BrowserSettings {
        public boolean mobileBrowser;
        public boolean textReflow;
        public boolean doubleTapToZoom;
        public boolean forceEnableZoom;
        public boolean savePassword;
        // DNT settings
        public boolean doNotTrack;
        public String homePage;
        // overflow scroll settings
        public boolean overflowScroll;
        public boolean httpTunnel;
        public boolean httpTunnelFallback;
        public boolean proxyErrorFallback;

        public boolean enableImageCompression;
        /**
         * Set by loadSettings from the data-savings mode: its default is 3 for OPTIMIZE, 2 for
         * DEFAULT and 0 for CUSTOMIZE.
         */
        public int imageCompressionOccasion;
        public int imageCompressionLevel;

        public int customizedFontSize;

        public boolean popupBlock;

        public boolean adBlocker;
        /**
         * Position of the saved flash mode in the preference values array, or 1 when the saved
         * value matches no entry.
         */
        public int flashMode;
        /**
         * One of 5, 3 or 1, derived in loadSettings from the position in the quality values array;
         * an unmatched value gives 1.
         */
        public int flashQuality;
        public boolean fixedPosition;

        public String searchEngineUrl;

        public BrowserSettings() {
            mobileBrowser = false;
            popupBlock = true;
            adBlocker = false;
            flashMode = 2;
            flashQuality = 3;
            fixedPosition = true;
        }
    }

    @CalledByNative
    public void executeFaviconCallback(int callbackId, int favIconArraySize, String baseSiteUrl) {
        // The lookup and removal happen under faviconLock, so each callback id is consumed at most
        // once; an unknown or already used id returns without effect.
        synchronized (faviconLock) {
            FaviconCallback faviconCallback = faviconCallbacks.get(callbackId);
            if (faviconCallback == null) return;

            faviconCallbacks.remove(callbackId);
        }
    }

    /**
     * A page queued by loadPage is handed back exactly once and then cleared. Otherwise a new page
     * is built with the current activity and page listener.
     */
    protected PuffinPage createBrowserPageNativeCallback(boolean desktopMode) {
        if (pendingPage != null) {
            PuffinPage page = pendingPage;
            pendingPage = null;
            return page;
        }
        return PuffinPage.create(new PuffinPage.Params(mActivity, this, pageListener, desktopMode));
    }

    /**
     * No per-tab data comes from this class: the tab index is ignored and the answers are fixed at
     * -1 and null.
     */
    protected int getTabPageIdNativeCallback(int tabIndex) {
        return -1;
    }

    protected String getTabTitleNativeCallback(int tabIndex) {
        return null;
    }

    protected String getTabUrlNativeCallback(int tabIndex) {
        return null;
    }

    /**
     * Queues the page so the next native page-creation callback reuses it. A null url loads the
     * saved home page.
     */
    public void loadPage(final PuffinPage page, String url, int x, int y) {
        // pendingPage is set before calling into native code so that the next
        // createBrowserPageNativeCallback returns this page instead of building a new one. The
        // size passed is the content view's size in dip, and the forceReload field is passed along
        // unchanged.
        pendingPage = page;
        a(url == null ? settings.homePage : url, PuffinContentView.getInstance().getWidthDip(), PuffinContentView.getInstance().getHeightDip(), x, y, forceReload);
    }

    /**
     * enable=false only removes updates, and only if a manager was obtained before. With
     * highAccuracy=true the settings are active (at most one update per 5000 ms or per 1 m of
     * movement). With highAccuracy=false they are passive (10000 ms or 100 m).
     */
    public void enableLocationProviderNativeCallback(boolean enable,
            boolean highAccuracy) {

        if (enable) {
            long minTime;
            float distance;
            if (highAccuracy) { // Active setting (GPS)
                minTime = 5000;
                distance = 1;
            } else { // Passive setting (Network)
                minTime = 10000;
                distance = 100;
            }

            // Obtained lazily and kept so that a later disable can remove the updates registered
            // here.
            if (locationManager == null) {
                locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
            }
            String provider = LocationManager.NETWORK_PROVIDER;
            // On a TV the network provider is always kept. Elsewhere GPS is chosen when high
            // accuracy is asked for or the network provider is off. Example: highAccuracy false,
            // network off, not a TV gives GPS; the same on a TV stays on network, and the check
            // below then requests nothing.
            if (!LemonUtilities.isTv() && (highAccuracy || !locationManager.isProviderEnabled(provider))) { // fallback using GPS if network is not available.
                provider = LocationManager.GPS_PROVIDER;
            }

            Location loc = null;
            try {
                // When the chosen provider is disabled, nothing is requested and no error is
                // reported.
                if (locationManager.isProviderEnabled(provider)) {
                    loc = locationManager.getLastKnownLocation(provider);
                    new StringBuilder("gps provider=").append(provider).append(" location=").append(loc);
                    long now = System.currentTimeMillis();
                    // A cached fix is forwarded only if it is newer than minTime. With the passive
                    // setting, a fix 8 s old is sent at once and one 12 s old is not; live updates
                    // follow either way.
                    if (loc != null && now - loc.getTime() < minTime)
                        notifyLocation(loc);
                    locationManager.requestLocationUpdates(provider, minTime, distance, this);
                }
            } catch (SecurityException e) {
                locationManager.removeUpdates(this);
                locationManager = null;
            }
        } else if (locationManager != null)// Deactivate
            locationManager.removeUpdates(this);
    }

    /**
     * contains uses equals, so adding the same listener twice leaves a single entry.
     */
    public void addPivotDataListener(PivotDataListener pivotDataListener) {
        if (!pivotDataListeners.contains(pivotDataListener))
            pivotDataListeners.add(pivotDataListener);
    }

    public void addConnectionListener(ConnectionListener connectionListener) {
        if (!connectionListeners.contains(connectionListener))
            connectionListeners.add(connectionListener);
    }

    public void removeConnectionListener(ConnectionListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }

    public boolean isConnected() {
        // Connected means the native state code is exactly 2; every other code counts as not
        // connected.
        return gcs() == 2;
    }

    @CalledByNative
    public int getDeviceWidthNativeCallback() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize gives the size without system decorations; on API 17 and above getRealSize
        // replaces it with the full physical size.
        display.getSize(size);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        }

        return size.x;
    }

    @CalledByNative
    public int getDeviceHeightNativeCallback() {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        }

        return size.y;
    }

    @CalledByNative
    protected int getFullscreenWidthNativeCallback() {
        // The root view's measured width, which is 0 until that view has been laid out.
        return PuffinContentView.getInstance().getRootView().getWidth();
    }

    @CalledByNative
    protected int getFullscreenHeightNativeCallback() {
        return PuffinContentView.getInstance().getRootView().getHeight();
    }

    protected float getScreenDensityNativeCallback() {
        return LemonUtilities.getDensity();
    }

    protected String getDeviceIdNativeCallback() {
        return LemonUtilities.getDeviceId();
    }

    protected String getClientVersionNativeCallback() {
        return LemonUtilities.getVersionName();
    }

    protected int getScreenSizeNativeCallback() {
        return LemonUtilities.getScreenLayoutSize();
    }

    /**
     * Like the getters below, this reads the cached settings field, so native code sees a
     * preference change only after loadSettings runs again.
     */
    public boolean getPopupBlockSettingNativeCallback() {
        return settings.popupBlock;
    }

    public boolean getAdBlockerSettingNativeCallback() {
        return settings.adBlocker;
    }

    public boolean getMobileBrowserSettingNativeCallback() {
        return settings.mobileBrowser;
    }

    public int getFlashModeSettingNativeCallback() {
        return settings.flashMode;
    }

    public int getFlashQualitySettingNativeCallback() {
        return settings.flashQuality;
    }

    public boolean getTextReflowSettingNativeCallback() {
        return settings.textReflow;
    }

    public boolean getDoubleTapToZoomSettingNativeCallback() {
        return settings.doubleTapToZoom;
    }

    public boolean getForceEnableZoomSettingNativeCallback() {
        return settings.forceEnableZoom;
    }

    public boolean getSavePasswordSettingNativeCallback() {
        return settings.savePassword;
    }

    public boolean getHttpTunnelSettingNativeCallback() {
        return settings.httpTunnel;
    }

    public boolean getHttpTunnelFallbackSettingNativeCallback() {
        return settings.httpTunnelFallback;
    }

    public boolean getProxyErrorFallbackSettingNativeCallback() {
        return settings.proxyErrorFallback;
    }

    public boolean getEnableImgCompressionNativeCallback() {
        return settings.enableImageCompression;
    }

    public int getImgCompressionOccasionNativeCallback() {
        return settings.imageCompressionOccasion;
    }

    public int getImgCompressionLevelNativeCallback() {
        return settings.imageCompressionLevel;
    }

    public int getCustomizedFontSizeNativeCallback() {
        return settings.customizedFontSize;
    }

    public boolean getDNTSettingNativeCallback() {
        return settings.doNotTrack;
    }

    public boolean getOverflowScrollSettingNativeCallback() {
        return settings.overflowScroll;
    }

    public boolean getEnableFixedPositionSettingNativeCallback() {
        return settings.fixedPosition;
    }

    public String getSearchEngineNativeCallback() {
        // In academy mode a fixed search template is returned and the saved search engine
        // preference is ignored.
        return LemonUtilities.isAcademy() ? "http://www.browser.example/PuffinAcademy/search/?q={keywords}" : settings.searchEngineUrl;
    }

    /**
     * Each proxy's credentials go to native storage under two keys made from its address and port.
     * Example: address h, port 3128 gives "h:3128:U" for the username and "h:3128:P" for the
     * password.
     */
    public void syncProxyCredentials() {
        ArrayList<ProxySetting> pss = LemonUtilities.getProxySettings();

        for (int i = 0; i < pss.size(); i++) {
            scd(pss.get(i).mAddress + ":" + pss.get(i).mPort + ":U", pss.get(i).mUsername);
            scd(pss.get(i).mAddress + ":" + pss.get(i).mPort + ":P", pss.get(i).mPassword);
        }
    }

    public void syncLocalClipboardNativeCallback() { // Copy from clipboard to puffin
        // The clipboard is read asynchronously; on a failed read nothing is sent.
        ClipboardUtil.readPrimaryClip(mActivity, new ClipboardUtil.ClipTextCallback() {
            @Override
            public void onResult(boolean succeed, CharSequence clip) {
                if (succeed) {
                    w(clip.toString());
                }
            }
        });
    }

    protected void onConnectionStateChangedNativeCallback(int state) {
        // Listeners are notified first, then the same state is posted on the event bus.
        for (int i = 0; i < connectionListeners.size(); i++) {
            connectionListeners.get(i).onConnectionStateChanged(state);
        }

        BusRegistry.post(new ConnectionStateEvent(state));
    }

    protected void onReportConnectionErrorNativeCallback(int reason) {
        for (int i = 0; i < connectionListeners.size(); i++) {
            connectionListeners.get(i).onConnectionError(reason);
        }

        BusRegistry.post(new ReportConnectionErrorEvent(reason));
    }

    /**
     * Replays the calls deferred before the first connection in a fixed order, each flag cleared
     * right after its call runs once. Only states 0 and 2 count as connected. For example, state 1
     * gives setConnected(false) and no onClientConnected, but the bus event is still posted.
     * callbacks is not null-checked here, so an activity must be attached.
     */
    protected void onClientDidConnectNativeCallback(int state) {
        if (pendingE) {
            e();
            pendingE = false;
        }

        if (pendingD) {
            d();
            pendingD = false;
        }

        if (pendingClearAutocomplete) {
            nativeClearAutocompleteData();
            pendingClearAutocomplete = false;
        }

        if (pendingCd2ct) {
            cd2ct();
            pendingCd2ct = false;
        }

        if (pendingCsp) {
            csp();
            pendingCsp = false;
        }

        if (pendingCat) {
            cat();
            pendingCat = false;
        }

        awaitingFirstConnect = false;

        callbacks.setConnected(state == 0 || state == 2);

        if (state == 0 || state == 2) {
            for (int i = 0; i < connectionListeners.size(); i++) {
                connectionListeners.get(i).onClientConnected();
            }
        }

        BusRegistry.post(new ClientDidConnectEvent());
    }

    protected boolean onClientPollNetworkConnectionNativeCallback() {
        // Caches the answer in mIsNetworkReachable; a missing ConnectivityManager or no active
        // network both give false.
        ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            mIsNetworkReachable = activeNetworkInfo != null && activeNetworkInfo.isAvailable();
        } else {
            mIsNetworkReachable = false;
        }
        new StringBuilder("onClientPollNetworkConnectionNativeCallback mIsNetworkReachable=").append(mIsNetworkReachable)
                .append(" this=").append(this);
        return mIsNetworkReachable;
    }

    protected void onBookmarkExportNativeCallback() {
        callbacks.onBookmarkExport();
    }

    protected boolean onBookmarkImportNativeCallback(String inputXML) {
        // Import is never handled here; the input is ignored and false is returned.
        return false;
    }

    /**
     * Skipped when the UI suppresses it. The server URL gets clientType, puffinId and force=0
     * query parameters and opens in an overlay.
     */
    protected void onSuggestUpgradeNativeCallback(final String versionBranch, final String upgradeUrl) {
        if (callbacks.shouldSuppressSuggestUpgrade(versionBranch, upgradeUrl)) return;

        Uri.Builder builder = Uri.parse(upgradeUrl).buildUpon();
        builder.appendQueryParameter("clientType", gct())
                .appendQueryParameter("puffinId", gpi())
                .appendQueryParameter("force", "0");

        upgradeDialog = WebViewOverlay.create(mActivity, builder.toString(), true);
        upgradeDialog.setListener(new WebViewOverlay.Listener() {
            @Override
            public void onError() {
                // Fallback when the overlay fails: the dialog shows versionBranch. OK opens the
                // store page, while cancel or back both call b().
                new DialogBuilder(mActivity)
                        .setTitle(AppResources.String.suggestUpgrade_dialog_title)
                        .setMessage(String.format(mActivity.getString(AppResources.String.suggestUpgrade_dialog_body), versionBranch))
                        .setPositiveButton(AppResources.String.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LemonUtilities.openMarketPage(mActivity);
                            }
                        })
                        .setNegativeButton(AppResources.String.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BrowserClient.this.b();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                BrowserClient.this.b();
                            }
                        })
                        .show();
            }

            @Override
            public void onHide() {
                // Clears the field once the overlay goes away, so upgradeDialog is non-null only
                // while an overlay exists.
                upgradeDialog = null;
            }
        });
    }

    /**
     * Same flow as the suggested upgrade but with force=1, and the overlay is created with false
     * where the suggestion passes true.
     */
    protected void onRequireUpgradeNativeCallback(final String versionBranch, final String upgradeUrl) {
        if (callbacks.shouldSuppressRequireUpgrade(versionBranch, upgradeUrl)) return;

        final Uri.Builder builder = Uri.parse(upgradeUrl).buildUpon();
        builder.appendQueryParameter("clientType", gct())
                .appendQueryParameter("puffinId", gpi())
                .appendQueryParameter("force", "1");

        upgradeDialog = WebViewOverlay.create(mActivity, builder.toString(), false);
        upgradeDialog.setListener(new WebViewOverlay.Listener() {
            @Override
            public void onError() {
                // The fallback dialog cannot be cancelled and has only OK. After opening the store
                // page, the method is posted again so the prompt keeps coming back until
                // shouldSuppressRequireUpgrade returns true or the overlay loads without error.
                new DialogBuilder(mActivity)
                        .setTitle(AppResources.String.requireUpgrade_dialog_title)
                        .setMessage(String.format(mActivity.getString(AppResources.String.requireUpgrade_dialog_body), versionBranch))
                        .setCancelable(false)
                        .setPositiveButton(AppResources.String.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LemonUtilities.openMarketPage(mActivity);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onRequireUpgradeNativeCallback(versionBranch, upgradeUrl);
                                    }
                                });
                            }
                        }).show();
            }

            @Override
            public void onHide() {
                upgradeDialog = null;
            }
        });
    }

    public void onNeedProxyAuthenticationNativeCallback(final int type, final String host, final int port, final String realm) {
        // authentication dialog is already showing
        if (proxyAuthPending)
            return;

        // The flag is set before posting, so a second request arriving before the dialog appears
        // is also dropped.
        proxyAuthPending = true;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Built on mHandler's thread; the message shows host:port and the realm.
                String message = String.format(mActivity.getString(AppResources.String.auth_request), host + ":" + port, realm);
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                View view = inflater.inflate(AppResources.Layout.auth_request_prompt, null);
                TextView tv = (TextView) view.findViewById(AppResources.Id.auth_message);
                final EditText accountName = (EditText) view.findViewById(AppResources.Id.auth_username);
                final EditText password = (EditText) view.findViewById(AppResources.Id.auth_password);
                tv.setText(message);

                new DialogBuilder(mActivity)
                        .setView(view)
                        .setPositiveButton(AppResources.String.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean found = false;
                                ArrayList<ProxySetting> pss = LemonUtilities.getProxySettings();

                                for (int i = 0; i < pss.size(); i++) {
                                    // A proxy matches when its address equals host exactly and its
                                    // port is equal. The first match gets the typed credentials;
                                    // otherwise a new entry with the request's type is appended.
                                    if (pss.get(i).mAddress.equals(host) && pss.get(i).mPort == port) {
                                        pss.get(i).mUsername = accountName.getText().toString();
                                        pss.get(i).mPassword = password.getText().toString();
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {
                                    ProxySetting ps = new ProxySetting();
                                    ps.mType = type;
                                    ps.mAddress = host;
                                    ps.mPort = port;
                                    ps.mUsername = accountName.getText().toString();
                                    ps.mPassword = password.getText().toString();
                                    pss.add(ps);
                                }

                                // Clears the flag, calls orc, then sends every proxy's credentials
                                // to native storage, including the ones just entered.
                                proxyAuthPending = false;
                                orc();
                                syncProxyCredentials();
                            }
                        }).setNegativeButton(AppResources.String.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel and back both call orc and clear the flag, but send no
                        // credentials.
                        orc();
                        proxyAuthPending = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        orc();
                        proxyAuthPending = false;
                    }
                }).show();
            }
        });
    }

    protected void onClientDidRemovePageNativeCallback(PuffinPage page) {
        new StringBuilder("onClientDidRemovePage page=").append(page);
    }

    protected void onPivotPuffinIdChangedNativeCallback() {
        // Native credential storage gets every proxy's credentials again after the id changes.
        syncProxyCredentials();
        for (int i = 0; i < pivotListeners.size(); i++) {
            pivotListeners.get(i);
        }
    }

    protected void onPivotDataChangedNativeCallback() {
        // The constructor registers the two search-engine objects here, and onDestroy does not
        // clear this list.
        for (int i = 0; i < pivotDataListeners.size(); i++) {
            pivotDataListeners.get(i).onPivotDataChanged();
        }

        BusRegistry.post(new PivotDataChangedEvent());
    }

    protected void onPivotPuffinFBInstallReferrerSetNativeCallback() {
    }

    protected String onReceiveWebMessageNativeCallback(String msg) {
        String result = null;
        // Messages have the form Name;key=value;key=value. Keys are matched case-insensitively,
        // and a later key overwrites an earlier one. Example:
        // "QueryDataSavingsDetails;end_date=bad" parses nothing, so queryDetails receives null for
        // both dates.
        if (msg.startsWith("QueryDataSavingsSummary") || msg.startsWith("QueryDataSavingsDetails")) {
            String[] data = msg.split(";");

            Date startDate = null;
            Date endDate = null;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            for (int i = 1; i < data.length; ++i) {
                String[] val = data[i].split("=");
                // Segments that do not split into exactly two parts are skipped, including a value
                // that itself contains "=".
                if (val.length == 2) {
                    if (val[0].equalsIgnoreCase("start_date")) {
                        try {
                            startDate = formatter.parse(val[1]);
                        } catch (ParseException e) {
                        }
                    } else if (val[0].equalsIgnoreCase("end_date")) {
                        try {
                            endDate = formatter.parse(val[1]);
                        } catch (ParseException e) {
                        }
                    }
                }
            }

            if (msg.startsWith("QueryDataSavingsSummary")) {
                result = DataUsageTracker.getInstance().querySummary(startDate, endDate);
            } else {
                result = DataUsageTracker.getInstance().queryDetails(startDate, endDate);
            }
        } else {
            // Gives "" if no first launch time was ever stored. An unrecognised message returns
            // null.
            if (msg.startsWith("QueryFirstLaunchTime")) {
                result = PreferenceManager
                        .getDefaultSharedPreferences(mActivity)
                        .getString("first_launch_time", "");
            } else if (msg.equalsIgnoreCase("GetADID")) {
                result = callbacks.getAdId();
            }
        }
        return result;
    }

    @CalledByNative
    public void onWriteClipboard(String label, String content) {
        ClipboardUtil.writePrimaryClip(mActivity, label, null);
    }

    /**
     * Applied to each entry of mediaPlayers by forEachMediaPlayer, in list order.
     */
    public interface MediaPlayerVisitor {
        void visit(PuffinMediaPlayer mediaPlayer);
    }

    /**
     * Result of the last network poll by onClientPollNetworkConnectionNativeCallback.
     */
    private boolean mIsNetworkReachable;
    /**
     * The current display listener; attachActivity replaces it and onDestroy drops it.
     */
    private ListeningController listeningController;

    /**
     * Non-null only while an upgrade overlay exists; each overlay's onHide sets it back to null.
     */
    WebViewOverlay upgradeDialog = null;

    protected ClientCallbacks callbacks;

    // The activity may go destroyed / recreated in it's life cycle.
    // Need to make sure BrowserClient is updated when this needs to happen
    protected Activity mActivity;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the
     * singleton; keyboard actions, proxy dialogs and upgrade retries run there.
     */
    protected Handler mHandler;
    private PuffinPageListener pageListener;

    /**
     * Rebuilt for each attached activity.
     */
    public ActivityWindowAndroid windowAndroid;

    /**
     * Interval passed to f whenever setLocationUpdatesEnabled(true) is called.
     */
    public int locationIntervalMs = 5000;

    /**
     * Assigned only in getOrCreate and never reset here, so it outlives onDestroy and is reused by
     * the next attach.
     */
    private static BrowserClient instance;
    private int mNativeClass;

    private ArrayList<PivotDataListener> pivotDataListeners;
    private ArrayList<ConnectionListener> connectionListeners;
    private ArrayList<Object> pivotListeners;

    private BrowserSettings settings;

    /**
     * Last rotation seen, kept so repeated display-change events for the same rotation are
     * ignored.
     */
    private int displayRotation = Surface.ROTATION_0;

    /**
     * Iterated by pauseMediaPlayers and forEachMediaPlayer.
     */
    ArrayList<PuffinMediaPlayer> mediaPlayers;
    ArrayList<PepperObjectView> pepperViews;

    // global setting for forcing to reload
    boolean forceReload;

    private boolean locationActive = true; // when this is false, means backgrounded and don't want to update location
    public boolean locationEnabled = true; // user setting for enabling location update

    /**
     * Starts true and is cleared by onClientDidConnectNativeCallback.
     */
    private boolean awaitingFirstConnect = true;

    /**
     * Cleared by licenseCheckFailedNativeCallback; nothing in this class sets it back to true.
     */
    public boolean licenseValid = true;

    public SearchEngineManager searchEngineManager = null;

    /**
     * Set to null after a SecurityException so the next enable obtains it again.
     */
    private LocationManager locationManager = null;

    /**
     * Guards faviconCallbacks, which is keyed by callback id.
     */
    private final Object faviconLock = new Object();
    private Map<Integer, FaviconCallback> faviconCallbacks = new HashMap<>();

    /**
     * One-shot hand-off from loadPage to createBrowserPageNativeCallback.
     */
    PuffinPage pendingPage;

    /**
     * Entry points into the native engine. The static ones, such as ad and ibp used by
     * postNativeMessage and postInfoMessage, need no instance; the others are invoked through the
     * singleton.
     */
    public static native void ad(String jsonStr);

    public static native int gpl();

    public static native String nativeGetNPServer();

    public static native String nativeGetWebHostServer();

    public static native String gct();

    private native void nativeClearAutocompleteData();

    public static native boolean cv(String partialName);

    public static native boolean qev(String partialName);

    private static native void ibp(String message);

    private static native void scf(boolean enabled);

    private native void nativeRespodServerNotResponding(boolean needToWait, boolean debugMsg);

    public native void cfs(String url, String overrideUrl);

    public native void scd(String key, String data);

    public native String lcd(String key);

    public native void rpd();

    public native void rspa();

    public native void rd(String ip, String cookie, String body);

    public native void rpa(String url, String cookie, boolean usePost);

    private native void nativeGrantPermission(int type);

    private native void nativeRevokePermission(int type);

    public native void u();

    public native void c();

    public native boolean gfs();

    public native boolean pfe();

    public native String ggd();

    public native String gpi();

    public native int qpat();

    public native boolean qpage();

    public native String[] qpb();

    public native String qpav();

    public native String qpbv();

    public native String[] qpapp();

    public native String[] qpd(String domain);

    public native boolean qsee();

    public native boolean qee();

    public native void sc();

    public native boolean sc(String domain, String setting);

    public native String[] qst();

    public native boolean iire();

    public native void a();

    public native void aa();

    public native void b();

    public native int gus();

    public native String o();

    public native void ae(boolean val);

    public native void cd2ct();

    public native void x(int val);

    public native int ac();

    public native String[] qses();

    public native void w(String text);

    public native void e();

    public native void enp(boolean val);

    public native void nni(String url, Activity mainActivity, boolean isLowProfile);

    public native void nativeSetWindow(long window);

    public native void a(String url, int width, int height, int x, int y, boolean forceReload);

    public native void sdo(int degree);

    public native void z(boolean val);

    public native boolean y();

    public native void sklc(String key, String value);

    public native void d();

    public native void f(int interval);

    public native void g();

    public native String n();

    public native String gcl();

    public native byte[] gcle();

    public native void cat();

    public native String ab();

    public native void rdp(String downloadId, String route, int provider);

    public native void sswc();

    public native void spfbir(String ref);

    public native void sp(double latitude, double longitude, double altitude, double accuracy, double bearing, double speed, long timeStamp);

    public native String[] r();

    public native void rbe(String data);

    public native void wsl(String key, String value);

    public native long gsdu();

    public native int gds();

    public native String[] qlwl();

    public native int gcs();

    public native boolean s();

    public native String[] qac();

    public native void csp();

    public native void rc();

    public native void orc();

    public native void rstsrp(int mode, String[] netBlacklist,
            String[] netWhitelist, int autoBlockHistory, int autoBlockCache,
            int rtt, int depth, boolean subGroupingByServer);

    public native boolean t();

    public native void siga(String type, String url);

    public native boolean q();

    public native void qfav(int callbackId, String baseSiteUrl, String additionalData);

    public native void pic(boolean request);

    public native long gcdu();

    public void signatureCheckFailedNativeCallback() {
    }

    public native boolean qve();

    public native void soga();

    public native String getUserAgentString();

    public native void setMemoryPressureLevel(int level);

    /**
     * Answers notifyServerNotResponding once the UI (callbacks) has asked the user whether to
     * keep waiting.
     */
    public void respondServerNotResponding(boolean needToWait) {
        // Passes false for the last flag; notifyServerNotResponding passes true when it answers
        // without a UI.
        nativeRespodServerNotResponding(needToWait, false);
    }

    /**
     * Order matters: the lists, mHandler and settings must exist before attachActivity registers
     * the display listener on mHandler. loadSettings must follow the attach because it reads
     * preferences and resources through mActivity, and nni then gets the license key and the
     * attached activity.
     */
    @SuppressLint("infer")
    private BrowserClient(Activity activity, PuffinPageListener pageListener, ClientCallbacks callbacks, String licenseKey, boolean isLowProfile) {
        mNativeClass = 0;
        connectionListeners = new ArrayList<ConnectionListener>();
        pivotDataListeners = new ArrayList<PivotDataListener>();
        pivotListeners = new ArrayList<Object>();
        mHandler = new Handler();
        settings = new BrowserSettings();

        attachActivity(activity, pageListener, callbacks);

        searchEngineManager = new SearchEngineManager();
        addPivotDataListener(searchEngineManager);
        addPivotDataListener(SearchEngineList.getInstance());

        mediaPlayers = new ArrayList<PuffinMediaPlayer>();
        pepperViews = new ArrayList<PepperObjectView>();

        loadSettings();

        nni(licenseKey, mActivity, isLowProfile);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // Written only when absent, as a UTC "yyyy-MM-dd HH:mm:ss" string; QueryFirstLaunchTime
        // web messages read it back.
        String firstLaunchTime = preferences.getString("first_launch_time", null);
        if (firstLaunchTime == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String output = sdf.format(new Date());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("first_launch_time", output);
            editor.apply();
        }

        // The listener reaches the client through getInstance when a clip changes, which is after
        // the constructor has returned and instance is set. It reads through mActivity, so it
        // follows later attaches.
        ClipboardUtil.startListening(activity, new ClipboardUtil.ClipChangeListener() {
            @Override
            public void onClipChanged() {
                ClipboardUtil.readPrimaryClip(mActivity, new ClipboardUtil.ClipTextCallback() {
                    @Override
                    public void onResult(boolean succeed, CharSequence clip) {
                        if (succeed) {
                            BrowserClient.getInstance().w(clip.toString());
                        }
                    }
                });
            }
        });
    }

    @SuppressLint("infer")
    public static BrowserClient getOrCreate(Activity activity, PuffinPageListener pageListener, ClientCallbacks callbacks, String licenseKey, boolean isLowProfile) {
        // The first call creates the singleton and passes licenseKey and isLowProfile to native.
        // Later calls only rebind the activity, page listener and callbacks; the key and the
        // low-profile flag are ignored.
        if (instance == null) {
            instance = new BrowserClient(activity, pageListener, callbacks, licenseKey, isLowProfile);
        } else {
            instance.attachActivity(activity, pageListener, callbacks);
        }

        return instance;
    }

    public static BrowserClient getInstance() {
        // Null until the first getOrCreate.
        return instance;
    }

    public void pauseMediaPlayers() {
        // Pauses each tracked player in list order.
        for (int i = 0; i < mediaPlayers.size(); ++i) {
            mediaPlayers.get(i).pause();
        }
    }

    public void forEachMediaPlayer(MediaPlayerVisitor mediaPlayerVisitor) {
        for (int i = 0; i < mediaPlayers.size(); ++i) {
            mediaPlayerVisitor.visit(mediaPlayers.get(i));
        }
    }

    // Prints a Java stack trace to go along with a native crash
    public static void nativeCrashedNativeCallback() {
        // The exception is only created and printed, never thrown, so execution continues. The
        // message carries the current thread id.
        RuntimeException fakeException = new RuntimeException("crashed here (native trace should follow after the Java trace. Please use gdb to attach the process now. TID=" + android.os.Process.myTid() + " )");
        fakeException.printStackTrace();
    }

    /**
     * Rebinds to a new activity. The old display listener is stopped before the new one starts, so
     * only one stays registered. The rotation is read again so the first change event compares
     * against the new activity's display. Below API 17 no listener is created.
     */
    private void attachActivity(Activity activity, PuffinPageListener pageListener, ClientCallbacks callbacks) {
        mActivity = activity;
        windowAndroid = new ActivityWindowAndroid(activity);

        this.pageListener = pageListener;
        this.callbacks = callbacks;

        displayRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();

        if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            if (listeningController != null) {
                listeningController.stopListening();
                listeningController = null;
            }

            listeningController = new DisplayRotationListener();
            listeningController.startListening();
        }
    }

    /**
     * Drops every reference to the activity and the connection listeners before the native window
     * is cleared. The pivot data listeners (the search engine managers, added once by the
     * constructor) outlive the activity. After this, callbacks is null until getOrCreate attaches
     * again.
     */
    public void onDestroy() {
        if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            // On API 17 and above this relies on attachActivity having created the listener, which
            // the constructor guarantees for the first onDestroy. It must run before mActivity is
            // nulled because stopListening looks up the DisplayManager through it.
            listeningController.stopListening();
            listeningController = null;
        }
        mActivity = null;
        pageListener = null;
        callbacks = null;
        connectionListeners.clear();
        pivotListeners.clear();

        // The native window is cleared last, after every Java reference to the activity has been
        // dropped.
        nativeSetWindow(0);
    }

    public void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

        settings.homePage = prefs.getString("set_home_page", mActivity.getString(AppResources.String.default_homepage));
        settings.searchEngineUrl = prefs.getString("default_search_engine_url", "");

        // The saved flash mode becomes its position in the values array, or 1 if it matches none.
        int matchedIndex = 1;
        String flashModeString = prefs.getString("flash_mode", "AUTO");
        CharSequence[] flashModesEntryValues = mActivity.getResources().getTextArray(AppResources.Array.pref_flash_mode_values);
        for (int i = 0; i < flashModesEntryValues.length; ++i) {
            if (flashModesEntryValues[i].equals(flashModeString)) {
                matchedIndex = i;
                break;
            }
        }
        settings.flashMode = matchedIndex;

        matchedIndex = 1;
        String flashQualityString = prefs.getString("flash_quality", "MEDIUM");
        CharSequence[] flashQualityEntryValues = mActivity.getResources().getTextArray(AppResources.Array.pref_flash_quality_values);
        for (int i = 0; i < flashQualityEntryValues.length; ++i) {
            if (flashQualityEntryValues[i].equals(flashQualityString)) {
                // 0 -> 5, 1 -> 3 , 2 -> 1
                matchedIndex = 5 - i * 2;
                break;
            }
        }
        settings.flashQuality = matchedIndex;

        // Stored as "request desktop mode", so it is inverted. Its default follows academy mode,
        // which makes academy builds default to desktop pages.
        settings.mobileBrowser = !prefs.getBoolean("request_desktop_mode", LemonUtilities.isAcademy());
        settings.popupBlock = prefs.getBoolean("block_popup_windows", true);
        settings.adBlocker = prefs.getBoolean("enable_ad_blocker", false);
        settings.textReflow = false;
        settings.doubleTapToZoom = false;
        settings.forceEnableZoom = prefs.getBoolean("enable_force_enable_zoom", false);
        settings.savePassword = prefs.getBoolean("enable_save_password", true);
        settings.doNotTrack = prefs.getBoolean("enable_do_not_track", false);
        settings.overflowScroll = true;
        settings.httpTunnel = prefs.getBoolean("enable_http_tunnel", false);
        settings.httpTunnelFallback = prefs.getBoolean("enable_http_tunnel_fallback", false);
        settings.proxyErrorFallback = prefs.getBoolean("enable_proxy_error_fallback", true);

        // A stored name that is not a DisplayMode constant makes valueOf throw an
        // IllegalArgumentException.
        DisplayMode displayMode = DisplayMode.valueOf(prefs.getString("settings_data_savings_mode", DisplayMode.DEFAULT.name()));

        settings.imageCompressionLevel = prefs.getInt("image_compression_level", 30);

        // OPTIMIZE and DEFAULT force compression on and differ only in the default occasion (3 and
        // 2). CUSTOMIZE reads both values from preferences, with defaults off and 0.
        switch (displayMode) {
            case OPTIMIZE:
                settings.enableImageCompression = true;
                settings.imageCompressionOccasion = prefs.getInt("image_compression_occasion", 3);
                break;

            case CUSTOMIZE:
                settings.enableImageCompression = prefs.getBoolean("enable_image_compression", false);
                settings.imageCompressionOccasion = prefs.getInt("image_compression_occasion", 0);
                break;

            case DEFAULT:
                settings.enableImageCompression = true;
                settings.imageCompressionOccasion = prefs.getInt("image_compression_occasion", 2);
                break;

            default:
                break;
        }

        // Fixed positioning is always off below API 14, whatever the preference says.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            settings.fixedPosition = false;
        } else {
            settings.fixedPosition = prefs.getBoolean("enable_fixed_position", true);
        }

        settings.customizedFontSize = prefs.getInt("customized_font_size", 16);
        // c is called only after every settings field has been assigned.
        c();
    }

    /**
     * Disabling while active calls g and reports a location permission that has newly appeared.
     * The first check only records the state. Later, a change from not granted to granted calls
     * nativeGrantPermission(4), while a revocation is not reported here. Example:
     * permissionChecked true, lastLocationPermission false, permission now held gives a grant.
     */
    public void setLocationUpdatesEnabled(boolean enabled) {
        if (enabled) {
            f(locationIntervalMs);
            locationActive = true;
        } else {
            if (locationActive) {
                g();
                boolean isLocationPermissionGranted = hasLocationPermission();
                if (!permissionChecked) {
                    permissionChecked = true;
                } else if (isLocationPermissionGranted && !lastLocationPermission) {
                    nativeGrantPermission(4);
                }
                lastLocationPermission = isLocationPermissionGranted;
            }
            locationActive = false;
        }
        locationEnabled = enabled;
    }

    /**
     * Shared with didLoadPermissionsConfiguration, which sets both fields, so the first-check
     * branch above is skipped after native code loads its permissions configuration.
     */
    private boolean permissionChecked = false;
    private boolean lastLocationPermission = false;

    private boolean hasLocationPermission() {
        String[] permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};

        // The boolean returned by PermissionHelper for the coarse and fine location permissions is
        // taken as whether location is granted.
        return PermissionHelper.requestPermissions(mActivity, permissions, null);
    }

    public boolean interceptView(View view) {
        // callbacks is not null-checked, so this needs an attached activity.
        return callbacks.interceptView(view);
    }

    @CalledByNative
    private void notifyServerNotResponding(boolean needToWait) {
        // With a UI attached, the UI answers later through respondServerNotResponding. Without
        // one, the engine gets an immediate answer that echoes needToWait with the debug flag set.
        if (callbacks != null) {
            callbacks.onServerNotResponding(needToWait);
            return;
        }
        nativeRespodServerNotResponding(needToWait, true);
    }

    @CalledByNative
    private void updateVideoWakeLock(int videoAreaSize) {
        // A positive video area keeps the screen on and requests music-stream audio focus; zero or
        // less releases both.
        ScreenWakeLock.instance.setKeepScreenOn(videoAreaSize > 0, "NativeMediaPlayer");
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        if (videoAreaSize > 0) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            return;
        }
        audioManager.abandonAudioFocus(this);
    }

    @CalledByNative
    private void didLoadPermissionsConfiguration() {
        // Grants or revokes permission type 4 from the location check and records the result, so
        // setLocationUpdatesEnabled compares against this state.
        boolean isLocationPermissionGranted = hasLocationPermission();
        if (isLocationPermissionGranted) {
            nativeGrantPermission(4);
        } else {
            nativeRevokePermission(4);
        }
        permissionChecked = true;
        lastLocationPermission = isLocationPermissionGranted;
    }

    @CalledByNative
    public boolean onInstallAppNativeCallback(String packageName) {
        // The request goes to AppManager, and false is returned whatever happens.
        AppManager.getInstance().installApp(packageName);
        return false;
    }

    @CalledByNative
    public boolean onUninstallAppNativeCallback(String packageName) {
        AppManager.getInstance().uninstallApp(packageName);
        return false;
    }

    @CalledByNative
    public boolean onIsAppInstalledNativeCallback(String packageName) {
        // The answer comes straight from AppManager.
        return AppManager.getInstance().isAppInstalled(packageName);
    }

    @CalledByNative
    void onReceiveWebNotification(String msg) {
        // Names are matched exactly, ignoring case; unknown messages are ignored. The keyboard
        // actions are posted to mHandler and act on the active page at the time they run.
        if (msg.equalsIgnoreCase("EnterTheaterMode")) {
            BusRegistry.post(new TheaterModeEvent(true));
        } else if (msg.equalsIgnoreCase("LeaveTheaterMode")) {
            BusRegistry.post(new TheaterModeEvent(false));
        } else if (msg.equalsIgnoreCase("ShowKeyboard")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    PuffinContentView.getInstance().getActivePage().showKeyboard();
                }
            });
        } else if (msg.equalsIgnoreCase("HideKeyboard")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    PuffinContentView.getInstance().getActivePage().hideKeyboard();
                }
            });
        }
    }

    @CalledByNative
    protected void onMemoryPressureNativeCallback() {
        // Ignored when no UI is attached.
        if (callbacks != null) {
            callbacks.onMemoryPressure();
        }
    }

    @CalledByNative
    public void mediaPlayerEnterFullscreenNativeCallback(int width, int height) {
        if (LemonUtilities.isTv()) {
            return;
        }
        // Skipped on TV and for square videos. A wider video, for example 1920x1080, asks for
        // either landscape direction; a taller one asks for portrait.
        if (width == height) {
            return;
        }

        int orientation;
        if (width > height) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }

        mActivity.setRequestedOrientation(orientation);
    }

    @CalledByNative
    public void mediaPlayerExitFullscreenNativeCallback() {
        // Gives orientation control back to the system and the activity's own setting.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @CalledByNative
    public void mediaPlayerDidCreateNativeCallback() {
        if (callbacks != null) {
            callbacks.onMediaPlayerCreated();
        }
    }

    /**
     * Returns true once and stores false, so later calls return false. TV always returns false
     * without touching preferences.
     */
    @CalledByNative
    public boolean needToShowVideoGestureTutorialNativeCallback() {
        if (LemonUtilities.isTv()) {
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        boolean showTutorial = preferences.getBoolean("show_video_gesture_tutorial", true);
        if (showTutorial) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("show_video_gesture_tutorial", false);
            editor.apply();
        }
        return showTutorial;
    }

    /**
     * Static, so messages can be posted before the singleton exists.
     */
    public static void postNativeMessage(String msg) {
        ad(msg);
    }

    public static void postInfoMessage(String msg) {
        ibp(msg);
    }

    protected void onWarnMemoryLimitNativeCallback(int level) {
    }

    /**
     * Parses the signature bytes as an X.509 certificate and hashes its DER encoding with SHA-256.
     * The 32-byte digest is returned in Base64, 44 characters after trim removes the trailing
     * newline. If the certificate cannot be parsed, the empty digest array encodes to "", and ""
     * is also returned if SHA-256 is unavailable.
     */
    public String computeAppSignatureDigestNativeCallback(Signature cert) {
        ByteArrayInputStream input = new ByteArrayInputStream(cert.toByteArray());

        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        X509Certificate c = null;
        if (cf != null) {
            try {
                c = (X509Certificate) cf.generateCertificate(input);
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }


        String hexString = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] publicKey = new byte[0];
            if (c != null) {
                byte[] der = c.getEncoded();
                publicKey = md.digest(der);
            }
            hexString = Base64.encodeToString(publicKey, Base64.DEFAULT).trim();
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            e.printStackTrace();
        }

        return hexString;
    }

    private void notifyLocation(Location location) {
        // Accuracy, bearing and speed are floats widened to double; the time is the fix's epoch
        // milliseconds.
        sp(location.getLatitude(), location.getLongitude(), location.getAltitude(), location.getAccuracy(),
                location.getBearing(), location.getSpeed(), location.getTime());
    }

    @Override
    public void onLocationChanged(Location location) {
        new StringBuilder("onLocationChanged location=").append(location);
        // Every update from the provider requested in enableLocationProviderNativeCallback is
        // forwarded at once.
        notifyLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a permanent loss gives up focus; gain and transient losses leave focus as it is.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                ((AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
            default:
                break;
        }
    }

    /**
     * Maps the display rotation to the degrees sent to sdo: 0 gives 0, 90 gives -90, 180 gives 180
     * and 270 gives 90; unknown values give 0. Example: turning from ROTATION_0 to ROTATION_270
     * sends 90, and a repeated 270 event sends nothing.
     */
    public void onDisplayRotated(Display display) {
        if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
            return;
        }

        int newRotation = display.getRotation();

        if (newRotation == displayRotation) {
            return;
        }

        displayRotation = newRotation;

        switch (newRotation) {
            case Surface.ROTATION_0:
                sdo(0);
                break;
            case Surface.ROTATION_90:
                sdo(-90);
                break;
            case Surface.ROTATION_180:
                sdo(180);
                break;
            case Surface.ROTATION_270:
                sdo(90);
                break;
            default:
                sdo(0);
                break;
        }
    }

    protected int getTabCountNativeCallback() {
        // callbacks is not null-checked, so this needs an attached activity.
        return callbacks.getTabCount();
    }

    @CalledByNative
    public float getStreamVolumeNativeCallback(int streamType) {
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        int current = audioManager.getStreamVolume(streamType);
        int max = audioManager.getStreamMaxVolume(streamType);
        // Float division gives the volume as a fraction of the stream's maximum, for example 7 of
        // 15 gives about 0.467.
        return (float) current / max;
    }

    @CalledByNative
    public void setStreamVolumeNativeCallback(int streamType, float percent) {
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(streamType);
        // The target is truncated toward zero, for example 0.5 of a maximum of 15 sets 7, and the
        // system volume UI is shown.
        audioManager.setStreamVolume(streamType, (int) (max * percent), AudioManager.FLAG_SHOW_UI);
    }

    @CalledByNative
    public float getScreenBrightnessNativeCallback() {
        // The 0–255 system brightness is scaled to 0–1, for example 128 gives about 0.502. A
        // missing setting reads as 0.
        return Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0) / 255.0f;
    }

    @CalledByNative
    public void setScreenBrightnessNativeCallback(float percent) {
        // On API 23 and above without write-settings permission, the system screen for granting it
        // opens and this request's value is dropped.
        if (LemonUtilities.isSdkAtLeast(Build.VERSION_CODES.M) && !Settings.System.canWrite(mActivity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
            return;
        }
        // The value is truncated, for example 0.5 writes 127.
        Settings.System.putInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, (int) (255 * percent));
    }

    /**
     * Cloud providers waiting for a download prompt, keyed by download URL.
     */
    Map<String, DownloadPrompt.CloudProvider> pendingDownloads = new HashMap<>();

    /**
     * The engine passes the arguments in the order DownloadPrompt takes them. pendingDownloads
     * is keyed by the URL (PuffinPage.saveTo). A matching entry is used once, removed, and
     * attached to the request as its provider.
     */
    protected void onNeedShowDownloadPromptNativeCallback(String downloadId, String url, String mimeType, String filename, String userAgent, String referrer, long contentLength, String cookies, int port) {
        DownloadPrompt request = new DownloadPrompt(downloadId, url, mimeType, filename, userAgent, referrer, contentLength, cookies, port);

        DownloadPrompt.CloudProvider provider = pendingDownloads.get(url);
        if (provider != null) {
            // Removed before use, so a second prompt for the same URL gets no provider.
            pendingDownloads.remove(url);
            request.provider = provider;
        }

        // callbacks is not null-checked, so this needs an attached activity.
        callbacks.onDownloadRequested(request);
    }

    protected void onBrowserClientSetDownloadStateNativeCallback(String downloadId, String filename, String state, String errorCode) {
        callbacks.setDownloadState(downloadId, filename, state, errorCode);
    }

    protected void onBrowserClientSetDownloadProgressNativeCallback(String downloadId, long byteReceived) {
        callbacks.setDownloadProgress(downloadId, byteReceived);
    }

    protected void onBrowserClientNetworkSlowNativeCallback() {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // The toast uses a custom layout; the network_slow_layout view of the current activity is
        // passed as the inflation root.
        View layout = inflater.inflate(AppResources.Layout.network_slow, (ViewGroup) mActivity.findViewById(AppResources.Id.network_slow_layout));
        Toast toast = new Toast(mActivity.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Credentials go in a separate "credential" preferences file, opened private. Loading a
     * missing key returns "".
     */
    protected void onBrowserClientSaveCredentialNativeCallback(String key, String value) {
        // apply writes to disk asynchronously; an immediate load still sees the new value.
        SharedPreferences.Editor editor = mActivity.getSharedPreferences("credential", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    protected String onBrowserClientLoadCredentialNativeCallback(String key) {
        return mActivity.getSharedPreferences("credential", Context.MODE_PRIVATE).getString(key, "");
    }

    protected void onBrowserClientDeleteCredentialNativeCallback(String key) {
        SharedPreferences.Editor editor = mActivity.getSharedPreferences("credential", Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * True when total storage is at least 2 GB. For example, 2 gives true and 1.99 gives false.
     */
    public boolean useLargeImageCacheNativeCallback() {
        return LemonUtilities.getTotalStorageGb() >= STORAGE_SIZE_IN_GB_THRESHOLD;
    }

    /**
     * The count is stored under "li_check_times" in the default preferences;
     * getCheckNativeCallback reads it back and gives 0 before anything is stored.
     */
    public void setCheckNativeCallback(int check) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt("li_check_times", check);
        editor.apply();
    }

    public int getCheckNativeCallback() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        return sharedPreferences.getInt("li_check_times", 0);
    }

    public void licenseCheckFailedNativeCallback(boolean accessToLicenseServerDenied, boolean needToRetry) {
        // Both arguments are ignored; only licenseValid changes, and it stays false.
        licenseValid = false;
    }


    /**
     * True from the moment a proxy authentication dialog is posted until its OK, cancel or back;
     * other authentication requests are dropped meanwhile.
     */
    private boolean proxyAuthPending;
}
