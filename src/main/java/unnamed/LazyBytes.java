/*
 * Base holder that builds its full byte array on demand through createBytes and keeps it only
 * weakly, so the array can be reclaimed and rebuilt later.
 */
package unnamed;

import java.lang.ref.WeakReference;

abstract class LazyBytes extends ByteData.Holder {
    /**
     * Shared reference holding nothing, so the first get() returns null and forces creation.
     */
    private static final WeakReference<byte[]> EMPTY_REF = new WeakReference<>(null);
    private WeakReference<byte[]> cachedBytes = EMPTY_REF;

    protected abstract byte[] createBytes();

    LazyBytes(byte[] bytes) {
        super(bytes);
    }

    @Override
    final byte[] getBytes() {
        byte[] bytes;
        // The lock stops concurrent callers from each building an array at the same moment.
        synchronized (this) {
            bytes = this.cachedBytes.get();
            if (bytes == null) {
                bytes = createBytes();
                this.cachedBytes = new WeakReference<>(bytes);
            }
        }
        return bytes;
    }
}
