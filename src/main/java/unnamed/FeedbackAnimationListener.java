/*
 * Listener whose only action is to remove the given feedback mark when its animation ends. Start
 * and repeat events are ignored.
 */
package unnamed;

import android.view.animation.Animation;

public final class FeedbackAnimationListener implements Animation.AnimationListener {
    final TouchFeedbackView view;

    public FeedbackAnimationListener(TouchFeedbackView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // dismiss only posts the removal, so the view is not taken out of its parent inside the
        // animation callback itself.
        view.dismiss();
    }
}
