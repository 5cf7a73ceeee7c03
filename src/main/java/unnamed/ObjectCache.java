/*
 * Caches objects as JSON bytes, first in an in-memory LRU bounded by byte count, then as one file
 * per key in a directory whose total size is kept under a limit. put serialises once and writes
 * both levels. get reads memory first, falls back to the file and copies it into memory, then
 * deserialises. Both methods are synchronized on the cache, so one instance may be shared between
 * threads.
 */
package unnamed;

import android.util.Log;
import android.util.LruCache;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A two-level cache of JSON-serialised objects: an LRU in RAM over files on disk, each level
 * bounded in bytes. Objects are written with Jackson, so a stored type needs a Jackson creator
 * (JicamaClient.PageOpenGraphData has one). A read or write error counts as a miss.
 */
public final class ObjectCache<T> {
    private static final String LOGTAG = "ObjectCache";

    /**
     * One mapper for all caches; an ObjectMapper may be shared between threads once it is
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Class<T> type;
    private final LruCache<String, byte[]> ram;
    private final File dir;
    private final long diskSize;

    ObjectCache(Class<T> type, int ramSize, File dir, long diskSize) {
        this.type = type;
        this.dir = dir;
        this.diskSize = diskSize;
        // LruCache rejects a maximum of 0 or less, so 0 becomes 1 byte, and with that limit any
        // entry is evicted as soon as it is put.
        this.ram = new LruCache<String, byte[]>(Math.max(1, ramSize)) {
            @Override
            protected int sizeOf(String key, byte[] value) {
                return value.length;
            }
        };
    }

    public synchronized void put(String key, T value) {
        try {
            byte[] data = MAPPER.writeValueAsBytes(value);
            // RAM is filled before the file, so a failed write still leaves the entry in memory
            // until it is evicted.
            ram.put(key, data);
            OutputStream out = new FileOutputStream(file(key));
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // Trimming runs after every write and may remove older files to make room for this
            // one.
            trimDisk();
        } catch (IOException e) {
            Log.w(LOGTAG, "can not store " + key, e);
        }
    }

    /** The stored object, or null on a miss. */
    public synchronized T get(String key) {
        try {
            byte[] data = ram.get(key);
            if (data == null) {
                File file = file(key);
                if (!file.isFile()) {
                    return null;
                }
                data = new byte[(int) file.length()];
                InputStream in = new FileInputStream(file);
                try {
                    int read = 0;
                    // read may return fewer bytes than asked, so it loops until the array is full;
                    // the end of the stream before that is an error.
                    while (read < data.length) {
                        int n = in.read(data, read, data.length - read);
                        if (n < 0) {
                            throw new IOException("short read: " + file);
                        }
                        read += n;
                    }
                } finally {
                    in.close();
                }
                // A disk hit is copied back into RAM, so the next get of this key skips the file.
                ram.put(key, data);
            }
            // Each get deserialises again, so every caller gets its own object.
            return MAPPER.readValue(data, type);
        } catch (IOException e) {
            Log.w(LOGTAG, "can not read " + key, e);
            return null;
        }
    }

    /** Keys become file names; characters a file name may not hold are replaced. */
    private File file(String key) {
        // Example: the key "a/b c" becomes the file "a_b_c".
        return new File(dir, key.replaceAll("[^A-Za-z0-9_.-]", "_"));
    }

    /** Drops the least recently written files until the directory fits its size. */
    private void trimDisk() {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; trimming is then
        // skipped.
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        if (total <= diskSize) {
            return;
        }
        // Oldest write first; reading a file through get does not change its lastModified.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Example: limit 100 with files of 40 (oldest), 50 and 30 bytes totals 120, so only the
        // 40-byte file goes, leaving 80.
        for (File f : files) {
            if (total <= diskSize) {
                break;
            }
            total -= f.length();
            f.delete();
        }
    }
}
