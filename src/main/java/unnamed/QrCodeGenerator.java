/*
 * Turns a string into a 400-pixel square QR code bitmap in two steps: encode() fills the BitMatrix
 * through zxing's QRCodeWriter, then toBitmap() maps each module to a black or white ARGB pixel.
 * The calls must come in that order, because matrix stays null until encode() has run.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws a text (the push page's pairing link) as a QR code bitmap, black modules on white, using
 * zxing's encoder: {@code new QrCodeGenerator(text).encode().toBitmap()}.
 */
public final class QrCodeGenerator {
    private static final String LOGTAG = "QrCodeGenerator";

    /** Bitmap side in pixels; zxing spreads the modules and the quiet zone over it. */
    private static final int SIZE = 400;

    private final String text;
    private BitMatrix matrix;

    public QrCodeGenerator(String text) {
        this.text = text;
    }

    /** Encodes the text; an unencodable text leaves an empty (white) code. */
    public QrCodeGenerator encode() {
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        } catch (WriterException | IllegalArgumentException e) {
            // An all-false matrix of the same size, so toBitmap still returns a 400 by 400 image.
            matrix = new BitMatrix(SIZE, SIZE);
        }
        return this;
    }

    public Bitmap toBitmap() {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index: pixel (x, y) sits at y * width + x, e.g. (3, 2) in a 400-wide
                // image lands at 803.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
