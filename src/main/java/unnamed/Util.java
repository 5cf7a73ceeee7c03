package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

public final class Util {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    // Shared output buffer, guarded by its own lock.
    private static final char[] HEX_BUFFER = new char[64];

    /**
     * Each byte becomes two lowercase digits, so the 64-char shared buffer holds 32 bytes; a
     * longer input gets a buffer of its own. The lock stops concurrent calls from mixing digits.
     */
    public static String toHex(final byte[] bytes) {
        synchronized (HEX_BUFFER) {
            char[] hex = bytes.length * 2 <= HEX_BUFFER.length ? HEX_BUFFER : new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; ++i) {
                // Masking makes the signed byte 0..255: byte -91 becomes 165, written as 'a' then
                // '5'.
                final int value = bytes[i] & 0xff;
                hex[i * 2] = HEX_DIGITS[value >>> 4];
                hex[(i * 2) + 1] = HEX_DIGITS[value & 0x0f];
            }

            return new String(hex, 0, bytes.length * 2);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapSize(final Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            throw new IllegalStateException(
                    "Cannot obtain size for recycled Bitmap: " + bitmap + "[" + bitmap.getWidth()
                            + "x" + bitmap.getHeight() + "] " + bitmap.getConfig());
        }

        // getAllocationByteCount exists from KITKAT; if it throws NullPointerException the
        // row-based size is used instead.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
            try {
                return bitmap.getAllocationByteCount();
            } catch (NullPointerException e) {
                // Fall back to the row-based size below.
            }
        }

        // Rows times bytes per row, e.g. 100 rows of 400 bytes gives 40,000.
        return (bitmap.getHeight() * bitmap.getRowBytes());
    }

    /**
     * Returns true if both dimensions are positive or equal to {@link Integer#MIN_VALUE}.
     *
     * @param width  The width in pixels to test.
     * @param height The height in pixels to test.
     */
    public static boolean bothPositive(final int width, final int height) {
        return (isPositiveOrMin(width) && isPositiveOrMin(height));
    }

    public static void checkMainThread() {
        if (!isMainThread()) {
            throw new IllegalArgumentException("You must call this method on the main thread");
        }
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null here, so it is never the main thread.
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    public static boolean isNotMainThread() {
        return !isMainThread();
    }

    public static <T> Queue<T> newQueue(final int size) {
        return new ArrayDeque<>(size);
    }

    /**
     * Returns a copy of the given collection as a new list.
     */
    public static <T> List<T> newArrayList(final Collection<T> elements) {
        final List<T> result = new ArrayList<>(elements.size());
        for (T element : elements) {
            result.add(element);
        }
        return result;
    }

    public static boolean equalsNullable(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        } else {
            return o1.equals(o2);
        }
    }

    public static boolean equalsOrEquivalent(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        } else if (o1 instanceof Equatable) {
            return ((Equatable) o1).isEquivalent(o2);
        } else {
            return o1.equals(o2);
        }
    }

    public static int hashObject(Object o, int result) {
        return (result * 31) + (o == null ? 0 : o.hashCode());
    }

    public static int getBitmapByteCount(final int width, final int height, final Bitmap.Config config) {
        // e.g. 100x50 in RGB_565 gives 5,000 pixels times 2 = 10,000 bytes; the int product can
        // overflow for very large sizes.
        int pixelCount = width * height;
        // A null config is treated as ARGB_8888.
        Bitmap.Config effectiveConfig = config == null ? Bitmap.Config.ARGB_8888 : config;

        int bytesPerPixel;
        switch (effectiveConfig) {
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
            case RGB_565:
            case ARGB_4444:
                bytesPerPixel = 2;
                break;
            // ARGB_8888 and any other config count as 4 bytes per pixel.
            default:
                bytesPerPixel = 4;
                break;
        }
        return pixelCount * bytesPerPixel;
    }

    public static int hashCode(final float value) {
        // Adds the constant 17 * 31 = 527 to the raw float bits.
        return Float.floatToIntBits(value) + 17 * 31;
    }

    public static int hashBoolean(boolean value, int result) {
        return result * 31 + (value ? 1 : 0);
    }

    private static boolean isPositiveOrMin(final int value) {
        return (value > 0) || (value == Integer.MIN_VALUE);
    }

    public static int hashCode(int value, int accumulator) {
        return accumulator * 31 + value;
    }
}
