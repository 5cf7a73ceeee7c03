package com.fenvoro.lemonade;

import android.media.MediaPlayer;

import org.chromium.base.annotations.CalledByNative;

import unnamed.BusRegistry;
import unnamed.PrepareToPlayVideoEvent;

/**
 * A media player the engine hands to the device when a page plays a video natively. It registers
 * itself with BrowserClient while alive, so the TV remote's rewind and fast-forward keys reach it
 * through forEachMediaPlayer.
 */
public class PuffinMediaPlayer implements MediaPlayer.OnPreparedListener {
    private static final String LOGTAG = PuffinMediaPlayer.class.getCanonicalName();

    public final MediaPlayer mPlayer;
    private boolean prepared;

    @CalledByNative
    PuffinMediaPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        BrowserClient.getInstance().mediaPlayers.add(this);
        // The engine makes a player only to play a video, so subscribers hear of it before it plays.
        BusRegistry.post(new PrepareToPlayVideoEvent());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
    }

    /**
     * The duration in ms; -1 until the media is prepared, so callers skip seeking before then.
     */
    public int getDuration() {
        return prepared ? mPlayer.getDuration() : -1;
    }

    public void seekTo(int msec) {
        if (prepared) {
            mPlayer.seekTo(msec);
        }
    }

    public void pause() {
        if (prepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    /** Frees the player and drops it from the client's list. */
    @CalledByNative
    void release() {
        BrowserClient.getInstance().mediaPlayers.remove(this);
        mPlayer.release();
    }
}
