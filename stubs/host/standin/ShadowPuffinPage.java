// Stand-in for the native side of one engine page (libpuffin); see the class comment.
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
 * sends to the engine is kept, one line per event, for tests to read (getEvents), and so are the
 * answers the app gives to what the page's user or scripts start here (form inputs, dialogs,
 * files, videos).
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

    /** A new entry (text that is no URL becomes its search URL) after the current one, dropping the
     * forward entries, then its load. */
    void navigate(String url, Runnable afterStart) {
        url = engine.resolve(url);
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

    void record(String format, Object... args) {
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

    /** Nothing is rendered, so the snapshot is a blank white picture of the page's size. */
    @Implementation
    protected void nativeRequestThumbnail(final int key) {
        final Bitmap blank = Bitmap.createBitmap(Math.max(1, gcw()), Math.max(1, gch()), Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xffffffff);
        engine.post(new Runnable() {
            @Override
            public void run() {
                callBack("onThumbnailReadyNativeCallback", ClassParameter.from(int.class, key),
                        ClassParameter.from(Bitmap.class, blank));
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

    /** The fullscreen player's play/pause toggle. */
    @Implementation
    protected void ntpsfmpsfiv() {
        record("playpause");
    }

    @Implementation
    protected void nativeOnDeviceShaken() {
        record("shake");
    }

    // ---- the page's form inputs: the user clicks one, the engine asks for its chooser ----

    /** The kind of input whose chooser is open ("color", "date", "week"); its answer is recorded. */
    private String openInput;

    /** An empty calendar with ISO week rules (weeks from Monday, week 1 holds a Thursday), in UTC. */
    private static java.util.GregorianCalendar utcCalendar() {
        java.util.GregorianCalendar calendar = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.setFirstDayOfWeek(java.util.Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(4);
        return calendar;
    }

    /** An input's value as the engine hands it on: ms at UTC midnight ("2024-05-17", "2024-W20"); NaN when empty. */
    private static double valueOf(String value) {
        if (value == null) {
            return Double.NaN;
        }
        java.util.GregorianCalendar calendar = utcCalendar();
        String[] parts = value.split("-");
        if (parts[1].startsWith("W")) {
            calendar.setWeekDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1].substring(1)), java.util.Calendar.MONDAY);
        } else {
            calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        }
        return calendar.getTimeInMillis();
    }

    private void fire(final String input, final String callback, final ClassParameter<?>... args) {
        engine.post(new Runnable() {
            @Override
            public void run() {
                openInput = input;
                callBack(callback, args);
            }
        });
    }

    /** Clicks a colour input holding value ("#rrggbb"). */
    public void clickColorInput(String value) {
        fire("color", "showColorChooserNativeCallback",
                ClassParameter.from(int.class, 0xff000000 | Integer.parseInt(value.substring(1), 16)));
    }

    /** Clicks a date input holding value ("yyyy-mm-dd"); a null min or max is no limit. */
    public void clickDateInput(String value, String min, String max) {
        fire("date", "showDateChooserNativeCallback", ClassParameter.from(double.class, valueOf(value)),
                ClassParameter.from(double.class, valueOf(min)), ClassParameter.from(double.class, valueOf(max)));
    }

    /** Clicks a week input holding value ("yyyy-Www"); a null min or max is no limit. */
    public void clickWeekInput(String value, String min, String max) {
        fire("week", "showWeekChooserNativeCallback", ClassParameter.from(double.class, valueOf(value)),
                ClassParameter.from(double.class, valueOf(min)), ClassParameter.from(double.class, valueOf(max)));
    }

    /** Clicks a select element: its rows (types 0 option, 1 disabled, 2 group label) and those picked. */
    public void clickSelect(String[] items, int[] types, boolean multiple, int... selected) {
        fire("select", "showSelectPopupNativeCallback", ClassParameter.from(String[].class, items),
                ClassParameter.from(int[].class, types), ClassParameter.from(boolean.class, multiple),
                ClassParameter.from(int[].class, selected));
    }

    /** The input takes the colour; recorded as "input #rrggbb". */
    @Implementation
    protected void nativeOnColorChosen(int color) {
        record("input #%06x", color & 0xffffff);
    }

    /** The input takes the date or week; recorded as its value, e.g. "input 2024-05-17", "input 2024-W20". */
    @Implementation
    protected void nativeReplaceDateTime(double value) {
        java.util.GregorianCalendar calendar = utcCalendar();
        calendar.setTimeInMillis((long) value);
        if ("week".equals(openInput)) {
            record("input %04d-W%02d", calendar.getWeekYear(), calendar.get(java.util.Calendar.WEEK_OF_YEAR));
        } else {
            record("input %04d-%02d-%02d", calendar.get(java.util.Calendar.YEAR),
                    calendar.get(java.util.Calendar.MONTH) + 1, calendar.get(java.util.Calendar.DAY_OF_MONTH));
        }
    }

    @Implementation
    protected void nativeCancelDateTimeDialog() {
        record("input unchanged");
    }

    /** Recorded as "select 1 3", or "select unchanged" when closed without a pick. */
    @Implementation
    protected void nativeSelectPopupItems(int[] indices) {
        if (indices == null) {
            record("select unchanged");
            return;
        }
        StringBuilder picked = new StringBuilder("select");
        for (int index : indices) {
            picked.append(' ').append(index);
        }
        events.add(picked.toString());
    }

    /** Clicks a file input taking accept (e.g. "image/*"), which may offer the camera (capture). */
    public void clickFileInput(String accept, boolean capture) {
        fire("file", "runFileChooserNativeCallback", ClassParameter.from(boolean.class, accept.startsWith("image")),
                ClassParameter.from(String.class, accept), ClassParameter.from(boolean.class, capture));
    }

    /** The input takes a file, recorded as "upload name size"; the engine then sends it to the page. */
    @Implementation
    protected void nui(String name, String link, int size) {
        record("upload %s %d", name, size);
        for (final int percent : new int[]{0, 100}) {
            engine.post(new Runnable() {
                @Override
                public void run() {
                    callBack("onUploadProgressNativeCallback", ClassParameter.from(int.class, percent));
                }
            });
        }
    }

    @Implementation
    protected void nativeCancelFileChooser() {
        record("upload cancelled");
    }

    // ---- the page's scripts ----

    /** The page's script calls alert(message). */
    public void alert(String message) {
        fire("dialog", "runJavaScriptAlertNativeCallback", ClassParameter.from(String.class, page.url),
                ClassParameter.from(String.class, message), ClassParameter.from(boolean.class, false));
    }

    /** The page's script calls confirm(message). */
    public void confirm(String message) {
        fire("dialog", "runJavaScriptConfirmNativeCallback", ClassParameter.from(String.class, page.url),
                ClassParameter.from(String.class, message), ClassParameter.from(boolean.class, false));
    }

    /** The page's script calls prompt(message, defaultValue). */
    public void prompt(String message, String defaultValue) {
        fire("dialog", "runJavaScriptPromptNativeCallback", ClassParameter.from(String.class, page.url),
                ClassParameter.from(String.class, message), ClassParameter.from(String.class, defaultValue),
                ClassParameter.from(boolean.class, false));
    }

    /** The script's answer: recorded as "dialog true text" or "dialog false ". */
    @Implementation
    protected void nativeRespondToDialog(boolean ok, String text) {
        record("dialog %b %s", ok, text);
    }

    /**
     * The page plays a video from url that the device decodes: the engine makes it a device
     * player, which may go fullscreen.
     */
    public void playVideo(final String url) {
        engine.post(new Runnable() {
            @Override
            public void run() {
                ShadowPuffinMediaPlayer.making = ShadowPuffinPage.this;
                ReflectionHelpers.callConstructor(com.fenvoro.lemonade.PuffinMediaPlayer.class,
                        ClassParameter.from(PuffinPage.class, page), ClassParameter.from(String.class, url),
                        ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, true));
                ShadowPuffinMediaPlayer.making = null;
            }
        });
    }

    /** The engine loses the page's content (reason 1 browser, 2 plug-in, 3 memory limit). */
    public void crash(int reason) {
        fire(null, "onPageCrashedNativeCallback", ClassParameter.from(int.class, reason));
    }

    /** The user follows a link to an intent: URL. */
    public void clickIntentLink(String intentUrl) {
        fire(null, "onStartIntentNativeCallback", ClassParameter.from(String.class, intentUrl));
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
