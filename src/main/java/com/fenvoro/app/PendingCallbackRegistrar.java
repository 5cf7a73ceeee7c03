package com.fenvoro.app;

import java.util.ArrayList;

import unnamed.BitmapSubscriber;
import unnamed.RxObservable;

public final class PendingCallbackRegistrar implements RxObservable.Consumer {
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
   public final void call(final Object o) {
      final BitmapSubscriber subscriber = (BitmapSubscriber) o;
      this.keys.add(subscriber.hashCode());
      this.tab.pendingCallbacks.put(subscriber.hashCode(), subscriber);
      this.tab.puffinPage.requestThumbnail(subscriber.hashCode());
   }
}
