// The launcher that starts the app under the Robolectric host (not a stand-in); see the class
// comment.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvoro.app.LemonActivity;
import com.fenvoro.lemonade.BrowserClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.KeywordRelayHandler;
import standin.LocalServer;
import standin.ShadowBrowserClient;
import standin.SuggestHandler;
import unnamed.SearchSuggestion;
import unnamed.TabManager;

/**
 * Starts the app under the Robolectric host (not a test; surefire runs it only when named):
 *
 *     mvn test -Dtest=Start [-Durl=https://example.com] [-Dpng=target/screen.png]
 *
 * It builds LemonActivity (with a VIEW intent for -Durl), runs the main looper a few seconds,
 * follows an activity the app starts on top (e.g. the main menu), then prints the texts on the
 * screen and writes a PNG of it. The app's web services are the local server stand-in on
 * 127.0.0.1, given a small site list, the suggest service's phrases and the keyword server's
 * keywords; the engine is its stand-in. The picture needs Robolectric's native graphics (x86_64
 * Linux, macOS, Windows).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class Start {

    /** The main menu's recommended sites, as the server stand-in hands them out. */
    private static final String SITE_LIST = "{\"default\": [{\"category\": \"Sites\", \"sites\": ["
            + "{\"title\": \"Example\", \"url\": \"https://www.example.com/\", \"description\": \"Example site\", \"color\": \"#FF336699\"}]}]}";

    /** The phrases the suggest service stand-in completes a query from. */
    private static final List<String> PHRASES = Arrays.asList("example", "example domain", "news today", "weather today");

    /** The keyword server's keywords, each with its type, as the relay stand-in hands them out. */
    private static final Map<String, String> KEYWORDS = new LinkedHashMap<String, String>();

    static {
        KEYWORDS.put("news today", "gt_skey");
        KEYWORDS.put("funny cats", "gt_video");
        KEYWORDS.put("top singer", "twt_top_follower");
    }

    @Test
    public void start() throws Exception {
        // The host: the browser is the top task, and the "server" preference sends the app's
        // service requests to the local server.
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, LemonActivity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        File siteList = File.createTempFile("sitelist", ".json");
        siteList.deleteOnExit();
        Files.write(siteList.toPath(), SITE_LIST.getBytes(StandardCharsets.UTF_8));
        try (LocalServer server = new LocalServer(siteList)) {
            server.handle("/complete/search", new SuggestHandler(PHRASES));
            server.handle("/chestnut/relay", new KeywordRelayHandler(KEYWORDS));
            server.routeHttp();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server", "dev").commit();
            show(System.getProperty("url"));
        }
    }

    private static void show(String url) throws Exception {
        Intent intent = url == null || url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Activity screen = Robolectric.buildActivity(LemonActivity.class, intent).setup().get();
        runLooper();
        // The engine's server turns the keyword suggestions on (its pivot data).
        SearchSuggestion.getInstance();
        ShadowBrowserClient engine = Shadow.extract(BrowserClient.getInstance());
        engine.pivotData.put("search_suggestion_enabled", new String[] {"1"});
        engine.pivotDataChanged();

        // The app may put one of its own screens on top (the main menu, the browsing menu).
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(screen.getPackageName())) {
            System.out.println("started: " + next.getComponent().getClassName());
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                runLooper();
            } catch (Throwable e) {
                System.out.println("cannot show " + next.getComponent().getClassName() + ": " + e);
            }
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("screen: " + screen.getClass().getName());
        // The engine stand-in draws no page, so the active tab's title and URL stand for it.
        if (TabManager.getInstance() != null && TabManager.getInstance().getActiveTab() != null) {
            System.out.println("tab: " + TabManager.getInstance().getActiveTabTitle() + " - "
                    + TabManager.getInstance().getActiveTabUrl());
        }
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        writePng(root, new File(System.getProperty("png", "target/screen.png")));
    }

    private static void runLooper() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(View root, File file) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 1920;
        int height = root.getHeight() > 0 ? root.getHeight() : 1080;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }
}
