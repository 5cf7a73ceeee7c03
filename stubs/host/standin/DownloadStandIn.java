// Stand-in for the engine's download side (libpuffin and the remote browser server), one per engine
// (ShadowBrowserClient.downloads); see the class comment.
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fenvoro.lemonade.BrowserClient;

import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.DownloadPrompt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the engine's download side (libpuffin and the remote browser server), one per
 * engine (ShadowBrowserClient.downloads):
 * - a link the page saves (saveLink) comes back to the app as the engine's download prompt;
 * - the app's answer (rdp) is kept; a file routed TO_CLOUD is fetched by the "server" and put in
 *   that provider's folder under cloudDir, while the app hears its states and progress;
 * - an image of the page (long-pressed, so it has an id) is written as PNG (saveImage).
 * Files are fetched from their own URL, on loopback only; any other host fails.
 */
public final class DownloadStandIn {
    private static final String LOGTAG = DownloadStandIn.class.getCanonicalName();
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    /** Where the cloud stores keep what the server saved: cloudDir/PROVIDER/file name. */
    public File cloudDir;
    /** The app's answers to the prompts, "id route provider", oldest first. */
    public final List<String> answers = new ArrayList<>();

    private final ShadowBrowserClient engine;
    /** Prompts not answered yet: id to {url, file name}. */
    private final Map<String, String[]> prompts = new HashMap<>();
    /** The images the engine has shown in a context menu: id to source URL. */
    private final Map<Long, String> images = new HashMap<>();
    private int nextDownloadId = 1;

    DownloadStandIn(ShadowBrowserClient engine) {
        this.engine = engine;
        try {
            cloudDir = Files.createTempDirectory("cloud").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The page wants url saved: the engine asks the app, with the arguments in the order
     * DownloadPrompt takes them (id, url, mimeType, filename, userAgent, referrer, length,
     * cookies, port). Type and length are not known before the fetch.
     */
    void prompt(String url, String referrer) {
        String id = String.valueOf(nextDownloadId++);
        String segment = Uri.parse(url).getLastPathSegment();
        String name = segment == null ? "" : segment;
        prompts.put(id, new String[] {url, name});
        engine.post(() -> engine.callBack("onNeedShowDownloadPromptNativeCallback",
                ClassParameter.from(String.class, id), ClassParameter.from(String.class, url),
                ClassParameter.from(String.class, ""), ClassParameter.from(String.class, name),
                ClassParameter.from(String.class, BrowserClient.getInstance().getUserAgentString()), ClassParameter.from(String.class, referrer),
                ClassParameter.from(long.class, -1L), ClassParameter.from(String.class, ""),
                ClassParameter.from(int.class, 0)));
    }

    /** The app's answer to prompt id: TO_LOCAL (the app fetches it) or TO_CLOUD with a provider. */
    void answer(String id, String route, int provider) {
        answers.add(id + " " + route + " " + provider);
        String[] prompt = prompts.remove(id);
        if (prompt != null && route.equals("TO_CLOUD")) {
            new Thread(() -> saveToCloud(id, prompt[0], prompt[1],
                    DownloadPrompt.CloudProvider.values()[provider]), "cloud-save-standin").start();
        }
    }

    /** The server's side of a cloud save: accept, fetch with progress, upload, done or failed. */
    private void saveToCloud(String id, String url, String name, DownloadPrompt.CloudProvider provider) {
        report("onBrowserClientSetDownloadStateNativeCallback", id, name, "ACCEPT_RESPONSE", "");
        File target = new File(new File(cloudDir, provider.name()), name);
        target.getParentFile().mkdirs();
        try (InputStream in = open(url); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                report("onBrowserClientSetDownloadProgressNativeCallback", id, done);
            }
            report("onBrowserClientSetDownloadStateNativeCallback", id, name, "IN_PEACH", "");
            report("onBrowserClientSetDownloadStateNativeCallback", id, name, "IN_CLOUD_STORAGE", "");
        } catch (IOException e) {
            target.delete();
            report("onBrowserClientSetDownloadStateNativeCallback", id, name, "FAILED", "E_NOT_START");
        }
    }

    /** Hands a callback of the client to the app's looper, from the server's thread. */
    private void report(String callback, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = args[i] instanceof Long ? ClassParameter.from(long.class, args[i]) : ClassParameter.from(String.class, args[i]);
        }
        new Handler(Looper.getMainLooper()).post(() -> engine.post(() -> engine.callBack(callback, params)));
    }

    /** The id the engine gives an image of the page it shows a context menu for. */
    long imageId(String srcUrl) {
        long id = images.size() + 1;
        images.put(id, srcUrl);
        return id;
    }

    /** Writes image imageId as PNG to path; false for an unknown image or one that can't be had. */
    boolean saveImage(long imageId, String path) {
        String url = images.get(imageId);
        if (url == null) {
            return false;
        }
        try (InputStream in = open(url)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            try (OutputStream out = new FileOutputStream(path)) {
                if (data.length >= 8 && Arrays.equals(Arrays.copyOf(data, 8), PNG_SIGNATURE)) {
                    out.write(data);
                    return true;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                return bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException e) {
            return false;
        }
    }

    /** True for the loopback host names and addresses, the only ones the stand-ins fetch from. */
    static boolean isLoopback(String host) {
        return host.equals("localhost") || host.matches("127(\\.\\d{1,3}){3}") || host.equals("[::1]");
    }

    private static InputStream open(String url) throws IOException {
        URL source = new URL(url);
        if (!isLoopback(source.getHost())) {
            throw new IOException("not a loopback host: " + source.getHost());
        }
        HttpURLConnection connection = (HttpURLConnection) source.openConnection(Proxy.NO_PROXY);
        if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }
}
