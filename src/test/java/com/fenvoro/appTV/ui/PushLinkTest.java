package com.fenvoro.appTV.ui;

import static com.fenvoro.appTV.ui.ServerFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoro.appTV.data.JicamaClient;
import com.fenvoro.puffinTV.YouTube.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The pairing page: its link and QR code, another device pushing through it, and the one-hour
 * rule of "get new link".
 */
@RunWith(RobolectricTestRunner.class)
public class PushLinkTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private ServerFixture fixture;

    @Before
    public void setUp() throws IOException {
        fixture = new ServerFixture(dir.getRoot());
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    /** Opens the pairing page and waits for the link of the token the server gave. */
    private TVPushURLPageActivity openPage() {
        TVPushURLPageActivity page = Robolectric.buildActivity(TVPushURLPageActivity.class).setup().get();
        TextView link = page.findViewById(R.id.push_page_url_text_view);
        await(() -> link.getText().length() > 0 && page.pushVersion == 0);
        return page;
    }

    private static String link(Activity page) {
        return ((TextView) page.findViewById(R.id.push_page_url_text_view)).getText().toString();
    }

    /** What another device does: opens the link and sends a URL with the page's form. */
    static void pushFromAnotherDevice(String link, String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("url=" + java.net.URLEncoder.encode(url, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void pairingPageShowsLinkAndQrCodeAndClosesWhenAnotherDevicePushes() throws Exception {
        TVPushURLPageActivity page = openPage();
        String link = link(page);
        assertTrue(link, link.startsWith("http://dev.example/jicama/html/push/?token="));

        Bitmap qr = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.push_qrcode_image_view)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        pushFromAnotherDevice(link, "http://127.0.0.1/pushed.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void newLinkIsRefusedWithinTheHourAndGivenAfter() {
        TVPushURLPageActivity page = openPage();
        String first = link(page);

        page.findViewById(R.id.push_page_get_new_link_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.getString(R.string.tv_toast_can_not_refresh_push_link_now), ShadowToast.getTextOfLatestToast());
        assertEquals(first, link(page));

        // The token is now two hours old.
        JicamaClient client = JicamaClient.getInstance();
        client.tokenTimestamp -= 2 * 3600 * 1000L;
        PreferenceManager.getDefaultSharedPreferences(page).edit().putLong("Jicama_Token_Timestamp", client.tokenTimestamp).commit();
        ShadowToast.reset();
        page.findViewById(R.id.push_page_get_new_link_button).performClick();
        await(() -> link(page).length() > 0 && !link(page).equals(first));
        assertNull(ShadowToast.getLatestToast());
        assertTrue(link(page).endsWith("token=" + client.token));
    }
}
