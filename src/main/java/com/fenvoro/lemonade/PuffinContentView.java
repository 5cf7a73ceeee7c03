/*
 * Hosts a single drawing surface tied to a native peer and routes its input to the current page.
 * create builds the one instance, its container and the native handle; destroy releases the handle
 * and clears both statics, so the next create starts fresh. Surface callbacks store the size,
 * publish a SurfaceSize to observers, notify the container and then forward to native code. Touch
 * and generic motion go to the active page, while keys pass through the page's back handler and
 * the IME adapter before falling back to default view handling.
 */
package com.fenvoro.lemonade;

import android.content.Context;
import android.graphics.Color;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Observable;

import org.chromium.ui.base.WindowAndroid;

import unnamed.AdapterInputConnection;
import unnamed.BusRegistry;
import unnamed.ImeAdapter;
import unnamed.InputMethodTracker;
import unnamed.IntSize;
import unnamed.PuffinContentContainer;
import unnamed.UserActivityEvent;

public class PuffinContentView extends SurfaceView
        implements SurfaceHolder.Callback {

    /**
     * Set by the constructor and cleared by destroy; while it is non-null, create returns it
     * unchanged.
     */
    private static PuffinContentView instance = null;
    /**
     * Built by create right after the view; surfaceChanged calls into it.
     */
    private static PuffinContentContainer containerView = null;
    private static final String LOGTAG = PuffinContentView.class
            .getCanonicalName();
    /**
     * Handle from nativeInit, passed to every native call; destroy sets it to 0.
     */
    private long mNativeClass;
    /**
     * Pixel size from the last surfaceChanged, starting at 0x0; surfaceDestroyed publishes 0x0 but
     * leaves this field as it was.
     */
    private IntSize size = new IntSize(0, 0);
    /**
     * While null, touch and generic motion events return false unhandled.
     */
    PuffinPage activePage = null;
    SizeObservable sizeObservable = null;
    ImeAdapter imeAdapter;

    /**
     * setChanged is required because Observable only notifies while its changed flag is set, and
     * notifyObservers clears it again.
     */
    final class SizeObservable extends Observable {
        public final void publishSize(SurfaceSize size) {
            setChanged();
            notifyObservers(size);
        }
    }

    public final class SurfaceSize {
        public int width;
        public int height;

        public SurfaceSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Private, so create is the only way to build a view.
     */
    private PuffinContentView(Context context, WindowAndroid window) {
        super(context);
        instance = this;
        getHolder().addCallback(this);

        setFocusable(true);
        setBackgroundColor(Color.WHITE);
        setFocusableInTouchMode(true);
        mNativeClass = nativeInit(window);
        sizeObservable = new SizeObservable();
    }

    /**
     * Can be called repeatedly: with no instance it only clears the statics, and a kept reference
     * to the old view sees a handle of 0.
     */
    public static void destroy() {
        if (instance != null) {
            instance.nativeDestroy(instance.mNativeClass);
            instance.mNativeClass = 0;
        }
        instance = null;
        containerView = null;
    }

    public static PuffinContentContainer getContainerView() {
        return containerView;
    }

    /**
     * A second call returns the existing view and ignores the new context and window.
     */
    public static PuffinContentView create(Context context,
                                           WindowAndroid window) {
        if (instance == null) {
            instance = new PuffinContentView(context, window);
            containerView = new PuffinContentContainer(context);
            containerView.setupContentView(instance);
        }
        return instance;
    }

    public static PuffinContentView getInstance() {
        return instance;
    }

    public long getNativeClass() {
        return mNativeClass;
    }

    /**
     * page must not be null, since its handle is read here; the Java field is set before native
     * code is told.
     */
    public void setActivePage(PuffinPage page) {
        activePage = page;
        nativeSetActivePage(mNativeClass, page.mNativeClass);
    }


    public PuffinPage getActivePage() {
        return activePage;
    }

    /**
     * Pixel width divided by density, truncated: 1080 px at density 2.625 gives 411.43, returned
     * as 411.
     */
    public int getWidthDip() {
        return (int) (getWidth() / LemonUtilities.getDensity());
    }

    public int getHeightDip() {
        return (int) (getHeight() / LemonUtilities.getDensity());
    }

    IntSize getSize() {
        return size;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(activePage == null)return false;
        return activePage.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent (MotionEvent event) {
        if(activePage == null)return false;
        
        PuffinPage page = activePage;
        // Posted for every generic motion once a page is set, even if the source is not a pointer.
        BusRegistry.post(new UserActivityEvent());
        // Non-pointer sources, and pointer actions other than hover move and scroll, return false.
        if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0){
            // Raw values are screen coordinates and the others are view-local; both are truncated
            // to int.
            int rx = (int)event.getRawX();
            int ry = (int)event.getRawY();
            int x = (int)event.getX();
            int y = (int)event.getY();
            if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                return page.sendMouseEvent(6, rx, ry, x, y);
            } else if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                // A scroll becomes three wheel events in this order: WHEEL_BEGIN with zero deltas,
                // WHEEL_SCROLL with the axis values, WHEEL_END with zero deltas. Only the last
                // result is returned.
                page.sendMouseWheelEvent(TrackpadWheelView.WHEEL_BEGIN, rx, ry, x, y, 0.0F, 0.0F);
                page.sendMouseWheelEvent(TrackpadWheelView.WHEEL_SCROLL, rx, ry, x, y, event.getAxisValue(MotionEvent.AXIS_HSCROLL), event.getAxisValue(MotionEvent.AXIS_VSCROLL));
                return page.sendMouseWheelEvent(TrackpadWheelView.WHEEL_END, rx, ry, x, y, 0.0F, 0.0F);
            }
        }
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        new StringBuilder("PuffinContentView surfaceCreated this=").append(this);
        // Only the handle is passed; the size arrives later through surfaceChanged.
        nativeSurfaceCreated(mNativeClass);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        new StringBuilder("PuffinContentView surfaceChanged w=").append(width)
                .append(" h=").append(height).append(" format=").append(format)
                .append(" holder.getSurface()=").append(holder.getSurface())
                .append(" this=").append(this);
        // The field is stored before observers and the container run, so getSize already returns
        // the new size inside them.
        size = new IntSize(width, height);
        sizeObservable.publishSize(new SurfaceSize(width, height));
        containerView.onContentSizeChanged();
        nativeSurfaceChanged(mNativeClass, holder.getSurface(), format, width,
                height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        new StringBuilder("PuffinContentView surfaceDestroyed this=").append(this);
        // Observers read 0x0 as the surface being gone.
        sizeObservable.publishSize(new SurfaceSize(0, 0));
        nativeSurfaceDestroyed(mNativeClass);
    }

    @Override
    public boolean checkInputConnectionProxy(View v) {
        if (imeAdapter == null) return false;
        // True only while an adapter is set and its focusedInputType is nonzero.
        return imeAdapter.focusedInputType != 0;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The finally block tells the tracker even when null is returned because no adapter is
        // set.
        try {
            if (imeAdapter == null) return null;
            if (imeAdapter.focusedInputType != 0) {
                // Only a focused input requests a non-fullscreen IME; otherwise imeOptions is left
                // as received.
                outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;
            }
            // Each new connection replaces the adapter's input connection, and dispatchKeyEvent then
            // sends keys through it.
            imeAdapter.inputConnection = new AdapterInputConnection(this, imeAdapter, imeAdapter.composingText, outAttrs);
            return imeAdapter.inputConnection;
        } finally {
            InputMethodTracker.getInstance().onInputConnectionCreated();
        }
    }

    /**
     * Setting the same adapter again keeps its input connection. When switching, the old adapter
     * loses its input connection so it stops receiving keys.
     */
    public void setImeAdapter(ImeAdapter adapter) {
        if(imeAdapter == adapter)
            return;
        if(imeAdapter!=null) {
            imeAdapter.inputConnection = null;
        }
        imeAdapter = adapter;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Only the release of back is checked; if the page's handler consumes it, neither the IME
        // nor super sees it.
        if (event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && activePage!=null
                && activePage.backKeyHandler.onBackPressed()) {
            return true;
        }

        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        new StringBuilder("dispatchKeyEvent event:").append(event);
        // System keys skip the page and the adapter and go straight to super.
        if (!event.isSystem()) {
            // getDisplayLabel returns 0 for keys with no printable label, so only such keys tell
            // the page that typing happened.
            if (event.getDisplayLabel() != '\0' && activePage!=null)
                activePage.onKeyTyped();
            if (imeAdapter!=null) {
                // An open input connection takes the key first. Otherwise the adapter
                // translates the key itself. Unconsumed keys fall through to super.
                if (imeAdapter.inputConnection != null ? imeAdapter.inputConnection.sendKeyEvent(event) : imeAdapter.translateAndSendNativeEvents(event, 0)) {
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Every native call below takes the handle from nativeInit as its first argument.
     */
    private native long nativeInit(WindowAndroid window);
    private native void nativeDestroy(long nativeContentView);
    private native void nativeSurfaceCreated(long nativeContentView);
    private native void nativeSurfaceChanged(long nativeContentView,
                                             Surface surface,
                                             int format, int width, int height);
    private native void nativeSurfaceDestroyed(long nativeContentView);
    private native void nativeSetActivePage(long nativeContentView,
                                            long nativePage);

}
