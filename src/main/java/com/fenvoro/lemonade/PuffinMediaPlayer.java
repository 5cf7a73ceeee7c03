/*
 * Wraps an Android MediaPlayer for one video of a page or, for a media source, only relays surface
 * and drawing calls to the engine. Construction registers the player, builds its control view and
 * either marks a media source ready or starts asynchronous preparation; onPrepared then starts
 * playback. Play-state changes reach the engine through nativeOnPlayingChanged, and stopPlayback,
 * effective once, frees the MediaPlayer and unregisters it. The prepared and released flags gate
 * the MediaPlayer calls, keeping them from running before preparation or after release.
 */
package com.fenvoro.lemonade;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Surface;

import org.chromium.base.annotations.CalledByNative;

import java.io.IOException;

import unnamed.BusRegistry;
import unnamed.MediaSourceView;
import unnamed.PrepareToPlayVideoEvent;
import unnamed.VideoPlayer;
import unnamed.VideoPlayerView;

/**
 * A media player the engine hands to the device when a page plays a video natively: a URL that
 * MediaPlayer plays, or a media source whose frames the engine draws itself (MediaSourceView). The
 * video shows with its controls (VideoPlayerView) over the page, and the engine hears when the
 * user plays, pauses, goes fullscreen or closes it. The player registers itself with BrowserClient
 * while alive, so the TV remote's rewind and fast-forward keys reach it through forEachMediaPlayer.
 */
public class PuffinMediaPlayer implements VideoPlayer, MediaSourceView.Delegate, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {
    private static final String LOGTAG = PuffinMediaPlayer.class.getCanonicalName();

    /** How often the controls follow the playing position, in ms. */
    private static final int POSITION_INTERVAL_MS = 1000;

    public final MediaPlayer mPlayer;
    /**
     * When true the MediaPlayer is never given a source, so duration, size, seeking and play state
     * all report nothing.
     */
    private final boolean usingMediaSource;
    private final boolean fullscreenAllowed;
    /**
     * Bound to the looper of the thread that builds the player; positionUpdater runs there.
     */
    private final Handler handler = new Handler();
    private VideoPlayerView controlView;
    private boolean prepared;
    /**
     * Set once by stopPlayback; after it the MediaPlayer is released.
     */
    private boolean released;
    private boolean fullscreen;
    private float volume = 1.0f;

    /**
     * Reposts itself each second only while isPlaying holds, so the loop ends by itself once
     * playback stops; pause, completion and release also remove it.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                controlView.setCurrentTime(mPlayer.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /**
     * A video of page: url for MediaPlayer, or none when the engine decodes a media source. The
     * page says whether the video may go fullscreen. It starts playing once it is prepared.
     */
    @CalledByNative
    PuffinMediaPlayer(PuffinPage page, String url, boolean usingMediaSource, boolean fullscreenAllowed) {
        mPlayer = new MediaPlayer();
        this.usingMediaSource = usingMediaSource;
        this.fullscreenAllowed = fullscreenAllowed;
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        // Registered first, so the client reaches this player until stopPlayback removes it.
        BrowserClient.getInstance().mediaPlayers.add(this);
        // The engine makes a player only to play a video, so subscribers hear of it before it plays.
        BusRegistry.post(new PrepareToPlayVideoEvent());
        // The view hands itself to this player (setControlView).
        new VideoPlayerView(page.mActivity, this);
        if (usingMediaSource) {
            // A media source needs no preparation; onResume and isPlaying still ignore it, so the
            // MediaPlayer never starts.
            prepared = true;
        } else {
            try {
                mPlayer.setDataSource(url);
            } catch (IOException | IllegalArgumentException e) {
                // A video the device cannot open is closed for the page at once.
                stopPlayback();
                return;
            }
            // Preparation finishes later in onPrepared, which starts playback; until then prepared
            // stays false.
            mPlayer.prepareAsync();
        }
        // controlView must be set by now, which the VideoPlayerView built above does; a source
        // that failed returned before this, so its controls never show.
        controlView.show();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The duration is read only after prepared is set; before that getDuration gives -1.
        controlView.setDuration(getDuration());
        controlView.updateVideoSize();
        onResume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion does not release the player; the engine just hears it stopped, and onResume
        // can start it again.
        handler.removeCallbacks(positionUpdater);
        controlView.updatePlayPauseButton();
        nativeOnPlayingChanged(false);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        controlView.setBufferPercent(percent);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        controlView.updateVideoSize();
    }

    /**
     * The duration in ms; -1 until the media is prepared, so callers skip seeking before then.
     */
    public int getDuration() {
        // Example: a prepared URL video of two minutes gives 120000; a media source always gives
        // -1.
        return prepared && !usingMediaSource ? mPlayer.getDuration() : -1;
    }

    @Override
    public void seekTo(int msec) {
        if (prepared && !usingMediaSource) {
            mPlayer.seekTo(msec);
        }
    }

    /** The client pauses every player, e.g. when the app leaves the screen. */
    public void pause() {
        onPause();
    }

    @Override
    public void onPause() {
        // Guarded by isPlaying, so pausing a stopped, released or unprepared player does nothing
        // and the engine hears no change.
        if (isPlaying()) {
            mPlayer.pause();
            handler.removeCallbacks(positionUpdater);
            controlView.updatePlayPauseButton();
            nativeOnPlayingChanged(false);
        }
    }

    @Override
    public void onResume() {
        if (prepared && !released && !usingMediaSource && !mPlayer.isPlaying()) {
            mPlayer.start();
            // post rather than postDelayed, so the controls show the position at once.
            handler.post(positionUpdater);
            controlView.updatePlayPauseButton();
            nativeOnPlayingChanged(true);
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && !released && !usingMediaSource && mPlayer.isPlaying();
    }

    @Override
    public void setSurface(Surface surface) {
        if (!released) {
            mPlayer.setSurface(surface);
        }
    }

    @Override
    public void setControlView(VideoPlayerView view) {
        controlView = view;
    }

    /** The engine locks the screen's orientation to the video's while it is fullscreen. */
    @Override
    public void setFullscreen(boolean fullscreen) {
        // Entering is refused when the page forbids it; leaving is always allowed.
        if (fullscreen && !fullscreenAllowed) {
            return;
        }
        this.fullscreen = fullscreen;
        controlView.updateFullscreenButton();
        nativeOnFullscreenChanged(fullscreen);
    }

    @Override
    public boolean isFullscreenAllowed() {
        return fullscreenAllowed;
    }

    @Override
    public boolean isFullscreen() {
        return fullscreen;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float v) {
        volume = v;
        // The same level goes to both channels; the field keeps it for getVolume.
        mPlayer.setVolume(v, v);
    }

    @Override
    public int getVideoWidth() {
        return prepared && !usingMediaSource ? mPlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return prepared && !usingMediaSource ? mPlayer.getVideoHeight() : 0;
    }

    @Override
    public boolean isUsingMediaSource() {
        return usingMediaSource;
    }

    /** The user closed the video (or it could not be opened): the player is freed, the engine told. */
    @Override
    public void stopPlayback() {
        // Repeated calls return here, so the engine hears nativeOnClosed only once.
        if (released) {
            return;
        }
        // Marked released before MediaPlayer.release, so the guards in isPlaying, onResume and
        // setSurface already see it.
        released = true;
        handler.removeCallbacks(positionUpdater);
        BrowserClient.getInstance().mediaPlayers.remove(this);
        mPlayer.release();
        nativeOnClosed();
    }

    /** The engine is done with the video (e.g. the page went away): it closes. */
    @CalledByNative
    void release() {
        // The control view is dismissed first, then stopPlayback frees the player and tells the
        // engine.
        controlView.dismiss();
        stopPlayback();
    }

    // The GL thread of a media source's view draws through the engine.

    @Override
    public void resize(int width, int height) {
        nativeResize(width, height);
    }

    @Override
    public void drawFrame() {
        nativeDrawFrame();
    }

    @Override
    public void surfaceCreated() {
        nativeSurfaceCreated();
    }

    private native void nativeOnPlayingChanged(boolean playing);

    private native void nativeOnFullscreenChanged(boolean fullscreen);

    private native void nativeOnClosed();

    private native void nativeResize(int width, int height);

    private native void nativeDrawFrame();

    private native void nativeSurfaceCreated();
}
