/*
 * Playback operations VideoPlayerView drives: it hands over a surface and itself as control view,
 * then reads state and asks for pause, resume, seeks, volume and fullscreen changes.
 */
package unnamed;

import android.view.Surface;

public interface VideoPlayer {

    void setSurface(Surface surface);

    void setControlView(VideoPlayerView view);

    void setFullscreen(boolean fullscreen);
    void seekTo(int milliseconds);
    void onPause();
    void onResume();

    void stopPlayback();

    boolean isFullscreenAllowed();

    boolean isFullscreen();

    boolean isPlaying();
    float getVolume();

    int getVideoWidth();

    int getVideoHeight();

    boolean isUsingMediaSource();

    void setVolume(float v);
}
