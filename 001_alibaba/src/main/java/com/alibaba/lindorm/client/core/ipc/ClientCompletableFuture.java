/*
 * Future completed from outside through complete or completeExceptionally, with FutureSynchonizer
 * handling the waiting and storing one ResultOrException. get blocks on the syncer, then returns
 * the stored result or wraps the stored error in ExecutionException. Cancellation is unsupported:
 * cancel throws and isCancelled is always false.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.core.utils.FutureSynchonizer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ClientCompletableFuture<V> implements Future<V> {

    private FutureSynchonizer syncer = new FutureSynchonizer();

    /**
     * A non-null error takes precedence in check, so completeExceptionally with a null Throwable
     * behaves like completing with a null result.
     */
    private static class ResultOrException {
        Object r;
        Throwable e;

        ResultOrException(Object r, Throwable e) {
            this.r = r;
            this.e = e;
        }

        <V> V check() throws ExecutionException {
            if (e != null) {
                throw new ExecutionException(e);
            }
            return (V) r;
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return syncer.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        syncer.await();
        return ((ResultOrException) syncer.getValue()).check();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        syncer.await(timeout, unit);
        return ((ResultOrException) syncer.getValue()).check();
    }

    public void complete(V result) {
        syncer.done(new ResultOrException(result, null));
    }

    public void completeExceptionally(Throwable exc) {
        syncer.done(new ResultOrException(null, exc));
    }
}
