package app.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides factory methods for creating object pools.
 */
public final class FactoryPools {

    /**
     * An object that can be pooled. Its {@link StateVerifier} is marked as recycled when the
     * object is released to a pool and as in use when it is acquired again.
     */
    public interface Poolable {
        /**
         * Returns the {@link StateVerifier} for this object.
         */
        StateVerifier getStateVerifier();
    }

    /**
     * Creates a {@link Pools.Pool} for the given {@link Poolable} object
     * using the given {@link Factory}.
     *
     * @param size the maximum size of the pool
     */
    public static <T extends Poolable> Pools.Pool<T> createPoolable(
            int size, Factory<T> factory) {
        // No resetter is used, so released objects keep their field values. Only their state
        // verifier is flagged.
        return factoryPool(new Pools.SynchronizedPool<>(size), factory);
    }

    /**
     * Creates a {@link Pools.Pool} of lists holding up to 20 lists.
     */
    public static <T> Pools.Pool<List<T>> createListPool() {
        // Defaults to keeping 20 lists.
        return createListPool(20);
    }

    /**
     * Creates a {@link Pools.Pool} of lists that are cleared when released.
     *
     * @param size the maximum size of the pool
     */
    public static <T> Pools.Pool<List<T>> createListPool(int size) {
        return factoryPool(new Pools.SynchronizedPool<>(size), new Factory<List<T>>() {
            @Override
            public List<T> create() {
                return new ArrayList<>();
            }
        }, new Resetter<List<T>>() {
            @Override
            public void reset(List<T> list) {
                // Clearing on release means an acquired list is always empty, whether it is new or
                // reused.
                list.clear();
            }
        });
    }

    /**
     * Creates a {@link Pools.Pool} for {@link Poolable} objects using the given
     * {@link Pools.Pool} and {@link Factory}, without any additional resetting.
     */
    private static <T extends Poolable> Pools.Pool<T> factoryPool(
            Pools.Pool<T> pool, Factory<T> factory) {
        return factoryPool(pool, factory, getNoOpResetter());
    }

    /**
     * Creates a {@link Pools.Pool} using the given {@link Pools.Pool},
     * {@link Factory} and {@link Resetter}.
     */
    private static <T> Pools.Pool<T> factoryPool(
            Pools.Pool<T> pool,
            Factory<T> factory, Resetter<T> resetter) {
        return new FactoryPool<>(pool, factory, resetter);
    }

    private static <T> Resetter<T> getNoOpResetter() {
        // The unchecked cast is harmless because the no-op resetter never touches its argument, so
        // one shared instance serves every type.
        return (Resetter<T>) NOOP_RESETTER;
    }

    private static final Resetter<Object> NOOP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object object) {
            // Do nothing.
        }
    };

    /**
     * Creates new instances of objects for a pool.
     *
     * @param <T> The type of object this factory can produce.
     */
    public interface Factory<T> {
        /**
         * Returns a new instance of type T.
         */
        T create();
    }

    /**
     * Resets objects before they are placed back in a pool.
     *
     * @param <T> The type of object this callback is used for.
     */
    public interface Resetter<T> {
        void reset(T object);
    }

    private static final class FactoryPool<T> implements Pools.Pool<T> {
        private final Pools.Pool<T> wrapped;
        private final Factory<T> factory;
        private final Resetter<T> resetter;

        FactoryPool(
                Pools.Pool<T> pool,
                Factory<T> factory, Resetter<T> resetter) {
            this.wrapped = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            // Falls back to the factory when the wrapped pool is empty. acquire therefore returns
            // null only if the factory does.
            T result = wrapped.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    StringBuilder logString = new StringBuilder();
                    logString.append("Created new ").append(result.getClass());
                }
            }
            // Marks the object as in use before handing it out. This pairs with setRecycled(true)
            // in release.
            if (result instanceof Poolable) {
                ((Poolable) result).getStateVerifier().setRecycled(false);
            }
            return result;
        }

        @Override
        public boolean release(T instance) {
            // The flag and reset are applied before the wrapped pool is asked. They happen even
            // when that pool rejects the instance and release returns false.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setRecycled(true);
            }
            resetter.reset(instance);
            return wrapped.release(instance);
        }
    }
}
