/*
 * Frame view inflated from an upload progress layout, whose cancel button forwards clicks to an
 * optional CancelCallback.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class UploadProgressView extends FrameLayout {
    private TextView cancelButton;
    /**
     * May stay null, and cancel clicks are ignored until a callback is set.
     */
    private CancelCallback cancelListener = null;

    public UploadProgressView( Context context ) {
        super( context );

        LayoutInflater.from( context ).inflate( AppResources.Layout.upload_progress_view, this );

        // Cancel button
        cancelButton = (TextView) findViewById( AppResources.Id.upload_cancel );
        cancelButton.setOnClickListener( new OnClickListener() {
            public void onClick( View v )
            {
                if( cancelListener != null )
                    cancelListener.onCancel();
            }
        } );
    }

    public void setProgress( int value )
    {
    }

    /**
     * A later call replaces the earlier callback, and null turns cancel clicks off.
     */
    public void setOnCancelListener( CancelCallback listener )
    {
        cancelListener = listener;
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Every touch that reaches this view is consumed, so touches on it do not pass to views
        // beneath.
        return true;
    }

    public interface CancelCallback {
        public void onCancel();
    }
}
