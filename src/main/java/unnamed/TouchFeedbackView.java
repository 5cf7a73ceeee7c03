package unnamed;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class TouchFeedbackView extends ImageView {
    public static int instanceCount = 0;
    private Handler mHandler;

    public TouchFeedbackView(Context context) {
        super(context);
        mHandler = new Handler();
        setWillNotDraw(false);
        setFocusable(false);
        setFocusableInTouchMode(false);
        setClickable(false);
        setLongClickable(false);
        setImageResource(AppResources.Drawable2.touch_visual_feedback);
    }

    public final void dismiss() {
        mHandler.post(new Runnable() {
            @Override
            public final void run() {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null)
                	parent.removeView(TouchFeedbackView.this);
            };
        });
    }
}
