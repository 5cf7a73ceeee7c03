/*
 * Builds object pools that make a new object with a factory whenever the underlying androidx pool
 * is empty, and reset each object as it is handed back. Every public builder ends in
 * ResettingPool, which wraps a SimplePool or SynchronizedPool together with a Factory and a
 * Resetter. For Poolable objects the wrapper also flips the in-pool flag of the object's state
 * holder on acquire and release, so the holder can tell whether the object is currently handed
 * out.
 */
package unnamed;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides factory methods for creating pools of various sizes that manage and reset their
 * resources.
 *
 * @see Pools
 */
public final class FactoryPools {

    /**
     * Ignores its argument, so the unchecked cast to any Resetter<T> cannot fail at run time.
     */
    private static final FactoryPools.Resetter<Object> EMPTY_RESETTER =
            new FactoryPools.Resetter<Object>() {
                @Override
                public final void reset(Object object) {
                    // Do nothing.
                }
            };

    public static <T extends FactoryPools.Poolable> Pools.Pool<T> createPool(
            Factory<T> factory) {
        // SimplePool does no locking, so this pool suits one thread only; it keeps at most 150
        // released objects, and once it is full release returns false and the object is just
        // dropped.
        return createPoolWithDefaultResetter(new Pools.SimplePool<T>(150), factory);
    }

    public static <T extends FactoryPools.Poolable> Pools.Pool<T> createPoolWithSize(
            int size, Factory<T> factory) {
        // SynchronizedPool locks around acquire and release, so several threads may share it; size
        // caps how many released objects it keeps.
        return createPoolWithDefaultResetter(new Pools.SynchronizedPool<T>(size), factory);
    }

    @SuppressWarnings("unchecked")
    private static <T extends FactoryPools.Poolable> Pools.Pool<T> createPoolWithDefaultResetter(
            Pools.Pool<T> pool, Factory<T> factory) {
        // Going through Resetter<?> is what lets the compiler accept turning Resetter<Object> into
        // Resetter<T>.
        return createPoolWithResetter(pool, factory, (FactoryPools.Resetter<T>) (FactoryPools.Resetter<?>) EMPTY_RESETTER);
    }

    private static <T> Pools.Pool<T> createPoolWithResetter(
            Pools.Pool<T> pool, Factory<T> factory, FactoryPools.Resetter<T> resetter) {
        return new FactoryPools.ResettingPool<>(pool, factory, resetter);
    }

    /**
     * Released lists are cleared, so every acquired list starts empty.
     */
    public static <T> Pools.Pool<List<T>> createListPool() {
        // A synchronized pool keeping up to 20 lists; the factory only runs when none is waiting.
        return createPoolWithResetter(new Pools.SynchronizedPool<List<T>>(20),
                new Factory<List<T>>() {
                    @Override
                    public final List<T> create() {
                        return new ArrayList<>();
                    }
                }, new FactoryPools.Resetter<List<T>>() {
                    @Override
                    public final void reset(List<T> object) {
                        // Clearing on release, not on acquire, also drops the references a list
                        // would otherwise hold while it sits in the pool.
                        object.clear();
                    }
                });
    }

    /**
     * Classes implementing this interface can reset their internal state when put in to a pool.
     *
     * @param <T> The type of class this resetter is used for.
     */
    public interface Resetter<T> {
        void reset(T object);
    }

    /**
     * Objects whose state holder records whether they currently sit in a ResettingPool.
     */
    public interface Poolable {

        Releasable getStateHolder();
    }

    /**
     * Creates new instances when a pool has none to hand out.
     *
     * @param <T> the resource type
     */
    public interface Factory<T> {
        T create();
    }

    /**
     * A pool that creates missing objects with a factory and resets objects when they are released.
     *
     * @param <T> The type of element in this pool.
     */
    static final class ResettingPool<T> implements Pools.Pool<T> {

        /**
         * The wrapped pool decides how many released objects are kept and whether access is
         * synchronized.
         */
        private final Pools.Pool<T> pool;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        ResettingPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @SuppressWarnings("unchecked")
        @Override
        public final T acquire() {
            // An empty pool yields null, and the factory then makes a new object; acquire returns
            // null only if the factory does.
            Object result = pool.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // Clearing the flag before handing out lets the holder's assertNotReleased pass while
            // the object is in use.
            if (result instanceof Poolable) {
                ((Poolable) result).getStateHolder().setInPool(false);
            }
            // The object came from the wrapped pool or the factory, both typed T, so the cast only
            // restores the static type.
            return (T) result;
        }

        @Override
        public final boolean release(T instance) {
            // Marked as pooled before reset and before the pool takes it, so later use through a
            // stale reference fails assertNotReleased. The flag stays set even if the pool rejects
            // the instance.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateHolder().setInPool(true);
            }
            // Resetting before the pool takes the object means a reused object is already reset
            // when it is acquired again.
            resetter.reset(instance);
            // false means the wrapped pool is full and the instance is not kept; SimplePool and
            // SynchronizedPool also throw IllegalStateException when an instance already in the
            // pool is released again.
            return pool.release(instance);
        }
    }
}
