// Stand-in for the native side of the content view (libpuffin); see the class comment.
package standin;

import com.fenvoro.lemonade.PuffinContentView;

import org.chromium.ui.base.WindowAndroid;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the native side of the content view (libpuffin): it draws nothing into the
 * surface. It only gives the view a handle; the other natives do nothing.
 */
@Implements(PuffinContentView.class)
public class ShadowPuffinContentView extends ShadowSurfaceView {
    @Implementation
    protected long nativeInit(WindowAndroid window) {
        return 1;
    }
}
