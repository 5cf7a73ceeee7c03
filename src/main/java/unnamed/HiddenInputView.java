/*
 * A single, nearly hidden text field that catches soft-keyboard input for whichever TextListener
 * is attached. It reports each new character as a one-character string, each deletion as "\b", and
 * Enter as "\n". attach puts the view in a 10x10 cell at the top left of the content container and
 * opens the keyboard; detachAndHideKeyboard hides the keyboard, removes the view and drops the
 * listener. The field is kept from becoming empty by a placeholder space. Each change is compared
 * with the last seen text to tell characters added or removed at the end from other edits.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.PuffinContentView;
import com.fenvoro.lemonade.TextInputEditText;

import java.lang.ref.WeakReference;

public class HiddenInputView extends FrameLayout implements TextInputEditText.ImeKeyListener {
    private static final String LOGTAG = HiddenInputView.class.getCanonicalName();
    /**
     * Created on the first getInstance call from the content container's context, and returned by
     * every later call.
     */
    static HiddenInputView instance;

    /**
     * Held weakly, so this long-lived view does not keep a listener alive; every use checks for a
     * cleared reference.
     */
    private WeakReference<TextListener> listenerRef;
    private Handler mHandler = new Handler();

    private TextInputEditText textField;

    /**
     * ignoreTextChange mutes both watcher callbacks while resetText sets the placeholder; lastText
     * is the text last compared, and null after a reset.
     */
    private boolean ignoreTextChange;
    private String lastText;

    public static HiddenInputView getInstance() {
        if( instance == null ) {
            Context context = PuffinContentView.getContainerView().getContext();
            instance = new HiddenInputView( context );
        }

        return instance;
    }

    // private constructor; this is a singleton
    private HiddenInputView( Context context ) {
        super( context );

        if( textField != null )
            removeView( textField );

        textField = new TextInputEditText( getContext() );
        textField.setTextSize( 12.0f );
        // Text, highlight and background all use colour 0, fully transparent, so the field shows
        // nothing while still taking input.
        textField.setTextColor( 0 );
        textField.setHighlightColor( 0 );
        textField.setBackgroundColor( 0 );
        textField.listeners.add( this );

        textField.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {}

            @Override
            public void afterTextChanged( Editable s )
            {
                if( ignoreTextChange )
                    return;

                // A space is put back when the last character is deleted. That insert re-enters
                // the watcher with start 0 and before 0, which onTextChanged skips.
                if( s.length() == 0 ) {
                    // Keep a placeholder space so the field never becomes empty.
                    s.replace( 0, 0, " " );
                    return;
                }

                // Keeps the cursor at the end so typed characters append, which the prefix
                // comparison in onTextChanged depends on.
                textField.setSelection( s.length() );
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
                String previousText = lastText;
                String text = s.toString();

                // An insertion at offset 0 that replaces nothing is not reported, and lastText is
                // left as it was; this covers the placeholder put back above.
                if(( start == 0 && before == 0 ) || ignoreTextChange )
                    return;

                TextListener listener = null;

                if( listenerRef != null )
                    listener = listenerRef.get();

                if( listener == null )
                    return;

                boolean processed = true;

                // For example, lastText " ab" and text " abc" reports c, and lastText " abc" and
                // text " a" reports two backspaces. Any other change, or no lastText yet, falls
                // through to the raw edit below.
                if( previousText != null && !previousText.isEmpty() ) {
                    if( text.indexOf( previousText, 0 ) == 0 ) {
                        // New characters appended to the end!
                        for( int index = previousText.length(); index < text.length(); index++ ) {
                            listener.onText( text.substring( index, index + 1 ) );
                        }
                    } else if( previousText.indexOf( text, 0 ) == 0 ) {
                        // Characters removed from the end!
                        for( int index = text.length(); index < previousText.length(); index++ ) {
                            listener.onText( "\b" );
                        }
                    } else {
                        processed = false;
                    }
                } else {
                    processed = false;
                }
                lastText = text;

                if( processed )
                    return;

                // For a raw edit, one backspace is sent per replaced character, then each inserted
                // character. Replacing ab with xyz (before 2, count 3) reports two backspaces,
                // then x, y and z.
                for( int index = 0; index < before; index++ ) {
                    listener.onText( "\b" );
                }

                String insertedText = s.subSequence( start, start + count ).toString();
                for( int index = 0; index < insertedText.length(); ++index ) {
                    listener.onText( insertedText.substring( index, index + 1 ) );
                }
            }
        });

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
        flp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        flp.rightMargin = 0;

        addView( textField, flp );
        resetText();
    }

    private void resetText()
    {
        // The flag is cleared straight after setText, so only that one change is ignored. lastText
        // null sends the next edit through the raw path.
        ignoreTextChange = true;
        textField.setText( " " );
        ignoreTextChange = false;

        textField.setSelection( 1 );

        lastText = null;
    }

    public void attach( TextListener listener, boolean forceKeyboard )
    {
        // Reattaching the same listener does nothing unless forceKeyboard is set; a different or
        // cleared listener always goes through.
        if( !forceKeyboard && listenerRef != null && listenerRef.get() == listener )
            return;

        listenerRef = new WeakReference<>( listener );

        // Put the view into the content container
        PuffinContentContainer container = PuffinContentView.getContainerView();

        // A view can have only one parent, so the view is taken out of any current parent before
        // it is added to the container.
        if( null != getParent() )
            ((ViewGroup) getParent()).removeView( this );

        // The container's field points here while attached; detachAndHideKeyboard clears it.
        container.hiddenInputView = this;

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(10, 10);
        flp.topMargin = 0;
        flp.leftMargin = 0;
        flp.gravity = Gravity.LEFT | Gravity.TOP;

        container.addView( container.hiddenInputView, flp );

        showKeyboard();
    }

    private void showKeyboard()
    {
        resetText();
        textField.requestFocus();

        ((InputMethodManager) getContext().getSystemService( Context.INPUT_METHOD_SERVICE )).showSoftInput( textField, 0 );
    }

    public void requestShowKeyboard()
    {
        if( listenerRef == null )
            return;

        TextListener listener = listenerRef.get();
        if( null == listener )
            return;

        // Posted, so showKeyboard runs later on the thread whose looper the handler took when this
        // view was built; nothing happens without a live listener.
        mHandler.post( new Runnable() {
            public void run()
            {
                showKeyboard();
            }
        });
    }

    // Tap back on TV to hide the keyboard view
    @Override
    public boolean dispatchKeyEventPreIme( KeyEvent event )
    {
        // On TV, releasing Back detaches the view; the event is consumed only when a keyboard was
        // actually hidden, and otherwise normal Back handling goes on.
        if( LemonUtilities.isTv() ) {
            if(( event.getAction() == KeyEvent.ACTION_UP ) &&
              (( event.getKeyCode() == KeyEvent.KEYCODE_BACK ))) {
                if( detachAndHideKeyboard() )
                    return true;
            }
        }

        return super.dispatchKeyEventPreIme( event );
    }

    public boolean detachAndHideKeyboard()
    {
        boolean result = false;
        if( null != textField ) {
            result = ((InputMethodManager) getContext().getSystemService( Context.INPUT_METHOD_SERVICE ))
                    .hideSoftInputFromWindow( textField.getWindowToken(), 0 );
        }

        PuffinContentContainer container = PuffinContentView.getContainerView();
        // Removes the view the container's field names, not necessarily this one, then clears that
        // field and the listener; it also works when nothing is attached.
        if( null != container.hiddenInputView && null != container.hiddenInputView.getParent() )
            ((ViewGroup) container.hiddenInputView.getParent()).removeView( container.hiddenInputView );

        container.hiddenInputView = null;
        listenerRef = null;

        return result;
    }

    @Override
    public void onEnter()
    {
        // Resets the field before reporting "\n", so the next text starts from the placeholder
        // with no lastText.
        resetText();

        TextListener listener = null;

        if( listenerRef != null )
            listener = listenerRef.get();

        if( null != listener )
            listener.onText( "\n" );
    }

    @Override
    public void onBack()
    {
        detachAndHideKeyboard();
    }

    public interface TextListener {
        void onText( String text );
    }
}
