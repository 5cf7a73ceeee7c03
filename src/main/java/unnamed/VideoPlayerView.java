/*
 * Shows a video player's output full-window in a dialog with a bar of playback controls. The
 * player's chosen mode decides whether frames go to a SurfaceView, whose surface is passed to the
 * player, or to a MediaSourceView driven by the player. The player pushes duration, position,
 * buffering and state changes in through the setters and update methods. User actions on the
 * controls go back out as pause, resume, seek, volume and fullscreen calls. A handler timer hides
 * the controls after three seconds without use.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class VideoPlayerView extends FrameLayout implements SurfaceHolder.Callback,
    View.OnClickListener, View.OnLayoutChangeListener, SeekBar.OnSeekBarChangeListener {
  private static final String LOGTAG = VideoPlayerView.class.getCanonicalName();

  /**
   * Only one of surfaceView and mediaSourceView is created, chosen by isUsingMediaSource; the
   * other stays null.
   */
  private SurfaceView surfaceView;
  private MediaSourceView mediaSourceView;
  private LinearLayout controlsLayout;
  private ImageView playPauseButton;
  private SeekBar progressBar;
  private TextView timeText;
  private Runnable hideControlsRunnable;
  private Handler handler;

  public SeekBar volumeBar;
  public ImageView fullscreenButton;
  public VideoPlayer player;

  /**
   * Set in onSizeChanged and used by updateVideoSize; zero until the first layout.
   */
  private int viewWidth;
  private int viewHeight;
  private ImageView closeVideoButton;

  Dialog dialog;

  /**
   * The video of player with its controls (play/pause, position, time, volume, fullscreen,
   * close), in a dialog over the page; closing the dialog stops the player. The controls hide three
   * seconds after the last use, and a click on the video brings them back.
   */
  public VideoPlayerView(final Context context, final VideoPlayer player) {
    super(context);
    this.player = player;
    setBackgroundColor(Color.BLACK);
    final FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    if (player.isUsingMediaSource()) {
      // The engine draws the frames of a media source itself, through the player.
      mediaSourceView = new MediaSourceView(context);
      // In this mode the player must also implement MediaSourceView.Delegate, or this cast throws
      // ClassCastException.
      mediaSourceView.setDelegate((MediaSourceView.Delegate) player);
      addView(mediaSourceView, videoParams);
    } else {
      surfaceView = new SurfaceView(context);
      // The surface callbacks below hand the surface to the player and take it back.
      surfaceView.getHolder().addCallback(this);
      addView(surfaceView, videoParams);
    }

    controlsLayout = new LinearLayout(context);
    controlsLayout.setGravity(Gravity.CENTER_VERTICAL);
    controlsLayout.setBackgroundColor(0x80000000);
    playPauseButton = addButton(AppResources.Drawable.icon_video_play);
    progressBar = new SeekBar(context);
    progressBar.setOnSeekBarChangeListener(this);
    // Both bars start at zero width and share the spare width 1 : 0.3, so with 650 px spare the
    // progress bar gets 500 px and the volume bar 150 px.
    controlsLayout.addView(progressBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    timeText = new TextView(context);
    timeText.setTextColor(Color.WHITE);
    controlsLayout.addView(timeText);
    volumeBar = new SeekBar(context);
    volumeBar.setMax(100);
    // Player volume 0..1 maps to 0..100 here, so 0.75 becomes 75.
    volumeBar.setProgress(Math.round(player.getVolume() * 100));
    volumeBar.setOnSeekBarChangeListener(this);
    controlsLayout.addView(volumeBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.3f));
    fullscreenButton = addButton(AppResources.Drawable.icon_video_fullscreen);
    // GONE when the player forbids fullscreen, so the button takes no space.
    fullscreenButton.setVisibility(player.isFullscreenAllowed() ? View.VISIBLE : View.GONE);
    closeVideoButton = addButton(AppResources.Drawable.icon_external_video_close);
    addView(controlsLayout, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

    // Focusable too, so the remote's OK on the video brings hidden controls back.
    setFocusable(true);
    setOnClickListener(this);
    // Any layout change refits the video to the new view size.
    addOnLayoutChangeListener(this);
    // Created on the constructing thread, so the hide timer runs on that thread's looper.
    handler = new Handler();
    hideControlsRunnable = new Runnable() {
      @Override
      public void run() {
        controlsLayout.setVisibility(View.GONE);
      }
    };
    dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar);
    dialog.setContentView(this);
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface d) {
        handler.removeCallbacks(hideControlsRunnable);
        // Dismissal by the close button, the back key or dismiss() all cancel the pending hide and
        // stop playback.
        player.stopPlayback();
      }
    });
    // The dialog has the remote's keys while it shows; the activity's controller seeks and pauses.
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        switch (keyCode) {
          case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
          case KeyEvent.KEYCODE_MEDIA_PLAY:
          case KeyEvent.KEYCODE_MEDIA_PAUSE:
          case KeyEvent.KEYCODE_MEDIA_REWIND:
          case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            // The context must be an Activity. Other keys return false, so the dialog keeps its
            // default handling, such as back dismissing it.
            return ((Activity) context).dispatchKeyEvent(event);
          default:
            return false;
        }
      }
    });
    // Registered last, so player callbacks such as setDuration find every control already built.
    player.setControlView(this);
  }

  /** A control button the remote can focus. */
  private ImageView addButton(final int imageResId) {
    final ImageView button = new ImageView(getContext());
    button.setImageResource(imageResId);
    button.setFocusable(true);
    button.setOnClickListener(this);
    controlsLayout.addView(button);
    return button;
  }

  public final void show() {
    dialog.show();
    // Shows the controls and starts their three-second hide timer.
    showControls();
  }

  public final void dismiss() {
    dialog.dismiss();
  }

  public void setCurrentTime(final int milliseconds) {
    progressBar.setProgress(milliseconds);
  }

  public void setDuration(final int duration) {
    // -1 means the duration is unknown, and the bar's maximum becomes 0.
    if (duration != -1) {
      progressBar.setMax(duration);
    } else {
      progressBar.setMax(0);
    }
  }

  public void setBufferPercent(final int percent) {
    // Converts a percentage to the bar's millisecond scale: with a max of 200000, 25 percent gives
    // 50000.
    progressBar.setSecondaryProgress((progressBar.getMax() * percent) / 100);
  }

  private void showTimeText(final int time) {
    // Seconds within the hour; for 3725000 ms that is 3725 s, so hours 1, this 125, minutes 2, and
    // the text is 1:02:05.
    final int seconds = (time / 1000) % 3600;
    final int hours = (time / 1000) / 3600;
    final int minutes = seconds / 60;

    if (hours > 0) {
      timeText.setText(String.format("%d:%02d:%02d", hours, minutes, seconds % 60));
    } else {
      // Under an hour there is no hour field: 754000 ms shows as 12:34.
      timeText.setText(String.format("%02d:%02d", minutes, seconds % 60));
    }
  }

  @Override
  public void surfaceCreated(final SurfaceHolder holder) {
    // The player draws only while a surface exists; surfaceDestroyed takes it back by passing
    // null.
    player.setSurface(holder.getSurface());
  }

  @Override
  public void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
                             final int height) {
  }

  @Override
  public void surfaceDestroyed(final SurfaceHolder holder) {
    player.setSurface(null);
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    viewWidth = w;
    viewHeight = h;
  }

  @Override
  public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
    // Also fires for setProgress calls from setCurrentTime, so the time label follows playback as
    // well as dragging.
    if (seekBar == progressBar) {
      showTimeText(progress);
    }
  }

  @Override
  public void onStartTrackingTouch(final SeekBar seekBar) {
    if (handler != null) {
      // Dragging either bar cancels the auto-hide; onStopTrackingTouch restarts it through
      // showControls.
      handler.removeCallbacks(hideControlsRunnable);
    }
  }

  @Override
  public void onStopTrackingTouch(final SeekBar seekBar) {
    showControls();
    if (seekBar == progressBar) {
      final int progress = seekBar.getProgress();
      // The seek is sent once, on release, not while the thumb moves.
      player.seekTo(progress);
      showTimeText(progress);
    } else if (seekBar == volumeBar) {
      // Converts 0..100 back to the player's 0..1, so 75 becomes 0.75.
      player.setVolume(seekBar.getProgress() / 100f);
    }
  }

  @Override
  public void onClick(final View v) {
    // Every click, including one on the video itself, shows the controls and restarts the hide
    // timer.
    showControls();
    if (v == playPauseButton) {
      // The icon shows the play image while paused and the pause image while playing.
      if (player.isPlaying()) {
        player.onPause();
        playPauseButton.setImageResource(AppResources.Drawable.icon_video_play);
      } else {
        player.onResume();
        playPauseButton.setImageResource(AppResources.Drawable.icon_video_pause);
      }
    } else if (v == closeVideoButton) {
      dialog.dismiss();
    } else if (v == fullscreenButton) {
      // Only the player is asked here; the icon and the window flag change in
      // updateFullscreenButton.
      if (player.isFullscreen()) {
        player.setFullscreen(false);
      } else {
        player.setFullscreen(true);
      }
    }
  }

  private void showControls() {
    controlsLayout.setVisibility(View.VISIBLE);
    if (handler != null) {
      // Removing first keeps a single pending hide, so the three seconds count from the last use.
      handler.removeCallbacks(hideControlsRunnable);
      handler.postDelayed(hideControlsRunnable, 3000);
    }
  }

  /** Fullscreen hides the system bars over the video. */
  public final void updateFullscreenButton() {
    if (player.isFullscreen()) {
      fullscreenButton.setImageResource(AppResources.Drawable.icon_video_exit_fullscreen);
      // The dialog's own window takes the flag, not the activity's window.
      dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      fullscreenButton.setImageResource(AppResources.Drawable.icon_video_fullscreen);
      dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  public final void updatePlayPauseButton() {
    // Sets the same icons as the play/pause click does, for state changes that come from the
    // player.
    if (!player.isPlaying()) {
      playPauseButton.setImageResource(AppResources.Drawable.icon_video_play);
    } else {
      playPauseButton.setImageResource(AppResources.Drawable.icon_video_pause);
    }
  }

  @Override
  public void onLayoutChange(final View view, final int left, final int top, final int right,
                             final int bottom, final int oldLeft, final int oldTop,
                             final int oldRight,
                             final int oldBottom) {
    updateVideoSize();
  }

  public final void updateVideoSize() {
    final int width = player.getVideoWidth();
    final int height = player.getVideoHeight();
    final View videoView =
        (!player.isUsingMediaSource()) ? surfaceView : mediaSourceView;
    // While the player reports a zero dimension the current layout params are kept.
    if (width == 0 || height == 0) {
      return;
    }
    final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
    // The smaller of the two scales fits the video inside the view: in a 1920x1080 view a 640x480
    // video gives 3.0 and 2.25, so 2.25 and 1440x1080, centred by the CENTER gravity.
    float scale = (float) viewWidth / width;
    final float scaleHeight = (float) viewHeight / height;
    if (scale > scaleHeight) {
      scale = scaleHeight;
    }
    params.width = Math.round(width * scale);
    params.height = Math.round(height * scale);
    videoView.setLayoutParams(params);
  }

  public Surface getVideoSurface() {
    // Reads surfaceView, which exists only when the player does not use a media source.
    return surfaceView.getHolder().getSurface();
  }

  MediaSourceView getMediaSourceView() {
    return mediaSourceView;
  }

  public VideoPlayer getPlayer() {
    return player;
  }
}
