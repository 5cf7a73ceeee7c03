/*
 * Static helpers shared by the app and its native engine: device, locale and user-agent facts,
 * network state, build-variant checks on the package name, URL normalization, files and storage,
 * proxy lookup, and screen and drawing math. Most methods read the static application context, so
 * setApplicationContext must run before them or they fail on a null reference. getClientType runs
 * the package-name checks in a fixed order to pick one client id for the engine. getProxyList asks
 * the default ProxySelector for proxies and fills HTTP credentials from sProxySettings, a static
 * cache it grows on each miss it can resolve.
 */
package com.fenvoro.lemonade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.webkit.URLUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.chromium.base.annotations.CalledByNative;

import unnamed.ChecksumUtils;

public class LemonUtilities {

    private static final String LOGTAG = LemonUtilities.class.getCanonicalName();

    static Thread.UncaughtExceptionHandler sUncaughtHandler;
    /**
     * Credential cache keyed by proxy address and port. getProxyList reads it first and appends an
     * entry whenever it fetches credentials for a proxy it has not seen.
     */
    public static ArrayList<ProxySetting> sProxySettings = new ArrayList<ProxySetting>();

    protected static final Pattern SCHEME_PATTERN = Pattern.compile("(?i)((?:http|https):\\/\\/|(?:inline|data|about|content|javascript|cloudmosa):)(.*)");

    /**
     * Set by setApplicationContext. Every method here that touches resources, package info or
     * system services reads it.
     */
    private static Context sApplicationContext;
    private static String sDataDir;
    private static boolean sForceFlag;
    private static boolean sXyzChina;

    @SuppressLint("infer")
    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    @SuppressLint("infer")
    public static void setApplicationContext(Context applicationContext) {
        new StringBuilder("setContext sApplicationContext=").append(applicationContext);
        // Only stores the reference, so it must be called before any method that reads the
        // context.
        LemonUtilities.sApplicationContext = applicationContext;
    }

    public static void setForceFlag(boolean f) {
        sForceFlag = f;
    }

    @CalledByNative
    public static String getLocale() {
        // China packages always report zh-cn, whatever the device locale.
        if (isChina()) {
            return "zh-cn";
        }
        // Otherwise language and country are lower-cased and joined with a dash, so a device
        // locale en_US gives "en-us".
        StringBuffer locale = new StringBuffer();
        Locale loc = Locale.getDefault();
        String lang = loc.getLanguage();
        if (lang != null) {
            locale.append(lang.toLowerCase());
            String country = loc.getCountry();
            if (country != null) {
                locale.append("-");
                locale.append(country.toLowerCase());
            }
        } else {
            locale.append("en");
        }
        return locale.toString();
    }

    @CalledByNative
    public static String getUAPlatform() {
        StringBuffer platform = new StringBuffer();
        // Model X with build id ABC12 gives "X Build/ABC12".
        platform.append(Build.MODEL).append(" Build/").append(Build.ID);
        return platform.toString();
    }

    @CalledByNative
    public static String getUAOsCpu() {
        StringBuffer os_cpu = new StringBuffer();
        os_cpu.append("Android ");
        // Release 13 gives "Android 13", and an empty release string falls back to "Android 1.0".
        String osVersion = getOsVersion();
        if (osVersion.length() > 0) {
            os_cpu.append(osVersion);
        } else {
            os_cpu.append("1.0");
        }
        return os_cpu.toString();
    }
    @CalledByNative
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @CalledByNative
    public static String getModel() {
        return Build.MODEL;
    }
    public static int getVersionCode()
    {
        // Returns 0 if the context is unset or the package lookup fails, since the catch swallows
        // every exception.
        int version = 0;
        try
        {
            PackageManager pm = sApplicationContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(sApplicationContext.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (Exception e)
        {
        }
        return version;
    }

    public static String getVersionName()
    {
        // Returns an empty string on any failure, with the same catch-all as getVersionCode.
        String version = "";
        try
        {
            PackageManager pm = sApplicationContext.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(sApplicationContext.getPackageName(), 0);
            version = packageInfo.versionName;
        }
        catch (Exception e)
        {
        }
        return version;
    }

    @CalledByNative
    public static String getOsVersion()
    {
        // report the "N" preview release as 6.0.99
        if (Build.VERSION.RELEASE.equals("N")) {
            return "6.0.99";
        } else {
            return Build.VERSION.RELEASE;
        }
    }

    @CalledByNative
    public static String getAcceptLanguages() {
        Resources resources = sApplicationContext.getResources();
        // Reads the locales held by the system asset manager, not the app's own resources.
        final AssetManager assets = resources.getSystem().getAssets();
        final String[] locales = assets.getLocales();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < locales.length; i++) {
            sb.append(locales[i]);
            // A comma follows every entry but the last, so en-US and fr give "en-US,fr", and no
            // locales give an empty string.
            if (i != locales.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    @CalledByNative
    public static boolean isNetworkReachable() {
        boolean isConnected = false;
        ConnectivityManager connMgr =
                (ConnectivityManager) sApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
            // An active network counts as reachable once it is available, even before it is fully
            // connected.
            if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                isConnected = true;
            }
        }
        return isConnected;
    }

    @CalledByNative
    public static int usingWiFi() {
        new StringBuilder("usingWiFi sApplicationContext=").append(sApplicationContext);
        ConnectivityManager connectivityManager =
                (ConnectivityManager) sApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns 1 for Wi-Fi, -1 for mobile data only, and 0 for neither or when the service is
        // missing.
        if (connectivityManager == null) {
            return 0;
        }
        // need ACCESS_NETWORK_STATE permission
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isMobile =
                networkInfo != null && networkInfo.isConnectedOrConnecting();

        networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifi = networkInfo != null && networkInfo.isConnectedOrConnecting();
        new StringBuilder("usingWiFi: isMobile=").append(isMobile).append(" isWifi=").append(isWifi);
        // Wi-Fi is tested first, so a device with both links connecting reports 1.
        if (isWifi) {
            return 1;
        } else if (isMobile) {
            return -1;
        }
        return 0;
    }

    public static boolean isSdkAtLeast(int buildVersion) {
        // isSdkAtLeast(Build.VERSION_CODES.M) is true on API 23 and later.
        return Build.VERSION.SDK_INT >= buildVersion;
    }

    /**
     * Throws when the current thread was interrupted, so a worker loop stops at its next check.
     */
    public static void checkInterrupted() throws InterruptedException {
        // Thread.interrupted() also clears the flag, so once this throws, the exception is the
        // only record of the interrupt.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    @CalledByNative
    public static String getCachePath() {
        return sApplicationContext.getCacheDir().getAbsolutePath();
    }

    @CalledByNative
    public static String getPublicPicturePath() {
        // Shared pictures folder on primary external storage, not an app-private directory.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }
    @CalledByNative
    public static void killProcess() {
        // Kills this app's own process at once, with no lifecycle callbacks.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @CalledByNative
    public static String getClientType() {
        // The first match wins. The narrower TV variants (operator and video packages) are tested
        // before the generic TV check, which would also match them.
        if (isPuffin()) {
            return LemonUtilities.CLIENT_TYPE_PUFFIN;
        }
        if (sApplicationContext.getPackageName().contains("puffinFree") || sApplicationContext.getPackageName().contains("puffinx")) {
            return LemonUtilities.CLIENT_TYPE_PUFFIN_FREE;
        }
        if (sApplicationContext.getPackageName().contains("puffinLite")) {
            // The free and lite package substrings both map to the same free client id.
            return LemonUtilities.CLIENT_TYPE_PUFFIN_FREE;
        }
        if (isFacebook()) {
            return LemonUtilities.CLIENT_TYPE_PUFFIN_FB;
        }
        if (isAcademy()) {
            return LemonUtilities.CLIENT_TYPE_PUFFIN_ACADEMY;
        }
        if (isChina()) {
            return LemonUtilities.CLIENT_TYPE_PUFFIN_CHINA;
        }
        if (isXyz()) {
            // sXyzChina selects the China flavour of this variant.
            if (sXyzChina) {
                return LemonUtilities.CLIENT_TYPE_PUFFIN_XYZ_CHINA;
            }
            return LemonUtilities.CLIENT_TYPE_PUFFIN_XYZ;
        }
        if (isTvAis()) {
            return LemonUtilities.CLIENT_TYPE_PUFFIN_TV_AIS;
        }
        if (sApplicationContext.getPackageName().contains("puffinTV.YouTube")) {
            return LemonUtilities.CLIENT_TYPE_PUFFIN_TV_YOUTUBE;
        }
        if (isTv()) {
            return LemonUtilities.CLIENT_TYPE_PUFFIN_TV;
        }
        // A package matching none of the checks yields an empty id.
        return "";
    }

    @CalledByNative
    public static String getDeviceId() {
        // Concatenates serial, Android ID, model and manufacturer, hashes that string to MD5 hex,
        // and returns it after ChecksumUtils.replaceChecksum.
        String SerialNumber = Build.SERIAL;
        String androidId = Settings.Secure.getString(sApplicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String Model = getModel();
        String Manufacturer = getManufacturer();
        String uid = SerialNumber + androidId + Model + Manufacturer;
        return ChecksumUtils.replaceChecksum(ChecksumUtils.md5Hex(uid));
    }
    @CalledByNative
    public static String getTimezoneId() {
        // Returns the default zone's id string, not an offset.
        return TimeZone.getDefault().getID();
    }
    public static float getDensity() {
        return sApplicationContext.getResources().getDisplayMetrics().density;
    }
    public static int getScreenLayoutSize() {
        Configuration config = sApplicationContext.getResources().getConfiguration();
        // Keeps only the size bits of screenLayout; compare the result with the
        // Configuration.SCREENLAYOUT_SIZE_ constants.
        return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    }
    public static boolean isPuffin() {
        // The release package must match exactly, ignoring case, while debug packages match by
        // substring.
        return sApplicationContext.getPackageName().equalsIgnoreCase("com.fenvoro.puffin") ||
                sApplicationContext.getPackageName().contains("com.fenvoro.puffin.debug");
    }
    public static boolean isAcademy() {
        return sApplicationContext.getPackageName().contains("puffinAcademy");
    }
    public static boolean isFacebook() { return sApplicationContext.getPackageName().contains("puffinFB"); }
    public static boolean isChina() {
        // Exact, case-sensitive match for both the release and the debug package.
        return sApplicationContext.getPackageName().equals("com.fenvoro.puffin.china") ||
                sApplicationContext.getPackageName().equals("com.fenvoro.puffin.china.debug");
    }
    public static boolean isXyz() {
        return sApplicationContext.getPackageName().contains("puffinFor");
    }
    public static boolean isTv() {
        // Substring match, so every package containing the TV marker counts, including the
        // operator and brand-specific TV packages.
        return sApplicationContext.getPackageName().contains("puffinTV");
    }
    public static boolean isTvAis() {
        return sApplicationContext.getPackageName().contains("puffinTV.AIS");
    }

    /** Operator builds (AIS) ship without the local file upload. */
    public static boolean isOperatorBuild() {
        return isTvAis();
    }

    /** Operator builds also leave out opening and saving links from the context menu. */
    public static boolean isLinkActionRestricted() {
        return isOperatorBuild();
    }

    /**
     * No build disables the download-destination chooser: it is how a saved image goes to the SD
     * card or a cloud store (a saved choice, pref download_to_where, skips it).
     */
    public static boolean isDownloadChooserDisabled() {
        return false;
    }

    /** Only phone and tablet builds offer the SD card as a download destination. */
    public static boolean hasSdCardDownloadOption() {
        return !isTv();
    }

    public static boolean isFireOs() {
        // Uses the broad check, so a TV package on a device of the matching brand counts as well.
        return isFireOsDevice(false);
    }

    /**
     * With packageNameOnly true, only the package name is checked. With false, any TV package
     * on an Amazon-brand device also counts.
     */
    public static boolean isFireOsDevice(boolean packageNameOnly) {
        return sApplicationContext.getPackageName().contains("puffinTV.FireOS") ||
                (!packageNameOnly && isTv() && Build.BRAND.equals("Amazon"));
    }

    public static boolean matchesTvModel(String model)
    {
        // Non-TV builds never match. On TV builds, model is tested as a substring of Build.MODEL.
        if (!LemonUtilities.isTv()) {
            return false;
        }
        return Build.MODEL.contains(model);
    }

    public static boolean hasLeanback() {
        // True on TV-type devices that declare the leanback feature.
        return sApplicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
    public static boolean isTvMinorVersionZero() {
        if (!isTv()) {
            return false;
        }
        int minorVersion;
        try {
            int versionCode = sApplicationContext.getPackageManager()
                    .getPackageInfo(sApplicationContext.getPackageName(), 0).versionCode;
            // last two digits of the version code
            int lastTwoDigits = versionCode % 100;
            // Takes the tens digit. Version code 10213 gives (13 - 3) / 10 = 1, while 10203 gives
            // 0, so the method returns true.
            minorVersion = (lastTwoDigits - versionCode % 10) / 10;
        } catch (Exception e) {
            // A failed lookup counts as not being minor version zero.
            return false;
        }
        return minorVersion == 0;
    }
    public static String normalizeUrl(String url) {
        // Only the trimmed copy is normalized. Input that is neither scheme-prefixed nor a plain
        // web address comes back exactly as passed, untrimmed.
        String trimmedUrl = url.trim();
        boolean has_space = trimmedUrl.indexOf(' ') != -1;
        Matcher matcher = SCHEME_PATTERN.matcher(trimmedUrl);
        String scheme;
        if (matcher.matches()) {
            // Handle the "scheme:" case and return.
            scheme = matcher.group(1);
            // lower-case the scheme so that it is canonical
            String consumer_scheme = scheme.toLowerCase();
            if (!scheme.equals(consumer_scheme)) {
                trimmedUrl = consumer_scheme + matcher.group(2);
            }

            // The pattern takes no spaces, so it is matched with them escaped.
            if (has_space && Patterns.WEB_URL.matcher(trimmedUrl.replace(" ", "%20")).matches()) {
                // escape the spaces of an otherwise valid web url
                return trimmedUrl.replace(" ", "%20");
            } else{
                return trimmedUrl;
            }
        } else if (!has_space && Patterns.WEB_URL.matcher(trimmedUrl).matches()) {
            return URLUtil.guessUrl(trimmedUrl);
        } else {
            return url;
        }
    }
    /**
     * One client id per build variant, returned to native code by getClientType.
     */
    private final static String CLIENT_TYPE_PUFFIN = "lemon";
    private final static String CLIENT_TYPE_PUFFIN_FREE = "lemon_pf";
    private final static String CLIENT_TYPE_PUFFIN_FB = "lemon_fb";
    private final static String CLIENT_TYPE_PUFFIN_CHINA = "lemon_china";
    private final static String CLIENT_TYPE_PUFFIN_XYZ = "lemon_xyz";
    private final static String CLIENT_TYPE_PUFFIN_XYZ_CHINA = "lemon_xyz_china";
    private final static String CLIENT_TYPE_PUFFIN_TV_AIS = "lemon_tv_ais";
    private final static String CLIENT_TYPE_PUFFIN_TV = "lemon_tv";
    private final static String CLIENT_TYPE_PUFFIN_TV_YOUTUBE = "lemon_tv_youtube";
    private final static String CLIENT_TYPE_PUFFIN_ACADEMY = "lemon_academy";

    public static String getExternalDownloadPath() {
        // getExternalFilesDirs lists primary storage first, so index 1 is the first secondary
        // volume, such as a removable card. An entry can be null when that volume is unavailable,
        // and the method returns null when there is none or on APIs before KitKat.
        if (isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            File[] externalDownloadPaths = sApplicationContext.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
            if (externalDownloadPaths.length > 1 && externalDownloadPaths[1] != null) {
                return externalDownloadPaths[1].getAbsolutePath();
            }
        }
        return null;
    }
    public static String uniqueFileName(String dir, String fileName) {
        File file = new File(dir, fileName);
        int i = 1;
        String newName = fileName;

        // Each try rebuilds from the original name, so suffixes never stack: with "a.txt" and "a
        // (1).txt" present, the method returns "a (2).txt". The suffix goes before the last dot
        // ("x.tar.gz" becomes "x.tar (1).gz"), and a name with no dot gets it at the end. A free
        // name is returned unchanged.
        while (file.exists()) {
            int dot = fileName.lastIndexOf(".");
            if (dot == -1) {
                dot = fileName.length();
            }
            newName = fileName.substring(0, dot);
            newName += " (" + i + ")";
            newName += fileName.substring(dot);
            file = new File(dir, newName);
            i++;
        }

        return newName;
    }
    public static void delete(File file) {
        // Children go first because File.delete() fails on a non-empty directory. Delete failures
        // are ignored, so a tree can be left partly removed.
        if (file.isDirectory()) {
            String[] files = file.list();
            for (int i = 0; i < files.length; i++) {
                delete(new File(file, files[i]));
            }
        }
        file.delete();
    }
    public static void setDataDir(String dataDir) {
        sDataDir = dataDir;
        // The directory is also handed to the engine as a native message.
        BrowserClient.postNativeMessage(dataDir);
    }
    public static String getDataDir() {
        // Null until setDataDir runs.
        return sDataDir;
    }
    public static void openMarketPage(Context context) {
        try{
            Intent myintent=new Intent();
            // The market URI uses the application's own package name. The passed context only
            // starts the activity.
            String pageUri="market://details?id="+sApplicationContext.getPackageName();
            myintent.setAction(Intent.ACTION_VIEW);
            myintent.setData(Uri.parse(pageUri));
            context.startActivity(myintent);
        }catch(Exception e){
            // e.g. no activity can handle the market link
        }

    }
    public static float getTotalStorageGb()
    {
        final String path = Environment.getDataDirectory().getAbsolutePath();
        final StatFs statFs = new StatFs(path);

        // The float cast comes before the product, so blockCount times blockSize cannot overflow
        // int. Dividing by 1073741824 (2^30) gives binary gigabytes.
        return ((float) statFs.getBlockCount() * statFs.getBlockSize()) / 1073741824F;
    }
    public static float getAvailableStorageGb()
    {
        final String path = Environment.getDataDirectory().getAbsolutePath();
        final StatFs statFs = new StatFs(path);

        // Same as getTotalStorageGb, but counts only the blocks available to the app.
        return ((float) statFs.getAvailableBlocks() * statFs.getBlockSize()) / 1073741824F;
    }

    public static boolean isUnsupported() {
        return false;
    }

    public static ArrayList<ProxySetting> getProxySettings() {
        // Returns the live cache list itself, so changes to it reach getProxyList.
        return sProxySettings;
    }

    @CalledByNative
    public static ProxySetting[] getProxyList(String strURL) {

        ProxySelector         proxySelector = ProxySelector.getDefault();
        URI                   uri           = null;

        try{
            // URI.create throws IllegalArgumentException on characters such as spaces.
            uri = URI.create(strURL);
        }catch(IllegalArgumentException e){
            // retry with only the scheme and host part of the url
            int i = strURL.indexOf("://") + 3;
            strURL = strURL.substring(0, i + strURL.substring(i).indexOf("/") + 1);
            try{
                uri = URI.create(strURL);
            }catch(IllegalArgumentException e2){
                new StringBuilder("getProxyList: invalid targetUrl=").append(strURL).append(" (2)");
                return new ProxySetting[]{};
            }
        }

        List<Proxy> list = proxySelector.select(uri);
        // The first pass only sizes the result. DIRECT entries are skipped, so a no-proxy answer
        // gives an empty array.
        int count = 0;
        for (int i = 0; i < list.size(); i++) {
            Proxy proxy = list.get(i);
            if (proxy.type() != Proxy.Type.DIRECT) {
                count++;
            }
        }
        ProxySetting[] proxySettings = new ProxySetting[count];
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
            Proxy proxy = list.get(i);
            Proxy.Type proxyType = proxy.type();
            // HTTP entries get type 1 with host, port and credentials, and SOCKS entries get type
            // 3 with nothing else. Other types fall to default without advancing index, which
            // keeps index in step with count.
            switch (proxyType) {
                case HTTP:
                    proxySettings[index] = new ProxySetting();
                    proxySettings[index].mType = 1;
                    // Host and port are read from the address itself: its toString form differs
                    // between Java versions ("host:port", "host/<unresolved>:port").
                    java.net.InetSocketAddress socketAddress = (java.net.InetSocketAddress) proxy.address();
                    proxySettings[index].mAddress = socketAddress.getHostString();
                    proxySettings[index].mPort = socketAddress.getPort();
                    boolean found = false;
                    // Credentials come from the cache when both address and port match; the first
                    // match wins.
                    for (int k = 0; k < LemonUtilities.sProxySettings.size(); k++) {
                        if (proxySettings[index].mAddress.equals(LemonUtilities.sProxySettings.get(k).mAddress) &&
                            proxySettings[index].mPort == LemonUtilities.sProxySettings.get(k).mPort) {
                            proxySettings[index].mUsername = LemonUtilities.sProxySettings.get(k).mUsername;
                            proxySettings[index].mPassword = LemonUtilities.sProxySettings.get(k).mPassword;
                            found = true;
                            break;
                        }
                    }
                    // On a miss, credentials come from BrowserClient.lcd with keys like
                    // "proxy.local:8080:U" and ":P", and a copy is cached so later lookups skip
                    // that call. With no BrowserClient instance the credentials stay null and
                    // nothing is cached, so the next lookup tries again.
                    if (!found && BrowserClient.getInstance() != null) {
                        proxySettings[index].mUsername = BrowserClient.getInstance().lcd(proxySettings[index].mAddress + ":" + proxySettings[index].mPort + ":U");
                        proxySettings[index].mPassword = BrowserClient.getInstance().lcd(proxySettings[index].mAddress + ":" + proxySettings[index].mPort + ":P");
                        ProxySetting newProxy = new ProxySetting();
                        newProxy.mType = proxySettings[index].mType;
                        newProxy.mAddress = proxySettings[index].mAddress;
                        newProxy.mPort = proxySettings[index].mPort;
                        newProxy.mUsername = proxySettings[index].mUsername;
                        newProxy.mPassword = proxySettings[index].mPassword;
                        LemonUtilities.sProxySettings.add(newProxy);
                    }
                    index++;
                    break;
                case SOCKS:
                    proxySettings[index] = new ProxySetting();
                    proxySettings[index].mType = 3;
                    index++;
                    break;
                default:
                    break;
            }
        }

        return proxySettings;
    }

    public static void sendWslMessage(String host, String ssid) {
        // Does nothing when no BrowserClient instance exists.
        if (BrowserClient.getInstance() != null) {
            BrowserClient.getInstance().wsl(host, ssid);
        }
    }

    public static int getScreenWidthPx() {
        return sApplicationContext.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeightPx() {
        return sApplicationContext.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDimensionPixelSizeRes(int resId) {
        return sApplicationContext.getResources().getDimensionPixelSize(resId);
    }

    public static float dpToPx(int dp) {
        // At density 2.0, 16 dp becomes 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getApplicationContext().getResources().getDisplayMetrics());
    }

    public static int pxToDp(float px) {
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // Rounds to the nearest value: 33 px at density 2.0 is 16.5 and becomes 17.
        return Math.round(px / displayMetrics.density);
    }

    public static boolean isTablet() {
        // Smallest width ignores orientation, so a device is classed the same in portrait and
        // landscape.
        return getApplicationContext().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getColorCompat(int res) {
        // API 23 added the overload taking a theme. A null theme reads the plain resource color,
        // and older versions use the single-argument call.
        if (isSdkAtLeast(Build.VERSION_CODES.M)) {
            return getApplicationContext().getResources().getColor(res, null);
        } else {
            return getApplicationContext().getResources().getColor(res);
        }
    }

    public static int getAbsoluteTop(View v) {
        // Recursion stops at the activity's content view or a null view, so the result sums
        // getTop() over the view and each ancestor below the content view. A view at 10 inside a
        // parent at 50 that sits directly under content gives 60.
        if(v == null || v == v.getRootView().findViewById(android.R.id.content))
            return 0;
        return v.getTop() + getAbsoluteTop((View) v.getParent());
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // A BitmapDrawable's own bitmap is returned as is, with nothing drawn.
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        // Drawables without a size, such as plain colors reporting -1, get a 1x1 bitmap, so
        // createBitmap never sees a zero or negative size.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds cover the whole bitmap so the drawable fills it.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            // A null argument is skipped, and an IOException from close is dropped.
            if (closeable != null)
                closeable.close();
        } catch (IOException ignore) {}
    }
}
