/*
 * Draws one stroked arc that starts at the top of its bounds and sweeps angle degrees. The stroke
 * width comes from a dimension resource and the colour from a colour resource; callers change the
 * sweep through setAngle.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.fenvoro.lemonade.LemonUtilities;

public final class RingView extends View {
    private final RectF arcBounds;
    private final Paint mPaint;
    private float angle;

    public RingView(Context context, int width, int height) {
        super(context);
        int strokeSize = LemonUtilities.getDimensionPixelSizeRes(AppResources.Dimen.mouse_animation_stroke_size);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeSize);
        mPaint.setColor(getContext().getResources().getColor(AppResources.Color.transparent_tintColor));
        // The bounds are shifted by half the stroke so the stroke's outer half is not clipped at
        // the left and top. For example, a stroke of 8 gives (4, 4) to (4 + width, 4 + height); an
        // odd stroke of 5 shifts by 2 because of integer division.
        arcBounds = new RectF(
            strokeSize / 2,
            strokeSize / 2,
            strokeSize / 2 + width,
            strokeSize / 2 + height
        );
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // -90 degrees is twelve o'clock and a positive sweep runs clockwise, so 360 draws a full
        // ring.
        canvas.drawArc(arcBounds, -90f, angle, false, mPaint);
    }

    public final float getAngle() {
        return angle;
    }

    public final void setAngle(float angle) {
        // This does not invalidate the view, so the caller must request a redraw for the new angle
        // to appear.
        this.angle = angle;
    }
}
