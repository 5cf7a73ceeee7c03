package unnamed;

import java.util.Arrays;

final class BytesWrapper extends ByteData.Holder {
    private final byte[] bytes;

    BytesWrapper(byte[] bytes) {
        // The base receives only the first 25 bytes; the full array is kept here.
        super(Arrays.copyOfRange(bytes, 0, 25));
        this.bytes = bytes;
    }

    @Override
    final byte[] getBytes() {
        return this.bytes;
    }
}
