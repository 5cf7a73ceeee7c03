/*
 * Keeps one browser tab's state (URL, title, navigation history, persistent id) and owns the
 * PuffinPage that renders it, registering itself as that page's listener so URL changes and
 * bitmaps come back here. A thumbnail request files its subscriber in pendingCallbacks under a
 * key; onBitmapReady processes the bitmap on an io thread, keeps it in a soft reference, saves it
 * to ScreenshotCache, then on the main thread hands it to the subscriber under that key.
 * getThumbnail serves the soft reference, else blocks on a cache read, else returns a shared white
 * placeholder. A tab rebuilt from a parcel has no page until createPuffinPage runs.
 */
package com.fenvoro.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.fenvoro.lemonade.BrowserClient;
import com.fenvoro.lemonade.LemonUtilities;
import com.fenvoro.lemonade.NavigationHistoryInfo;
import com.fenvoro.lemonade.PuffinPage;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import rx.Completable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import unnamed.BitmapCache;
import unnamed.BusRegistry;
import unnamed.PageCallbacks;
import unnamed.PuffinPageListener;
import unnamed.ScreenshotCache;
import unnamed.TabThumbnail;

public class Tab implements Parcelable, PageCallbacks.Listener {
    private static final String LOGTAG = Tab.class.getCanonicalName();

    /**
     * Stays null for a parcelled tab until createPuffinPage; setPuffinPage swaps it and destroys
     * the old page.
     */
    public PuffinPage puffinPage = null;

    protected String url;
    protected String originalUrl;
    protected String title;
    /**
     * Set once at construction: page.pid, or page.gpid() when pid is -1.
     */
    public int pid;

    /**
     * Soft so the bitmap can be reclaimed under memory pressure; getThumbnail then reloads it from
     * ScreenshotCache.
     */
    private SoftReference<Bitmap> thumbnailRef = null;

    // Loading property
    public boolean loading = false;

    private Handler mHandler = new Handler();

    // Persistent tab id
    protected int tabId = hashCode();

    /**
     * Current index -1 and no titles, so canGoBack is false and createPuffinPage skips restoring
     * it.
     */
    public NavigationHistoryInfo navigationHistory = new NavigationHistoryInfo(-1, new String[0], new String[0]);

    public Tab() {  }

    public Tab(Activity activity, PuffinPageListener listener, String initUrl, int width, int height) {
        this();

        url = initUrl;
        // default title
        title = activity.getString(com.fenvoro.puffinTV.YouTube.R.string.new_tab);
        // default loading state
        loading = false;

        PuffinPage page = PuffinPage.create(
                new PuffinPage.Params(
                        activity,
                        BrowserClient.getInstance(),
                        listener,
                        isDesktopModeRequested()
                ),
                initUrl
        );
        this.puffinPage = page;
        // Routes this page's callbacks, onBitmapReady and onPageUrlChanged, to this tab.
        this.puffinPage.listener = this;
        // Only -1 falls back to gpid(); any other value, e.g. 42, is kept as is.
        pid = page.pid != -1 ? page.pid : page.gpid();
    }

    /**
     * Rebuilds the page for the stored url, e.g. after the tab came back from a parcel, then
     * replays its saved history.
     */
    public final void createPuffinPage(Activity activity, PuffinPageListener pageListener) {
        PuffinPage page = PuffinPage.create(
                new PuffinPage.Params(
                        activity,
                        BrowserClient.getInstance(),
                        pageListener,
                        isDesktopModeRequested()
                ),
                url
        );
        puffinPage = page;
        puffinPage.listener = this;

        loading = false;
        // Restores only when history holds at least one title; a null history from the parcel is
        // skipped too.
        if (navigationHistory != null && navigationHistory.mTitle.length > 0) {
            page.restoreNavigationHistory(navigationHistory);
        }
    }

    public final void setPuffinPage(PuffinPage page) {
        // The listener is detached before destroy so the old page can no longer call into this
        // tab; passing null just clears the page.
        if (this.puffinPage != null) {
            this.puffinPage.listener = null;
            this.puffinPage.destroy();
            this.puffinPage = null;
        }
        this.puffinPage = page;
        if (this.puffinPage != null) {
            this.puffinPage.listener = this;
        }
    }

    /**
     * read isDesktopModeRequested from preferences
     */
    private static boolean isDesktopModeRequested() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
                LemonUtilities.getApplicationContext()
        );
        return settings.getBoolean("request_desktop_mode", false);
    }


    public final boolean canGoBack() {
        // Index 0 is the first entry, so only index 1 or more has somewhere to go back to; the
        // default -1 gives false.
        return navigationHistory.mCurrentIndex > 0;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * The browsing menu offers "delete from push list" only for a tab showing a page of its own:
     * a tab still on the configured homepage (or with no URL yet) never shows a pushed site.
     */
    public final boolean isExcludedFromPushList() {
        // Exact string match with the homepage resource; a URL differing even by a trailing slash
        // counts as a page of its own.
        return url == null || url.equals(LemonUtilities.getApplicationContext()
                .getString(com.fenvoro.puffinTV.YouTube.R.string.default_homepage));
    }

    public final Bitmap getThumbnail() {
        Bitmap ret;
        if (thumbnailRef != null && thumbnailRef.get() != null) {
            ret = thumbnailRef.get();
        } else {
            ret = null;
        }
        if (ret == null) {
            // block until the stored screenshot has been loaded
            ScreenshotCache cache = ScreenshotCache.getInstance();
            String cacheKey = ScreenshotCache.keyOf(tabId, false);
            // Same key that onBitmapReady writes to; it depends only on tabId, which survives
            // parcel round trips.
            Single<Bitmap> loader = Single.create(new BitmapCache.Reader(cache, cacheKey, 2))
                    .subscribeOn(Schedulers.io());
            final AtomicReference<Bitmap> result = new AtomicReference<>();
            final AtomicReference<Throwable> error = new AtomicReference<>();
            final CountDownLatch latch = new CountDownLatch(1);
            Subscription subscription = loader.subscribe(new SingleSubscriber<Bitmap>() {
                @Override
                public void onSuccess(Bitmap value) {
                    result.set(value);
                    latch.countDown();
                }

                @Override
                public void onError(Throwable e) {
                    error.set(e);
                    latch.countDown();
                }
            });
            if (latch.getCount() != 0L) {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // Cancels the read and restores the interrupt flag before failing, so callers
                    // further up still see the interrupt.
                    subscription.unsubscribe();
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for subscription to complete.", e);
                }
            }
            Throwable failure = error.get();
            if (failure != null) {
                // Runtime exceptions and errors are rethrown as they are; checked ones are wrapped
                // in a RuntimeException.
                throw Exceptions.propagate(failure);
            }
            ret = result.get();
            if (ret != null) {
                // Only a hit is remembered; a miss leaves thumbnailRef alone, so the next call
                // reads the cache again.
                thumbnailRef = new SoftReference<>(ret);
            }
        }

        if (ret == null) {
            // blank white thumbnail shared by all tabs without a screenshot
            if (placeholderThumbnail == null) {
                // Built once, 192 by 108 pixels in RGB_565, then reused by every tab that has no
                // screenshot.
                placeholderThumbnail = Bitmap.createBitmap(192, 108, Bitmap.Config.RGB_565);
                new Canvas(placeholderThumbnail).drawColor(Color.WHITE);
            }
            return placeholderThumbnail;
        }
        return ret;
    }

    private static Bitmap placeholderThumbnail;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in createFromParcel: id, url, title, originalUrl,
        // history.
        dest.writeInt(tabId);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(originalUrl);
        dest.writeParcelable(navigationHistory, flags);
    }

    public static final Parcelable.Creator<Tab> CREATOR = new Parcelable.Creator<Tab>() {
        public Tab createFromParcel(Parcel in) {
            Tab tab = new Tab();
            // Restoring tabId keeps the ScreenshotCache key stable, so the earlier screenshot is
            // found again.
            tab.tabId = in.readInt();
            tab.url = in.readString();
            tab.title = in.readString();
            // originalUrl is read only to keep the position aligned with writeToParcel; the value
            // is dropped.
            in.readString();
            tab.navigationHistory = in.readParcelable(NavigationHistoryInfo.class.getClassLoader());
            return tab;
        }

        public Tab[] newArray(int size) {
            return new Tab[size];
        }
    };

    /**
     * Subscribers waiting for a thumbnail, keyed by their hashCode; PendingCallbackRegistrar adds
     * them, while onBitmapReady or PendingCallbackRemover takes them out.
     */
    Map<Integer, SingleSubscriber<? super Bitmap>> pendingCallbacks = new HashMap<>();

    @Override
    public final void onBitmapReady(final int key, final Bitmap bitmap) {
        Single<Bitmap> copied = Single.fromCallable(
                new Callable<Bitmap>() {
                    @Override
                    public Bitmap call() throws Exception {
                        // A null bitmap flows through as null: storeThumbnail skips it and the
                        // waiting subscriber receives null.
                        if (bitmap == null) {
                            return null;
                        }

                        final Bitmap ret = Bitmap.createBitmap(
                                bitmap,
                                0,
                                0,
                                bitmap.getWidth(),
                                bitmap.getHeight()
                        );
                        bitmap.recycle();

                        return ret;
                    }
                }
        ).subscribeOn(Schedulers.io());
        Func1<Bitmap, Bitmap> storeThumbnail = new Func1<Bitmap, Bitmap>() {
            @Override
            public Bitmap call(Bitmap thumbnail) {
                if (thumbnail != null) {
                    // keep in memory
                    thumbnailRef = new SoftReference<>(thumbnail);
                    // have the ScreenshotCache save the bitmap
                    ScreenshotCache cache = ScreenshotCache.getInstance();
                    String cacheKey = ScreenshotCache.keyOf(tabId, false);
                    // Saving is fire-and-forget on an io thread; WriteRetry decides whether a
                    // failed write is retried, and nothing waits for it.
                    Completable store = Completable.fromEmitter(
                            new BitmapCache.Writer(cache, cacheKey, false, thumbnail))
                            .subscribeOn(Schedulers.io());
                    BitmapCache.WriteRetry callback = new BitmapCache.WriteRetry(cache);
                    store.retry(callback).subscribe();
                    // notify listeners of the new thumbnail
                    BusRegistry.post(new TabThumbnail(Tab.this, thumbnail));
                }
                return thumbnail;
            }
        };
        Single<Bitmap> mapped = copied.map(storeThumbnail)
                .observeOn(AndroidSchedulers.mainThread());
        Action1<Bitmap> onResult = new Action1<Bitmap>() {
            @Override
            public void call(Bitmap result) {
                // With no entry (already removed, or unknown key) the bitmap stays cached but is
                // handed to no one.
                final SingleSubscriber<? super Bitmap> pending = pendingCallbacks.get(key);
                if (pending != null) {
                    pendingCallbacks.remove(key);
                    pending.onSuccess(result);
                }
            }
        };
        // Any failure in the chain is thrown as OnErrorNotImplementedException rather than
        // delivered to a subscriber.
        Action1<Throwable> onError = Actions.errorNotImplemented();
        mapped.subscribe(onResult, onError);
    }

    @Override
    public final void onPageUrlChanged(String newUrl) {
        // Keeps url current for isExcludedFromPushList, writeToParcel and later createPuffinPage
        // calls.
        url = newUrl;
    }
}
