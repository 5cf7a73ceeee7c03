/*
 * Checks ByteFormatter.formatBytes: whole numbers for bytes and kilobytes, one decimal from
 * megabytes up, and the minus sign kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The sizes the downloads row and notifications show. */
public class ByteFormatterTest {
    @Test
    public void formatsEachUnitAndKeepsTheSign() {
        assertEquals("512B", ByteFormatter.formatBytes(512));
        // 1536 is 1.5 KB, shown as "2KB" since kilobytes take no decimal.
        assertEquals("2KB", ByteFormatter.formatBytes(1536));
        assertEquals("-2KB", ByteFormatter.formatBytes(-2048));
        // 3 * 512 * 1024 is 1572864 bytes, exactly 1.5 MB.
        assertEquals("1.5MB", ByteFormatter.formatBytes(3L * 512 * 1024));
        assertEquals("3.0GB", ByteFormatter.formatBytes(3L * 1024 * 1024 * 1024));
    }
}
