/*
 * A concrete header that pulls from the start in the vertical direction. It turns the reload icon
 * through an image matrix while pulling, and it spins the icon without end while refreshing. Pull
 * progress sets a rotation about the drawable's center and dims the icon until the pull passes
 * full scale. Reset stops the spin and clears the rotation.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.fenvoro.puffinTV.YouTube.R;
import com.fenvoro.ui.widget.pullToRefresh.PullToRefreshBase;

@SuppressLint("ViewConstructor")
public final class RotatingArrowPullHeader extends PullToRefreshHeader {

  private final Matrix matrix;
  private float drawableCenterX, drawableCenterY;
  private final Animation rotateAnimation;
  /**
   * Read from ptrRotateDrawableWhilePulling, defaulting to true.
   */
  private final boolean useRotation;

  public RotatingArrowPullHeader(Context context, TypedArray attrs) {
    // Mode and direction are fixed, so this header always anchors its content to the bottom.
    super(context, PullToRefreshBase.Mode.PULL_FROM_START, PullToRefreshBase.Orientation.VERTICAL, attrs);

    // ptrRotateDrawableWhilePulling chooses continuous rotation (the default) or a clamped half
    // turn.
    useRotation = attrs.getBoolean(R.styleable.PullToRefresh_ptrRotateDrawableWhilePulling, true);

    // The MATRIX scale type is needed for setImageMatrix to take effect; other scale types ignore
    // the matrix.
    reloadIcon.setScaleType(ImageView.ScaleType.MATRIX);
    matrix = new Matrix();
    reloadIcon.setImageMatrix(matrix);

    // Create Rotate Animation for the reload icon
    rotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF, 0.5f);
    rotateAnimation.setInterpolator(sInterpolator);
    rotateAnimation.setDuration(1200);
    rotateAnimation.setRepeatCount(Animation.INFINITE);
    rotateAnimation.setRepeatMode(Animation.RESTART);

    // Update the center points
    drawableCenterX = Math.round(reloadIcon.getDrawable().getIntrinsicWidth() / 2f);
    drawableCenterY = Math.round(reloadIcon.getDrawable().getIntrinsicHeight() / 2f);
  }

  @Override
  protected final void applyLoadingDrawable(Drawable drawable) {
    // Update the center points
    if (null != drawable) {
      // A null drawable keeps the previous center values.
      drawableCenterX = Math.round(drawable.getIntrinsicWidth() / 2f);
      drawableCenterY = Math.round(drawable.getIntrinsicHeight() / 2f);
    }
  }

  /**
   * Update the rotation when pulling down
   */
  @Override
  protected final void onPullProgress(float scaleOfLayout) {
    float angle;
    if (useRotation) {
      // Continuous mode: 270 degrees per unit of scale, so scale 0.5 gives 135 degrees and 2.0
      // gives 540.
      angle = scaleOfLayout * 90;
      angle *= 3;
    } else {
      // Clamped mode: no rotation up to scale 0.5, then a linear rise to 180 degrees at scale 1.0.
      // For example, scale 0.75 gives 90 degrees.
      angle = Math.max(0, Math.min(180, scaleOfLayout * 360 - 180));
    }

    matrix.setRotate(angle, drawableCenterX, drawableCenterY);
    reloadIcon.setImageMatrix(matrix);
    // The icon is fully opaque only once the pull passes scale 1; until then it stays at 30%
    // alpha.
    if (scaleOfLayout > 1)
      reloadIcon.setAlpha(1.0f);
    else
      reloadIcon.setAlpha(0.30f);
  }

  @Override
  protected final void startRefreshing() {
    reloadIcon.startAnimation(rotateAnimation);
  }

  @Override
  protected final void resetAnimation() {
    reloadIcon.clearAnimation();

    // The null check is needed because the base constructor calls this method before this class
    // has assigned matrix.
    if (null != matrix) {
      matrix.reset();
      reloadIcon.setImageMatrix(matrix);
    }
  }
}
