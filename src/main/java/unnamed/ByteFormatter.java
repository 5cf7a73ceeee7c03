/*
 * Turns a byte count into a short English-locale size string with binary (1024) steps and B, KB,
 * MB or GB units, keeping the sign of negative input.
 */
package unnamed;

import java.util.Locale;

public final class ByteFormatter {
    public static String formatBytes(long bytes) {
        String formatByte;
        long abs = Math.abs(bytes);

        // The unit is chosen from the absolute value: KB shows no decimals and MB and GB show one.
        // For example, 5,000,000 is 4.768 MB and gives "4.8MB".
        if (abs < 1024) formatByte = abs + "B";
        else if (abs < 1024 * 1024) formatByte = String.format(Locale.ENGLISH, "%.0fKB", abs / 1024f);
        else if (abs < 1024 * 1024 * 1024) formatByte = String.format(Locale.ENGLISH, "%.1fMB", abs / (1024f * 1024f));
        else formatByte = String.format(Locale.ENGLISH, "%.1fGB", abs / (1024f * 1024f * 1024f));

        // The sign is put back in front after formatting, so -2048 gives "-2KB".
        if (bytes < 0) formatByte = '-' + formatByte;

        return formatByte;
    }
}
