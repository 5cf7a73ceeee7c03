package com.fenvoro.app;

import android.graphics.Bitmap;

import java.util.ArrayList;

import rx.Single;
import rx.SingleSubscriber;

/**
 * Starts one thumbnail request of a tab's page; the subscriber waits in tab.pendingCallbacks until
 * Tab.onBitmapReady delivers the bitmap.
 */
public final class PendingCallbackRegistrar implements Single.OnSubscribe<Bitmap> {
   final Tab tab;
   final ArrayList keys;

   public PendingCallbackRegistrar(final Tab tab, final ArrayList keys) {
      super();
      this.tab = tab;
      this.keys = keys;
   }

   /**
    * The subscriber's hashCode is stored in keys and pendingCallbacks and sent to the page, and
    * onBitmapReady finds it by that hashCode. Equal hashCodes overwrite. puffinPage must be set.
    */
   @Override
   public final void call(final SingleSubscriber<? super Bitmap> subscriber) {
      this.keys.add(subscriber.hashCode());
      this.tab.pendingCallbacks.put(subscriber.hashCode(), subscriber);
      this.tab.puffinPage.requestThumbnail(subscriber.hashCode());
   }
}
