package com.fenvoro.app;

import java.util.ArrayList;

import unnamed.ResultMapper;

/**
 * Drops the oldest key, first in first out, matching the order PendingCallbackRegistrar appends
 * them. An empty list does nothing.
 */
public final class PendingCallbackRemover implements ResultMapper<Object, Object> {
	final Tab tab;
	final ArrayList keys;

	public PendingCallbackRemover(final Tab tab, final ArrayList keys) {
		super();
		this.tab = tab;
		this.keys = keys;
	}

	@Override
	public final Object map(final Object value) {
		if (!this.keys.isEmpty()) {
			this.tab.pendingCallbacks.remove(this.keys.remove(0));
		}

		return null;
	}
}
