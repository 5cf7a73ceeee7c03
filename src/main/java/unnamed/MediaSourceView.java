/*
 * Surface view that renders with OpenGL ES 2.0 and serves as its own renderer. It forwards each
 * surface-created, size-change and draw callback to a Delegate. Those callbacks run on the GL
 * render thread, and each one dereferences the delegate without a null check, so setDelegate must
 * be called before rendering begins.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MediaSourceView extends GLSurfaceView implements GLSurfaceView.Renderer {

  private static final String LOGTAG = MediaSourceView.class.getCanonicalName();

  public interface Delegate {

    public void resize(int width, int height);

    public void drawFrame();

    public void surfaceCreated();
  }

  private Delegate delegate;

  public MediaSourceView(Context context) {
    super(context);
    // GLSurfaceView requires the client version to be set before setRenderer, so these two calls
    // cannot be swapped.
    setEGLContextClientVersion(2);
    setRenderer(this);
  }

  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    delegate.drawFrame();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    delegate.resize(width, height);
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    delegate.surfaceCreated();
  }
}
