/*
 * Fetches images over HTTP on a two-thread pool, decodes them, and shows them in an ImageView on
 * the main thread. A builder-style instance collects url and options, and into first checks the
 * shared byte-bounded RAM cache. On a miss, into records the loader as the view's pending request
 * and starts the fetch. The cache, pending map and executor are static, so all loaders in the
 * process share them, and views are only touched on the main thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a remote image into an ImageView off the main thread:
 * {@code ImageLoader.with(context).load(url).apply(options).into(view)}. Decoded images are kept
 * in a small RAM cache. Views are recycled by the card rows, so a result is shown only if the view
 * still waits for that request and nothing else has been drawn into it meanwhile.
 */
public final class ImageLoader {
    private static final String LOGTAG = "ImageLoader";

    /**
     * Two workers: at most two downloads run at once, and further loads queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Bounded at 8 MiB of bitmap bytes, since sizeOf counts getByteCount rather than entries.
     */
    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** The request each view waits for; touched on the main thread only. */
    private static final Map<ImageView, ImageLoader> PENDING = new WeakHashMap<ImageView, ImageLoader>();

    private final Context context;
    private String url;
    private ImageOptions options = ImageOptions.createOptions();

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public ImageLoader apply(ImageOptions options) {
        this.options = options;
        return this;
    }

    /** Starts the load; must be called on the main thread. */
    public void into(final ImageView view) {
        view.setScaleType(options.scaleType);
        // Cache hits are shown at once; the key is the URL alone, so the options play no part in
        // it.
        Bitmap cached = MEMORY.get(url);
        if (cached != null) {
            // Dropping the view's entry stops an older request still in flight from overwriting
            // this image.
            PENDING.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        // A later into on the same view replaces this entry, so only the newest request may draw.
        PENDING.put(view, this);
        // If anything changes the drawable before the fetch ends, the loaded bitmap is not shown.
        final Drawable before = view.getDrawable();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                // A failed fetch leaves the view as it is and its pending entry in place.
                if (bitmap == null) {
                    return;
                }
                // Cached even if the view no longer wants it, so the next load of this URL is a
                // hit.
                MEMORY.put(url, bitmap);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both checks run on the main thread, where PENDING and the view may be
                        // touched.
                        if (PENDING.get(view) == ImageLoader.this && view.getDrawable() == before) {
                            PENDING.remove(view);
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status outside 200 to 299 counts as failure, e.g. 304 or 404.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, which into treats like a
                // failed fetch.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.w(LOGTAG, "image load failed: " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
