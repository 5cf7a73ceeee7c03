/*
 * Error handler for a thumbnail request: drops the oldest key recorded in keys and that key's
 * subscriber from the tab's pendingCallbacks, then yields a null bitmap.
 */
package com.fenvoro.app;

import android.graphics.Bitmap;

import java.util.ArrayList;

import rx.functions.Func1;

public final class PendingCallbackRemover implements Func1<Throwable, Bitmap> {
	final Tab tab;
	final ArrayList keys;

	public PendingCallbackRemover(final Tab tab, final ArrayList keys) {
		super();
		this.tab = tab;
		this.keys = keys;
	}

	@Override
	public final Bitmap call(final Throwable value) {
		if (!this.keys.isEmpty()) {
			this.tab.pendingCallbacks.remove(this.keys.remove(0));
		}

		return null;
	}
}
