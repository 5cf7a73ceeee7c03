/*
 * Animates a RingView's arc from the angle it had when the animation was built up to a full 360
 * degrees, writing each frame's angle back into the view.
 */
package unnamed;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class RingSweepAnimation extends Animation{
    private float startAngle;
    private float endAngle;
    private RingView ringView;

    public RingSweepAnimation(RingView ringView) {
        startAngle = ringView.getAngle();
        endAngle = 360f;
        this.ringView = ringView;
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend between the two angles, e.g. start 90 at interpolated time 0.5 gives 225.
        float angle = startAngle + ((endAngle - startAngle) * interpolatedTime);
        ringView.setAngle(angle);
        // The ring's size stays; only its arc must be drawn again.
        ringView.invalidate();
    }
}
