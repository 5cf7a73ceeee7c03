/*
 * Exercises the services the app gives a page. Each test triggers something through the page's or
 * the engine's shadow and idles the main looper. It then answers the dialog, chooser, intent or
 * player that appears, and checks what reached the page, either as the last recorded event or as
 * engine state. setUp keeps the activity controller, the activity and the active page's shadow;
 * the controller lets one test recreate the browser. Robolectric's shadows supply the package
 * manager entries, permissions, location fixes and media info the app looks up, so each test
 * registers these before the action that needs them.
 */
package com.fenvoro.app;

import static com.fenvoro.lemonade.BrowserStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.BrowserStart;
import com.fenvoro.lemonade.MediaControlsPainter;
import com.fenvoro.puffinTV.YouTube.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowBrowserClient;
import standin.ShadowPuffinPage;
import unnamed.TabManager;
import unnamed.VideoPlayerView;

/**
 * What the app does for a page on the engine stand-in: script dialogs, file inputs, links to
 * other apps, the device's player for its videos, the device's location and a page's crash.
 */
@RunWith(RobolectricTestRunner.class)
public class PageServicesTest {
    /**
     * Kept so that a test can recreate the browser and reach the new instance through get().
     */
    private ActivityController<LemonActivity> controller;
    private LemonActivity activity;
    private ShadowPuffinPage page;

    /**
     * Latest event the page recorded; get(-1) throws when there is none.
     */
    private String lastEvent() {
        List<String> events = page.getEvents();
        return events.get(events.size() - 1);
    }

    @Before
    public void setUp() {
        controller = BrowserStart.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://page.example/")));
        activity = controller.get();
        page = Shadow.extract(TabManager.getInstance().getActivePage());
    }

    @After
    public void tearDown() {
        ShadowBrowserClient.reset();
    }

    @Test
    public void scriptDialogsAnswerThePage() {
        page.alert("Saved");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title names the host of the URL opened in setUp.
        assertEquals("The page at page.example says:", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // An event reads "dialog", then whether the user accepted, then the text returned. An
        // alert returns no text, hence the trailing space.
        assertEquals("dialog true ", lastEvent());

        page.confirm("Delete?");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel on a confirm answers false, again with empty text.
        assertEquals("dialog false ", lastEvent());

        page.prompt("Your name?", "guest");
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) dialog.findViewById(R.id.js_prompt_input);
        // The prompt's field starts with the default the page gave.
        assertEquals("guest", input.getText().toString());
        input.setText("Ann");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting sends the field's edited text, not the default.
        assertEquals("dialog true Ann", lastEvent());
    }

    @Test
    public void fileInputTakesTheFilePickedOrThePictureTaken() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With false the app starts a chooser straight away, and the intent it wraps carries the
        // input's accept type.
        page.clickFileInput("text/plain", false);
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        File file = new File(activity.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // The chooser's result returns the file's URI. The page gets the file's name and size,
        // "hello" being 5 bytes.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        assertEquals("upload notes.txt 5", lastEvent());

        // A picture taken with the camera: the camera writes the file it is given and returns no data.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The folder must exist, because the app creates the capture's file there before it starts
        // the camera.
        pictures.mkdirs();
        Intent capture = takePicture("image/*");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The file found here was made by the app before the camera ran, and the camera only fills
        // it.
        File[] taken = pictures.listFiles();
        Files.write(taken[0].toPath(), "JPEG".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        // The result has no data, so the app uploads the file it made, which now holds 4 bytes.
        assertEquals("upload " + taken[0].getName() + " 4", lastEvent());

        // A video recorded the same way: the camera may return no data for it either.
        Intent record = takePicture("video/*");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // The picture's file is still in the folder, so the video's file is found by its VID_
        // prefix.
        File[] videos = pictures.listFiles((dir, name) -> name.startsWith("VID_"));
        Files.write(videos[0].toPath(), "MP4".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, null);
        idle();
        // The recorded file holds "MP4", which is 3 bytes.
        assertEquals("upload " + videos[0].getName() + " 3", lastEvent());
    }

    /** Picks the camera on a file input of type accept, with a camera app installed; returns what it started. */
    private Intent takePicture(String accept) {
        // Granted before the click, so nothing the capture path asks for is refused.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // A camera activity answering both capture actions under the default category, so the
        // app's capture intents resolve to it.
        IntentFilter captures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captures.addAction(MediaStore.ACTION_VIDEO_CAPTURE);
        captures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, captures);
        // With true the app shows a list dialog, and item 1 is the camera entry it offers.
        page.clickFileInput(accept, true);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        // The capture intent the camera was started with, or null if nothing started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pictureForABrowserRecreatedMeanwhileIsDropped() {
        // The app creates the picture's file in this folder before it starts the camera, so the
        // folder must exist.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        takePicture("image/*");
        // The camera's result reaches a browser recreated while it ran, which asked for no picture.
        controller.recreate();
        // Delivers a camera result with no data, under request code 8, to the new instance. The
        // test passes if that activity does not finish.
        shadowOf(controller.get()).callOnActivityResult(8, Activity.RESULT_OK, null);
        idle();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void crashedPageOffersToReloadIt() {
        // Reason 3 shows the memory-limit message in the crash notice's msg view.
        page.crash(3);
        idle();
        TextView message = (TextView) activity.findViewById(R.id.msg);
        assertEquals(activity.getString(R.string.page_crash_msg_memory_limit_exceed), message.getText().toString());

        // Continue removes the notice and reloads the page, so previousUrl is again the address
        // opened in setUp.
        activity.findViewById(R.id.btn_continue).performClick();
        idle();
        assertNull(activity.findViewById(R.id.msg));
        assertEquals("http://page.example/", TabManager.getInstance().getActivePage().previousUrl);

        // A crash the engine gives no reason for still brings the notice, without a message.
        page.crash(0);
        idle();
        // Reason 0 still adds a msg view, but its text is empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.msg)).getText().toString());
    }

    /** Installs an app whose activity views URLs of the scheme. */
    private void install(String packageName, String scheme) {
        // An implicit start matches only filters that have DEFAULT. BROWSABLE is added too, so
        // intents that carry it match as well.
        ComponentName component = new ComponentName(packageName, packageName + ".ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void intentLinkOpensItsAppOrTheMarket() {
        install("com.example.scanner", "zxing");
        // The market app is installed so that the fallback for a missing package has something to
        // resolve to.
        install("com.example.market", "market");

        page.clickIntentLink("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing://scan/", started.getDataString());

        page.clickIntentLink("intent://read/#Intent;scheme=epub;package=com.example.reader;end");
        idle();
        started = shadowOf(activity).getNextStartedActivity();
        // Neither the named package nor a handler for epub is installed, so the app starts the
        // market page for the link's package.
        assertEquals("market://details?id=com.example.reader", started.getDataString());

        // A page that navigates to a non-web link opens its app too.
        install("com.example.mail", "mailto");
        // Navigating to a non-web URL, not only clicking an intent link, starts a matching app.
        TabManager.getInstance().getActivePage().loadUrl("mailto:me@example.com");
        idle();
        assertEquals("mailto:me@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void locationRequestGetsTheDeviceLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled so that the app's location request has a source.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowBrowserClient engine = Shadow.extract(BrowserClient.getInstance());

        // The engine asks for a fix, and the answer is written to its location field as latitude
        // and longitude separated by a space.
        engine.requestLocation(false);
        idle();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        here.setTime(System.currentTimeMillis());
        // The simulated fix reaches listeners on the network provider and comes back as "48.8584
        // 2.2945".
        shadowOf(locationManager).simulateLocation(here);
        idle();
        assertEquals("48.8584 2.2945", engine.location);
    }

    @Test
    public void videoPlaysPausesAndGoesFullscreen() {
        String url = "http://page.example/clip.mp4";
        // Registers the URL with the media shadow so the player can prepare it: 60000 ms long,
        // with a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        page.playVideo(url);
        idle();
        assertEquals("video playing", lastEvent());
        // Playback sets the keep-screen-on flag on the activity's window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The player view is the first child of the dialog's content frame. Its playPauseButton is
        // private, so it is read by reflection.
        VideoPlayerView view = (VideoPlayerView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        ImageView playPause = ReflectionHelpers.getField(view, "playPauseButton");
        playPause.performClick();
        idle();
        assertEquals("video paused", lastEvent());
        assertFalse(view.getPlayer().isPlaying());
        // Pausing clears the keep-screen-on flag.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // This click resumes playback before fullscreen, so the player is playing again when it is
        // checked.
        playPause.performClick();
        view.fullscreenButton.performClick();
        idle();
        assertTrue(view.getPlayer().isPlaying());
        assertEquals("video fullscreen", lastEvent());
        // Fullscreen is set on the dialog's window, not on the activity's.
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    /** A painter of a video's controls, made as the engine makes one, held only weakly. */
    private static WeakReference<Object> enginePainter() {
        // Calls the private static factory by reflection and keeps only a weak reference, so
        // nothing in the test holds the painter.
        return new WeakReference<Object>(ReflectionHelpers.callStaticMethod(MediaControlsPainter.class, "createNativeCallback"));
    }

    @Test
    public void aPainterOfVideoControlsTheEngineDropsIsLetGo() throws InterruptedException {
        WeakReference<Object> painter = enginePainter();
        // System.gc is only a request, so it is retried up to 20 times, 50 ms apart (about one
        // second in all), until the reference clears.
        for (int i = 0; i < 20 && painter.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        // The icons kept for later painters must not keep this one.
        assertNull(painter.get());
    }
}
