/*
 * Tests the main menu against a local server through the browser host: its rows and cards, opening
 * sites and search results in the host, and the screens the cards start with their request codes.
 * They also cover the Push New Link pairing page, the link's QR code, its one-hour rule for a new
 * link and its polling, plus back-key handling and two card kinds. Each test takes the menu the
 * host started with request code 1. It drives the main looper by hand or through await. Results
 * travel from a screen to the menu, or from the menu to the host, by an explicit receiveResult
 * call, and the host then opens the chosen URL as its active tab.
 */
package com.fenvoro.appTV.ui;

import static com.fenvoro.appTV.ui.ServerFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

import com.fenvoro.appTV.data.JicamaClient;
import com.fenvoro.appTV.model.Site;
import com.fenvoro.puffinTV.YouTube.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.LocalServer;
import unnamed.BusRegistry;
import unnamed.DownloadDatabase;
import unnamed.DownloadItem;
import unnamed.DownloadRequest;
import unnamed.SiteCardPresenter;
import unnamed.TabManager;
import unnamed.TransferStatus;

/**
 * The main menu: its rows, picking a site, the cards that open other screens, pushing a link from
 * it through the pairing page (its QR code, its one-hour rule for a new link), double back to
 * exit, and a site card's Open Graph title and image.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private ServerFixture fixture;
    private Intent menuIntent;

    @Before
    public void setUp() throws IOException {
        // Each test gets a new fixture under its own temporary folder; tearDown closes it.
        fixture = new ServerFixture(dir.getRoot());
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    /** Takes the menu the browser opened at its start and waits for the site list's rows. */
    private TVMainActivity openMenu() {
        // peek waits without taking the intent; get then removes it, so later checks for a next
        // started activity see only newer starts.
        await(() -> shadowOf(fixture.host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(fixture.host).getNextStartedActivityForResult();
        assertEquals(TVMainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        menuIntent = started.intent;
        TVMainActivity menu = Robolectric.buildActivity(TVMainActivity.class, menuIntent).setup().get();
        // Rows load after the activity is set up, so the test waits for the site list's "News"
        // header before returning.
        await(() -> headers(menu).contains("News"));
        return menu;
    }

    private static TVMainFragment fragment(Activity menu) {
        return (TVMainFragment) menu.getFragmentManager().findFragmentById(R.id.tv_main_fragment);
    }

    private static List<String> headers(Activity menu) {
        List<String> names = new ArrayList<>();
        ObjectAdapter rows = fragment(menu).getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            names.add(((ListRow) rows.get(i)).getHeaderItem().getName());
        }
        return names;
    }

    /**
     * Copies the row's items into a new list; an unknown header gives an empty list, so a get(0)
     * on it throws.
     */
    private static List<Object> cards(Activity menu, String header) {
        ObjectAdapter rows = fragment(menu).getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            if (row.getHeaderItem().getName().equals(header)) {
                List<Object> items = new ArrayList<>();
                for (int j = 0; j < row.getAdapter().size(); j++) {
                    items.add(row.getAdapter().get(j));
                }
                return items;
            }
        }
        return Collections.emptyList();
    }

    private static void click(Activity menu, Object card) {
        fragment(menu).getOnItemViewClickedListener().onItemClicked(null, card, null, null);
        // Runs everything the click queued on the main looper before the caller reads results or
        // started intents.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The TextView with that text (if shown is set, one on screen), or null. */
    private static View find(View view, String text, boolean shown) {
        // Depth-first in child order: a matching TextView wins before its siblings' children are
        // searched, and with shown false hidden views also match.
        if (view instanceof TextView && (view.isShown() || !shown) && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, shown);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void menuShowsItsRowsAndTheSiteListsSites() {
        TVMainActivity menu = openMenu();
        // The first row has an empty header and holds the search and push cards.
        assertEquals(Arrays.asList("", "Pushed Sites", "News", "Video", "Settings"), headers(menu));
        assertEquals(Arrays.asList("Enter URL", "Push New Link", "Refresh Pushed List"), cards(menu, ""));
        assertEquals(Arrays.asList("Internet Lock", "Ad Blocker", "Overscan Fix", "About"), cards(menu, "Settings"));
        Site news = (Site) cards(menu, "News").get(0);
        assertEquals("http://news.example/", news.siteUrl);
        assertEquals("Daily News", news.description);
        assertEquals(2, cards(menu, "News").size());
        View screen = menu.getWindow().getDecorView();
        assertNotNull(find(screen, "Pushed Sites", true));
        assertNotNull(find(screen, menu.getString(R.string.tv_hint_search_or_enter_url), true));
    }

    @Test
    public void menuOpensAgainOnceItWasShown() {
        openMenu().finish();
        TVMainActivity.launch(fixture.host);
        // After the first menu finishes, a new launch must start another one.
        assertNotNull(shadowOf(fixture.host).getNextStartedActivityForResult());
    }

    @Test
    public void pickingASiteHandsItToTheBrowser() {
        TVMainActivity menu = openMenu();
        click(menu, cards(menu, "Video").get(0));
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        assertEquals("http://video.example/", shadowOf(menu).getResultIntent().getDataString());
        // A site from the site list carries no FromPushedUrl extra; only pushed sites set it.
        assertNull(shadowOf(menu).getResultIntent().getStringExtra("FromPushedUrl"));

        // The menu's result reaches the host only through this call; the host then opens the URL
        // as its active tab.
        shadowOf(fixture.host).receiveResult(menuIntent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        await(() -> "http://video.example/".equals(TabManager.getInstance().getActiveTabUrl()));
    }

    @Test
    public void cardsOpenTheScreensTheyName() {
        TVMainActivity menu = openMenu();
        // A passcode is set, and the menu told, as after the Internet Lock settings (its hash is
        // written here: InternetLock.setPasscode also refreshes the home screen channel, which
        // needs the TV input service the host lacks).
        PreferenceManager.getDefaultSharedPreferences(menu).edit()
                .putString("internet_lock_passcode_hash", "set").commit();
        fragment(menu).updateSettingsRow();
        // Each entry holds the card title, the class it must start in this package, and the
        // request code; the title is also the assert message, so a failure names the card.
        String[][] cards = {{"Enter URL", "TVSearchActivity", "801"}, {"Push New Link", "TVPushURLPageActivity", "1"},
                {"Internet Lock", "TVSettingsActivity", "602"}, {"Overscan Fix", "TVSettingsActivity", "601"},
                {"Ad Blocker", "TVSettingsActivity", "603"}, {"Lock Now", "TVEnterPasscodeActivity", "401"}};
        assertEquals("Lock Now", cards(menu, "Settings").get(0));
        for (String[] card : cards) {
            click(menu, card[0]);
            ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
            assertEquals(card[0], "com.fenvoro.appTV.ui." + card[1], started.intent.getComponent().getClassName());
            assertEquals(card[0], Integer.parseInt(card[2]), started.requestCode);
        }
        // About starts no screen; the menu returns the about URL as its result data.
        click(menu, "About");
        assertEquals(JicamaClient.getAboutUrl(), shadowOf(menu).getResultIntent().getDataString());
    }

    @Test
    public void searchKeyOpensSearchAndItsResultOpens() {
        TVMainActivity menu = openMenu();
        assertTrue(menu.onSearchRequested());
        ShadowActivity.IntentForResult search = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(TVSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        // The search screen hands back its query in "ResultQuery"; after 500 ms of looper time the
        // menu finishes with that query as its data.
        shadowOf(menu).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("ResultQuery", "weather today"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(menu.isFinishing());
        assertEquals("weather today", shadowOf(menu).getResultIntent().getDataString());
        shadowOf(fixture.host).receiveResult(menuIntent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        await(() -> "weather today".equals(TabManager.getInstance().getActiveTabUrl()));
    }

    /** Picks Push New Link and waits for the pairing page's link for the token the server gave. */
    private static TVPushURLPageActivity openPairingPage(TVMainActivity menu) {
        return pairingPage(menu).get();
    }

    private static ActivityController<TVPushURLPageActivity> pairingPage(TVMainActivity menu) {
        click(menu, "Push New Link");
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        ActivityController<TVPushURLPageActivity> controller = Robolectric.buildActivity(TVPushURLPageActivity.class, started.intent).setup();
        TVPushURLPageActivity page = controller.get();
        // Waits until the page shows a link and its pushVersion reads 0.
        await(() -> link(page).length() > 0 && page.pushVersion == 0);
        return controller;
    }

    /**
     * Runs the main looper 100 ms a step, with 10 ms of real time for the server's answers,
     * until the condition holds or 15 s have passed on the looper; returns the condition.
     */
    private static boolean within15s(BooleanSupplier condition) throws InterruptedException {
        // 150 steps of 100 ms give 15 s of looper time; the 10 ms sleep per step adds about 1.5 s
        // of real time in all for the server thread to answer.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Read once more after the loop, so a condition that first holds on the last step still
        // counts.
        return condition.getAsBoolean();
    }

    private static String link(Activity page) {
        return ((TextView) page.findViewById(R.id.push_page_url_text_view)).getText().toString();
    }

    /** What another device does: opens the link and sends a URL with the page's form. */
    private static void pushFromAnotherDevice(String link, String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("url=" + URLEncoder.encode(url, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the reply, so the push has been taken
        // before the test goes on.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void aLinkPushedFromAnotherDeviceAppearsOpensAndIsDeleted() throws Exception {
        TVMainActivity menu = openMenu();
        // Before any push the Pushed Sites row holds only its two action cards.
        assertEquals(Arrays.asList("Push New Link", "Refresh Pushed List"), cards(menu, "Pushed Sites"));
        TVPushURLPageActivity page = openPairingPage(menu);
        String link = link(page);
        assertTrue(link, link.startsWith("http://dev.example/jicama/html/push/?token="));
        Bitmap qr = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.push_qrcode_image_view)).getDrawable()).getBitmap();
        // Copies the QR bitmap's ARGB pixels, width times height of them, so ZXing can decode it;
        // the decoded text must be the exact link shown.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        // The page closes when another device pushes through it, and the menu refreshes its list.
        pushFromAnotherDevice(link, "http://127.0.0.1/story.html");
        // Gives the page five seconds of looper time to poll and see the push.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(page::isFinishing);
        shadowOf(menu).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // Once the menu has the page's result it reloads the row, and a Site card takes the first
        // place.
        await(() -> cards(menu, "Pushed Sites").get(0) instanceof Site);
        // A later push shows once Refresh Pushed List is picked.
        pushFromAnotherDevice(link, "http://127.0.0.1/later.html");
        click(menu, "Refresh Pushed List");
        await(() -> cards(menu, "Pushed Sites").get(1) instanceof Site);

        // A pushed site returns its URL both as data and in the FromPushedUrl extra.
        click(menu, cards(menu, "Pushed Sites").get(0));
        assertEquals("http://127.0.0.1/story.html", shadowOf(menu).getResultIntent().getDataString());
        assertEquals("http://127.0.0.1/story.html", shadowOf(menu).getResultIntent().getStringExtra("FromPushedUrl"));
        shadowOf(fixture.host).receiveResult(menuIntent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
        await(() -> "http://127.0.0.1/story.html".equals(TabManager.getInstance().getActiveTabUrl()));

        // The browsing menu of the pushed page deletes it from the pushed list (its action 11).
        fixture.host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Down then up of the menu key opens the browsing menu from the host.
        fixture.host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        ShadowActivity.IntentForResult browsing = shadowOf(fixture.host).getNextStartedActivityForResult();
        TVBrowsingMenuActivity browsingMenu = Robolectric.buildActivity(TVBrowsingMenuActivity.class, browsing.intent).setup().get();
        browsingMenu.findViewById(R.id.browsing_menu_btn_delete_from_push_list).performClick();
        shadowOf(fixture.host).receiveResult(browsing.intent, shadowOf(browsingMenu).getResultCode(),
                shadowOf(browsingMenu).getResultIntent());
        String token = JicamaClient.getInstance().token;
        // The deletion is done only when the server lists just the later link for this token and
        // the client no longer marks the story as pushed.
        await(() -> fixture.server.urls(token).equals(Arrays.asList("http://127.0.0.1/later.html"))
                && !JicamaClient.getInstance().isPushed("http://127.0.0.1/story.html"));
        assertEquals(fixture.host.getString(R.string.tv_toast_url_deleted_from_pushed_list), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePairingPageKeepsPollingPastAFailedCount() throws Exception {
        TVPushURLPageActivity page = openPairingPage(openMenu());
        // The server is busy for one count.
        AtomicBoolean failed = new AtomicBoolean();
        // getAndSet returns false only on the first call, so exactly one count answers 503 and
        // later ones answer 200 with the number of URLs pushed under the request's token.
        fixture.server.handle("/push/api/getCount.php", exchange -> LocalServer.send(exchange,
                failed.getAndSet(true) ? 200 : 503,
                String.valueOf(fixture.server.urls(LocalServer.query(exchange).get("token")).size())));
        pushFromAnotherDevice(link(page), "http://127.0.0.1/story.html");
        assertTrue(within15s(page::isFinishing));
        // True only if the 503 was served, so the page closed after getting past the failure.
        assertTrue(failed.get());
    }

    @Test
    public void thePairingPageLeftDuringACountPollsNoMoreUntilItIsBack() throws Exception {
        ActivityController<TVPushURLPageActivity> controller = pairingPage(openMenu());
        TVPushURLPageActivity page = controller.get();
        // The next count is on its way when the user leaves the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.pause();
        pushFromAnotherDevice(link(page), "http://127.0.0.1/story.html");
        // While paused the page must not close, even with a push waiting and 15 s of looper time
        // passing.
        assertFalse(within15s(page::isFinishing));
        // Back on the page, it counts again and closes for the push.
        controller.resume();
        await(page::isFinishing);
    }

    @Test
    public void newLinkIsRefusedWithinTheHourAndGivenAfter() {
        TVPushURLPageActivity page = openPairingPage(openMenu());
        String first = link(page);

        // The token was just issued, so asking for a new link within the hour shows the refusal
        // toast and keeps the link.
        page.findViewById(R.id.push_page_get_new_link_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.tv_toast_can_not_refresh_push_link_now), ShadowToast.getTextOfLatestToast());
        assertEquals(first, link(page));

        // The token is now two hours old.
        JicamaClient client = JicamaClient.getInstance();
        // Moves the token back 2 × 3600 × 1000 = 7,200,000 ms, two hours, in the client's field
        // and in the saved preference alike.
        client.tokenTimestamp -= 2 * 3600 * 1000L;
        PreferenceManager.getDefaultSharedPreferences(page).edit().putLong("Jicama_Token_Timestamp", client.tokenTimestamp).commit();
        // Reset so a null latest toast proves the second request was not refused.
        ShadowToast.reset();
        page.findViewById(R.id.push_page_get_new_link_button).performClick();
        await(() -> link(page).length() > 0 && !link(page).equals(first));
        assertNull(ShadowToast.getLatestToast());
        // The new link carries the client's new token.
        assertTrue(link(page).endsWith("token=" + client.token));
    }

    @Test
    public void backInTheRowsShowsTheHeadersThenDoubleBackExits() {
        TVMainActivity menu = openMenu();
        // Moving into the rows hides the headers and leaves the top level.
        fragment(menu).startHeadersTransition(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(fragment(menu).atTopLevel);
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first back returns to the headers without finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(menu.isFinishing());
        assertTrue(fragment(menu).isShowingHeaders());
        assertTrue(fragment(menu).atTopLevel);
        // At the top level, the first press only shows the exit toast; the second finishes the
        // menu with the ExitApp action.
        for (int press = 1; press <= 2; press++) {
            menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            if (press == 1) {
                assertEquals(menu.getString(R.string.tv_toast_press_back_to_exit), ShadowToast.getTextOfLatestToast());
                assertFalse(menu.isFinishing());
            }
        }
        assertTrue(menu.isFinishing());
        assertEquals("ExitApp", shadowOf(menu).getResultIntent().getStringExtra("SpecialAction"));
    }

    @Test
    public void downloadCardFollowsProgressPastTwoGigabytes() {
        DownloadRequest request = new DownloadRequest();
        request.filename = "movie.mkv";
        request.path = new File(dir.getRoot(), "movie.mkv").getPath();
        request.url = "http://127.0.0.1/movie.mkv";
        // 5L << 30 is 5,368,709,120 bytes, beyond Integer.MAX_VALUE of 2,147,483,647; the long
        // shift keeps it from overflowing.
        long size = 5L << 30;
        long id = DownloadDatabase.getInstance(fixture.host).insertLocalDownload(request, size,
                System.currentTimeMillis(), "d2c_state_in_progress");
        TVMainActivity menu = openMenu();
        // A download in progress adds a Downloads row with its card and a Clear Downloads card.
        assertEquals(Arrays.asList("movie.mkv", "Clear Downloads"), Arrays.asList(
                ((DownloadItem) cards(menu, "Downloads").get(0)).filename, cards(menu, "Downloads").get(1)));

        SiteCardPresenter presenter = new SiteCardPresenter();
        Presenter.ViewHolder holder = presenter.onCreateViewHolder(new FrameLayout(menu));
        presenter.onBindViewHolder(holder, cards(menu, "Downloads").get(0));
        TransferStatus.TransferStatusBuilder status = new TransferStatus.TransferStatusBuilder(
                DownloadDatabase.DownloadState.STATE_IN_PROGRESS, id);
        status.progress = 50;
        BusRegistry.post(status.build());
        // At 50 percent of 5,368,709,120 bytes the card shows 2,684,354,560 bytes as 2.5GB.
        assertEquals("2.5GB / 5.0GB", ((ImageCardView) holder.view).getContentText().toString());

        // Canceling deletes the row while a status posted before it is still on its way to the card.
        DownloadDatabase.getInstance(fixture.host).deleteDownload(id);
        BusRegistry.post(status.build());
        presenter.onUnbindViewHolder(holder);
    }

    @Test
    public void siteCardGetsItsOpenGraphTitleAndImage() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3×2 PNG, so its intrinsic width of 3 later proves the card took this image.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        fixture.server.handle("/pages/photo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
        });
        // The og:title holds an &amp; entity, and the image's meta tag has content before
        // property; the card must still read both and use a relative image path.
        fixture.server.handle("/pages/story.html", exchange -> LocalServer.send(exchange, 200, "text/html",
                "<html><head><title>Plain</title><meta property=\"og:title\" content=\"Big &amp; Bold\">"
                + "<meta content=\"/pages/photo.png\" property=\"og:image\"></head></html>"));
        // A bookmarked page's card in the menu.
        PreferenceManager.getDefaultSharedPreferences(fixture.host).edit().putInt("PuffinTV_TmpBookmark_Count", 1)
                .putString("PuffinTV_TmpBookmark_Url_1", fixture.server.url() + "/pages/story.html").commit();
        View screen = openMenu().getWindow().getDecorView();
        // The title shows when the card is selected.
        await(() -> find(screen, "Big & Bold", false) != null);
        View card = find(screen, "Big & Bold", false);
        // Walks up from the title's TextView to the ImageCardView that holds it.
        while (!(card instanceof ImageCardView)) {
            card = (View) card.getParent();
        }
        ImageCardView imageCard = (ImageCardView) card;
        await(() -> imageCard.getMainImage() != null && imageCard.getMainImage().getIntrinsicWidth() == 3);
    }
}
