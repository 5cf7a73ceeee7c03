// Stand-in for the Play-services internal Binder proxy base (obfuscated, not served by any registry):
// holds the remote binder and its interface descriptor.
package com.google.android.gms.internal.stable;

import android.os.IBinder;
import android.os.IInterface;

public abstract class zza implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected zza(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
