/*
 * Holds a plug-in object's id and the frame rectangle that the PageObjectView base asks for.
 */
package com.fenvoro.lemonade;

import android.content.Context;
import android.graphics.Rect;

import unnamed.PageObjectView;

/**
 * The view of one plug-in object of a page, placed over the content view at the frame the engine
 * gives. BrowserClient keeps the live ones in pepperViews.
 */
public class PepperObjectView extends PageObjectView {
    private static final String LOGTAG = PepperObjectView.class.getCanonicalName();

    private final long objectId;
    /**
     * getFrameRect hands out this very Rect, not a copy, so bounds set on it are what later calls
     * report; it starts as an empty rect.
     */
    private final Rect frameRect = new Rect();

    public PepperObjectView(Context context, long objectId) {
        super(context);
        this.objectId = objectId;
    }

    @Override
    public long getObjectId() {
        return objectId;
    }

    @Override
    public Rect getFrameRect() {
        return frameRect;
    }
}
