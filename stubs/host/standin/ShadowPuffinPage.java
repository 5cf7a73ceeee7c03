package standin;

import android.graphics.Bitmap;
import android.net.Uri;

import com.fenvoro.lemonade.PuffinContentView;
import com.fenvoro.lemonade.PuffinPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native side of one engine page (libpuffin): it keeps the page's back/forward
 * list and, for each load, calls the page's started, URL, title, history and finished callbacks
 * with the URL and a title made from its host; nothing is fetched or rendered. The input the page
 * sends to the engine is kept, one line per event, for tests to read (getEvents).
 */
@Implements(PuffinPage.class)
public class ShadowPuffinPage {
    @RealObject
    private PuffinPage page;

    /** The engine that made the page; null until the engine took it. */
    ShadowBrowserClient engine;

    private final List<String> urls = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private int index = -1;
    private boolean destroyed;
    private final List<String> events = new ArrayList<>();

    /** The input events this page sent to the engine, oldest first, e.g. "mouse 1 10 20 10 20". */
    public List<String> getEvents() {
        return events;
    }

    /** What a script of this page does with window.open(url): the engine opens a new window. */
    public PuffinPage openWindow(String url) {
        return engine.openWindow(url);
    }

    /** The host of url, or the whole url when it has none (about:blank). */
    static String titleOf(String url) {
        String host = Uri.parse(url).getHost();
        return host == null || host.isEmpty() ? url : host;
    }

    /** A new entry after the current one, dropping the forward entries, then its load. */
    void navigate(String url, Runnable afterStart) {
        while (urls.size() > index + 1) {
            urls.remove(urls.size() - 1);
            titles.remove(titles.size() - 1);
        }
        urls.add(url);
        titles.add(titleOf(url));
        index++;
        load(afterStart);
    }

    /** Loads the current entry; afterStart runs right after the started callback. */
    private void load(final Runnable afterStart) {
        final String url = urls.get(index);
        final String title = titles.get(index);
        final int current = index;
        final String[] historyUrls = urls.toArray(new String[0]);
        final String[] historyTitles = titles.toArray(new String[0]);
        engine.post(new Runnable() {
            @Override
            public void run() {
                callBack("onPageStartedNativeCallback", ClassParameter.from(String.class, url));
                if (afterStart != null) {
                    afterStart.run();
                }
                callBack("onUrlChangedNativeCallback", ClassParameter.from(String.class, url));
                callBack("onTitleChangedNativeCallback", ClassParameter.from(String.class, title));
                callBack("onNavigationHistoryChangedNativeCallback", ClassParameter.from(int.class, current),
                        ClassParameter.from(String[].class, historyUrls), ClassParameter.from(String[].class, historyTitles));
                callBack("onPageFinishedNativeCallback");
            }
        });
    }

    /** Calls a callback of the page by name, as the engine does; a destroyed page hears nothing. */
    void callBack(String name, ClassParameter<?>... args) {
        if (!destroyed) {
            ReflectionHelpers.callInstanceMethod(page, name, args);
        }
    }

    private void record(String format, Object... args) {
        events.add(String.format(Locale.ROOT, format, args));
    }

    @Implementation
    protected int gpid() {
        return page.pid;
    }

    @Implementation
    protected int gcw() {
        return PuffinContentView.getInstance().getWidthDip();
    }

    @Implementation
    protected int gch() {
        return PuffinContentView.getInstance().getHeightDip();
    }

    @Implementation
    protected void nativeLoadUrl(String url) {
        navigate(url, null);
    }

    @Implementation
    protected void nativeReload() {
        load(null);
    }

    @Implementation
    protected void nativeGoBack() {
        if (index > 0) {
            index--;
            load(null);
        }
    }

    @Implementation
    protected void nativeGoForward() {
        if (index < urls.size() - 1) {
            index++;
            load(null);
        }
    }

    @Implementation
    protected void nativeRestoreNavigationHistory(int currentIndex, String[] historyUrls, String[] historyTitles) {
        urls.clear();
        titles.clear();
        for (int i = 0; i < historyUrls.length; i++) {
            urls.add(historyUrls[i]);
            titles.add(historyTitles[i]);
        }
        index = currentIndex;
        load(null);
    }

    @Implementation
    protected void nativeDestroy() {
        destroyed = true;
    }

    /** Nothing is rendered, so the snapshot comes back empty. */
    @Implementation
    protected void nativeRequestThumbnail(final int key) {
        engine.post(new Runnable() {
            @Override
            public void run() {
                callBack("onThumbnailReadyNativeCallback", ClassParameter.from(int.class, key),
                        ClassParameter.from(Bitmap.class, null));
            }
        });
    }

    @Implementation
    protected boolean nativeSendTouchEvent(int action, float x, float y, long eventTime) {
        record("touch %d %.0f %.0f", action, x, y);
        return true;
    }

    @Implementation
    protected boolean nativeSendMouseEvent(int type, int screenX, int screenY, int viewX, int viewY) {
        record("mouse %d %d %d %d %d", type, screenX, screenY, viewX, viewY);
        return true;
    }

    @Implementation
    protected boolean nativeSendMouseWheelEvent(int phase, int screenX, int screenY, int viewX, int viewY, float dx, float dy) {
        record("wheel %d %d %d %d %d %.1f %.1f", phase, screenX, screenY, viewX, viewY, dx, dy);
        return true;
    }

    @Implementation
    protected void nativeSendKeyEvent(int action, int keyCode) {
        record("key %d %d", action, keyCode);
    }

    @Implementation
    protected void nativeSendKeyboardEvent(int type, int keyCode, int modifiers, String text) {
        record("keyboard %d %d %d %s", type, keyCode, modifiers, text);
    }

    @Implementation
    protected void nativeCommitText(String text) {
        record("commit %s", text);
    }

    @Implementation
    protected void nativeSetComposition(String text, int newCursorPosition) {
        record("composition %s %d", text, newCursorPosition);
    }

    @Implementation
    protected void nativeExtendSelectionAndDelete(int before, int after) {
        record("delete %d %d", before, after);
    }

    @Implementation
    protected void nativeSendClick() {
        record("click");
    }

    /**
     * A long press over a link and/or an image (null when none): the engine shows the page's
     * context menu for them.
     */
    public void longPress(String linkUrl, String imageUrl) {
        long imageId = imageUrl == null ? 0 : engine.downloads.imageId(imageUrl);
        callBack("showContextMenuNativeCallback", ClassParameter.from(PuffinPage.ContextInfo.class,
                new PuffinPage.ContextInfo(linkUrl, imageId, imageUrl)));
    }

    /** Saving a link: the engine asks the app where the file goes (download prompt). */
    @Implementation
    protected void nativeSaveLink(String url) {
        engine.downloads.prompt(url, page.url);
    }

    @Implementation
    protected boolean nativeSaveImage(long imageId, String path) {
        return engine.downloads.saveImage(imageId, path);
    }
}
