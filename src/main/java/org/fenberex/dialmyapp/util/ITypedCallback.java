package org.fenberex.dialmyapp.util;

import java.util.concurrent.CountDownLatch;

/**
 * Result of an asynchronous job: onSucceed with the value, or onError with a code and reason.
 */
public abstract class ITypedCallback<T> {

    /**
     * Ignores the result.
     */
    @SuppressWarnings("rawtypes")
    public static final ITypedCallback NOOP = new ITypedCallback() {
        // Raw type, so it can be passed wherever a callback of any type is expected.
        @Override
        public void onSucceed(Object result) {
        }
    };

    public abstract void onSucceed(T result);

    public void onError(int code, String message) {
    }

    /**
     * Lets a thread block until the result arrives.
     */
    public static class Await<T> extends ITypedCallback<T> {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile T result;
        private volatile boolean succeeded;

        @Override
        public void onSucceed(T result) {
            this.result = result;
            // succeeded is set after result, so a reader that sees true also sees the value.
            succeeded = true;
            done.countDown();
        }

        @Override
        public void onError(int code, String message) {
            // Only releases the latch, so await then returns dflt.
            done.countDown();
        }

        /**
         * Blocks until onSucceed or onError; returns dflt on error or interruption.
         */
        public T await(T dflt) {
            try {
                // No timeout: waits forever if neither onSucceed nor onError is called.
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return dflt;
            }
            return succeeded ? result : dflt;
        }
    }
}
