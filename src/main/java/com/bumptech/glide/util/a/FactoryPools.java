/*
 * Builds object pools that hand out reused instances and create new ones on demand when empty.
 * Both factory methods wrap an androidx SynchronizedPool in a ResettingPool. A ResettingPool pairs
 * the pool with a Factory for misses and a Resetter that runs on every release. Poolable objects
 * also have their StateVerifier marked released on release and marked live again on acquire.
 */
package com.bumptech.glide.util.a;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {

    /**
     * Shared no-op resetter used by create, where the Poolable objects need no clearing.
     */
    private static final Resetter<Object> EMPTY_RESETTER = new Resetter<Object>() {
        @Override
        public final void reset(Object object) {
            // Do nothing.
        }
    };

    private static <T> Pools.Pool<T> createPool(
            Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
        return new ResettingPool<>(pool, factory, resetter);
    }

    public static <T> Pools.Pool<List<T>> createListPool() {
        // Holds at most 20 lists; a list released into a full pool is cleared and then dropped,
        // because SynchronizedPool.release returns false.
        return createPool(
                new Pools.SynchronizedPool<List<T>>(20) ,
                new Factory<List<T>>() {
                    @Override
                    public List<T> create() {
                        return new ArrayList<>();
                    }
                },
                new Resetter<List<T>>() {
                    @Override
                    public void reset(List<T> object) {
                        object.clear();
                    }
                });
    }

    @SuppressWarnings("unchecked")
    public static <T extends Poolable> Pools.Pool<T> create(int size, Factory<T> factory) {
        // The double cast lets the single Resetter<Object> serve any T; reset ignores its
        // argument, so no cast is ever applied to the instance.
        return createPool(new Pools.SynchronizedPool<T>(size), factory, (Resetter<T>) (Resetter<?>) EMPTY_RESETTER);
    }

    public interface Factory<T> {
        T create();
    }

    public interface Resetter<T> {
        void reset(T object);
    }

    public interface Poolable {
        StateVerifier getStateVerifier();
    }

        static final class ResettingPool<T> implements Pools.Pool<T> {

        private final Resetter<T> resetter;
        private final Factory<T> factory;
        private final Pools.Pool<T> pool;

        ResettingPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public final T acquire() {
            T result = pool.acquire();
            // SynchronizedPool returns null when it is empty, so a miss falls back to the factory;
            // nothing ever prefills the pool.
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    new StringBuilder("Created new ").append(result.getClass());
                }
            }
            if (result instanceof Poolable) {
                ((Poolable) result).getStateVerifier().setRecycled(false /*isReleased*/);
            }
            return result;
        }

        @Override
        public final boolean release(T instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setRecycled(true /*isReleased*/);
            }
            // Reset runs before the pool release, so even an instance that a full pool rejects is
            // still cleared; release then returns false.
            resetter.reset(instance);
            return pool.release(instance);
        }
    }

}
