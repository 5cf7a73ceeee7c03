package unnamed;

import java.lang.ref.WeakReference;

abstract class LazyBytes extends ByteData.Holder {
    private static final WeakReference<byte[]> EMPTY_REF = new WeakReference<>(null);
    private WeakReference<byte[]> cachedBytes = EMPTY_REF;

    protected abstract byte[] createBytes();

    LazyBytes(byte[] bArr) {
        super(bArr);
    }

    @Override
    final byte[] getBytes() {
        byte[] createBytes;
        synchronized (this) {
            createBytes = this.cachedBytes.get();
            if (createBytes == null) {
                createBytes = createBytes();
                this.cachedBytes = new WeakReference<>(createBytes);
            }
        }
        return createBytes;
    }
}
