// Stand-in for the engine's side of a device media player (libpuffin); see the class comment.
package standin;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.PuffinMediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the engine's side of a device media player (libpuffin). As the engine does, it
 * keeps the screen on and holds audio focus while the video plays (the client's
 * updateVideoWakeLock with the video's area), has the client lock the orientation to the video's
 * while it is fullscreen, and tells the page's video element of each change, recorded with the
 * page's events: "video playing", "video paused", "video fullscreen", "video windowed",
 * "video closed". The frames of a media source are not drawn.
 */
@Implements(PuffinMediaPlayer.class)
public class ShadowPuffinMediaPlayer {
    /** The page whose video the engine is making a player for, while it makes it. */
    static ShadowPuffinPage making;

    @RealObject
    private PuffinMediaPlayer player;
    private final ShadowPuffinPage page = making;

    /** The stand-in lays nothing out, so a video of unknown size counts as one pixel. */
    private int area() {
        return Math.max(1, player.getVideoWidth() * player.getVideoHeight());
    }

    private static void callClient(String name, ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(BrowserClient.getInstance(), name, args);
    }

    @Implementation
    protected void nativeOnPlayingChanged(boolean playing) {
        page.record(playing ? "video playing" : "video paused");
        callClient("updateVideoWakeLock", ClassParameter.from(int.class, playing ? area() : 0));
    }

    @Implementation
    protected void nativeOnFullscreenChanged(boolean fullscreen) {
        page.record(fullscreen ? "video fullscreen" : "video windowed");
        if (fullscreen) {
            BrowserClient.getInstance().mediaPlayerEnterFullscreenNativeCallback(player.getVideoWidth(), player.getVideoHeight());
        } else {
            BrowserClient.getInstance().mediaPlayerExitFullscreenNativeCallback();
        }
    }

    @Implementation
    protected void nativeOnClosed() {
        page.record("video closed");
        callClient("updateVideoWakeLock", ClassParameter.from(int.class, 0));
    }
}
