// Stand-in for the native engine (libpuffin) behind BrowserClient; see the class comment.
package standin;

import android.app.Activity;
import android.os.Build;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.PuffinContentView;
import com.fenvoro.lemonade.PuffinPage;
import com.fenvoro.lemonade.TaskRunner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native engine (libpuffin) behind BrowserClient: it renders nothing and talks
 * to no server. Starting it (nni) or reconnecting (orc) reports connecting, then connected, to the
 * client's connect callbacks; the licence check then fails, as there is no licence server. Loading
 * a URL into a new page (a) has the client make the page and runs the load on that page (see
 * ShadowPuffinPage). The engine's callbacks reach the app through its TaskRunner, later on the
 * main looper, never from inside the Java call that caused them. Natives not written here answer
 * 0, false or null.
 */
@Implements(BrowserClient.class)
public class ShadowBrowserClient {
    /** States the client's callbacks take: 1 connecting, 2 connected (isConnected). */
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;

    @RealObject
    private BrowserClient client;

    private TaskRunner taskRunner;
    private int connectionState;
    private int nextPageId = 1;

    /**
     * Forgets the client and content view the app made, so the next test starts the engine
     * afresh, as a new process would.
     */
    public static void reset() {
        ReflectionHelpers.setStaticField(BrowserClient.class, "instance", null);
        PuffinContentView.destroy();
    }

    /** Queues work of the engine for the app's looper. */
    void post(Runnable task) {
        if (taskRunner == null) {
            taskRunner = TaskRunner.getTaskRunnerNativeCallback();
        }
        ((ShadowTaskRunner) Shadow.extract(taskRunner)).post(task);
    }

    /** Calls a callback of the client by name, as the engine does. */
    void callBack(String name, ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(client, name, args);
    }

    @Implementation
    protected void nni(String licenseKey, Activity mainActivity, boolean isLowProfile) {
        connect();
    }

    @Implementation
    protected void orc() {
        connect();
    }

    private void connect() {
        post(new Runnable() {
            @Override
            public void run() {
                connectionState = CONNECTING;
                connectionLog.append(new java.util.Date()).append(" state connecting\n");
                callBack("onConnectionStateChangedNativeCallback", ClassParameter.from(int.class, CONNECTING));
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                connectionState = CONNECTED;
                connectionLog.append(new java.util.Date()).append(" state connected\n");
                callBack("onConnectionStateChangedNativeCallback", ClassParameter.from(int.class, CONNECTED));
                callBack("onClientDidConnectNativeCallback", ClassParameter.from(int.class, CONNECTED));
                // No licence server answers the stand-in, so every key fails the check.
                client.licenseCheckFailedNativeCallback(true, false);
            }
        });
    }

    /** Whether the engine takes the device's gestures (a shake) now: only while connected. */
    @Implementation
    protected boolean iire() {
        return connectionState == CONNECTED;
    }

    /** The server's search engines; the stand-in has no server, so there are none. */
    @Implementation
    protected String[] qst() {
        return new String[0];
    }

    /**
     * The pivot data the server sends the engine, by key (qpd): e.g. "search_suggestion_enabled"
     * and "search_engines", the server's engines as tab-separated key=value records (qses). It
     * starts empty, as no server answers; tests and runs fill it, then call pivotDataChanged.
     */
    public final java.util.Map<String, String[]> pivotData = new java.util.HashMap<String, String[]>();

    /** Tells the client its pivot data changed, as the engine does when the server sends it. */
    public void pivotDataChanged() {
        post(new Runnable() {
            @Override
            public void run() {
                callBack("onPivotDataChangedNativeCallback");
            }
        });
    }

    @Implementation
    protected String[] qpd(String domain) {
        String[] values = pivotData.get(domain);
        return values == null ? new String[0] : values.clone();
    }

    /** The server's search engines are on when the pivot data lists any. */
    @Implementation
    protected boolean qsee() {
        return qses().length > 0;
    }

    @Implementation
    protected String[] qses() {
        return qpd("search_engines");
    }

    /** The keyword server the engine names; a placeholder host, as no server tells one. */
    @Implementation
    protected static String nativeGetNPServer() {
        return "np.example";
    }

    /**
     * What the engine loads for text given as an address: a URL (it has a scheme) as it is, any
     * other text through the search engine of the user's settings, {keywords} replaced by it.
     */
    String resolve(String typed) {
        String template = client.getSearchEngineNativeCallback();
        if (android.net.Uri.parse(typed).getScheme() != null || template == null || template.isEmpty()) {
            return typed;
        }
        return template.replace("{keywords}", android.net.Uri.encode(typed));
    }

    /** The user agent the engine's pages send, here made from the device's release and model. */
    @Implementation
    protected String getUserAgentString() {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    @Implementation
    protected int gcs() {
        return connectionState;
    }

    /**
     * Opens url in a new page: the client hands over the page it queued (loadPage) or makes one.
     */
    @Implementation
    protected void a(String url, int width, int height, int x, int y, boolean forceReload) {
        ShadowPuffinPage enginePage = adopt(createPage());
        enginePage.navigate(url, null);
    }

    /** A page made by the client for the engine, in the browse mode of the user's settings. */
    private PuffinPage createPage() {
        boolean desktopMode = !client.getMobileBrowserSettingNativeCallback();
        return ReflectionHelpers.callInstanceMethod(client, "createBrowserPageNativeCallback",
                ClassParameter.from(boolean.class, desktopMode));
    }

    /** Gives a page the engine has just made its handle and id. */
    private ShadowPuffinPage adopt(PuffinPage page) {
        int pageId = nextPageId++;
        page.mNativeClass = pageId;
        page.pid = pageId;
        ShadowPuffinPage enginePage = Shadow.extract(page);
        enginePage.engine = this;
        return enginePage;
    }

    /** A window a page's script opens on url; the page is told it is a new window once it started. */
    PuffinPage openWindow(String url) {
        PuffinPage page = createPage();
        final ShadowPuffinPage enginePage = adopt(page);
        enginePage.navigate(url, new Runnable() {
            @Override
            public void run() {
                enginePage.callBack("onCreatedAsNewWindowNativeCallback");
            }
        });
        return page;
    }

    /** The engine's credential store, keyed "host:port:U" and "host:port:P" (scd / lcd). */
    private final java.util.Map<String, String> credentials = new java.util.HashMap<String, String>();
    /** The engine's connection log, as gcle hands it out. */
    private final StringBuilder connectionLog = new StringBuilder();
    /** Bytes the client received and the original bytes the server fetched for it (gcdu / gsdu). */
    private long clientBytes;
    private long serverBytes;
    /** What the engine holds of the device's clipboard (w) and of the user's settings (c). */
    public String clipboardText;
    public final java.util.Map<String, Object> settings = new java.util.HashMap<String, Object>();
    /** How often the user declined a suggested upgrade (b). */
    public int upgradesDeclined;

    @Implementation
    protected void scd(String key, String data) {
        credentials.put(key, data);
    }

    /** An unknown key has no credential: the empty string. */
    @Implementation
    protected String lcd(String key) {
        String data = credentials.get(key);
        return data == null ? "" : data;
    }

    @Implementation
    protected byte[] gcle() {
        return connectionLog.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Counts traffic for pages, as the engine's rendering would. */
    public void addTraffic(long client, long server) {
        clientBytes += client;
        serverBytes += server;
    }

    @Implementation
    protected long gcdu() {
        return clientBytes;
    }

    @Implementation
    protected long gsdu() {
        return serverBytes;
    }

    @Implementation
    protected void w(String text) {
        clipboardText = text;
    }

    /** Reads every setting back through the client's get...SettingNativeCallback getters. */
    @Implementation
    protected void c() {
        for (java.lang.reflect.Method getter : BrowserClient.class.getMethods()) {
            String name = getter.getName();
            if (name.startsWith("get") && name.endsWith("SettingNativeCallback") && getter.getParameterCount() == 0) {
                settings.put(name.substring(3, name.length() - "SettingNativeCallback".length()),
                        ReflectionHelpers.callInstanceMethod(client, name));
            }
        }
    }

    @Implementation
    protected void b() {
        upgradesDeclined++;
    }

    /** Whether the app lets the engine's pages have the device's location (permission type 4). */
    private boolean geolocationGranted;
    /** Where the client last told the engine the device is ("latitude longitude"), null before. */
    public String location;

    /**
     * A page asks for the device's location: the engine loads its permission configuration
     * (the client tells it whether location is granted) and, when it is, has the client start
     * its location provider, precise or not.
     */
    public void requestLocation(final boolean precise) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack("didLoadPermissionsConfiguration");
                if (geolocationGranted) {
                    client.enableLocationProviderNativeCallback(true, precise);
                }
            }
        });
    }

    @Implementation
    protected void nativeGrantPermission(int type) {
        geolocationGranted |= type == 4;
    }

    @Implementation
    protected void nativeRevokePermission(int type) {
        geolocationGranted &= type != 4;
    }

    @Implementation
    protected void sp(double latitude, double longitude, double altitude, double accuracy, double bearing,
                      double speed, long timeStamp) {
        location = String.format(java.util.Locale.ROOT, "%.4f %.4f", latitude, longitude);
    }

    /** The engine's download side: prompts, the app's answers, cloud saves, saved images. */
    public final DownloadStandIn downloads = new DownloadStandIn(this);

    @Implementation
    protected void rdp(String downloadId, String route, int provider) {
        downloads.answer(downloadId, route, provider);
    }
}
