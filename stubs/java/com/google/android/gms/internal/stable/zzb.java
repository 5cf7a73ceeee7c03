// Stand-in for the Play-services internal Binder stub base (obfuscated, not served by any registry):
// a local Binder that answers queryLocalInterface for its descriptor.
package com.google.android.gms.internal.stable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class zzb extends Binder implements IInterface {
    protected zzb(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
