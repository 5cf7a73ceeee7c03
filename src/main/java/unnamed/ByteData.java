/*
 * Holders of byte blobs: Holder keeps an identifying prefix and leaves the full bytes to
 * subclasses, while PrimaryHolder and SecondaryHolder pass their array to LazyBytes and return
 * copies from createBytes.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/** Byte blobs of the certificate table (ProviderTable) and its holders. */
final class ByteData {
    /** Holds a blob; subclasses say where its bytes come from. */
    abstract static class Holder {
        /** The leading bytes that identify the blob. */
        final byte[] prefix;

        Holder(byte[] prefix) {
            this.prefix = prefix;
        }

        abstract byte[] getBytes();

        /** The bytes of a blob written as a string, one char per byte. */
        static byte[] fromString(String s) {
            // ISO-8859-1 maps chars 0 to 255 one to one onto bytes of the same value; a char above
            // 255 becomes '?'.
            return s.getBytes(StandardCharsets.ISO_8859_1);
        }
    }
}

/** First entry of ProviderTable: its bytes are the ones it was given. */
final class PrimaryHolder extends LazyBytes {
    private final byte[] bytes;

    PrimaryHolder(byte[] bytes) {
        super(bytes);
        this.bytes = bytes;
    }

    @Override
    protected byte[] createBytes() {
        // A new copy on each call, so a caller changing the returned array cannot alter the held
        // bytes.
        return bytes.clone();
    }
}

/** Second entry of ProviderTable, kept apart from the first. */
final class SecondaryHolder extends LazyBytes {
    private final byte[] bytes;

    SecondaryHolder(byte[] bytes) {
        super(bytes);
        this.bytes = bytes;
    }

    @Override
    protected byte[] createBytes() {
        return bytes.clone();
    }
}
