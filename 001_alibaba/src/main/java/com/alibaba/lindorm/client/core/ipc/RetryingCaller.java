/*
 * Runs a server callable against the connection with IDC failover, backoff and a time budget, in
 * three forms: a blocking retry loop, a callback-driven retry chain, and a single attempt. Each
 * form builds an IDC sequence, stamps attributes on the DML operation and creates an
 * OperationContext published in a thread-local, then calls connect followed by call on the
 * callable. On failure each form drops the cached location, unwraps the exception, evicts or marks
 * the failing server, and uses shouldRetry, the try count and the context's remaining time to
 * decide whether to give up. The per-host failure map and the trace list live on the instance, so
 * they accumulate over every call made through the same caller.
 */
package com.alibaba.lindorm.client.core.ipc;

import com.alibaba.lindorm.client.AsyncCallback;
import com.alibaba.lindorm.client.core.tableservice.DmlOperation;
import com.alibaba.lindorm.client.core.utils.Bytes;
import com.alibaba.lindorm.client.core.utils.ConnectionUtils;
import com.alibaba.lindorm.client.core.utils.ExceptionUtils;
import com.alibaba.lindorm.client.exception.AllIDCFailedException;
import com.alibaba.lindorm.client.exception.ConnectionResetException;
import com.alibaba.lindorm.client.exception.DeadServerException;
import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.LDRemoteException;
import com.alibaba.lindorm.client.exception.OperationTimeoutException;
import com.alibaba.lindorm.client.exception.QuotaExceededException;
import com.alibaba.lindorm.client.exception.RetriesExhaustedException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RetryingCaller<T> {

    /**
     * -1 means unset; only values above -1 are written onto the operation as the GLITCHTIME
     * attribute.
     */
    protected int                   glitchTimeout            = -1;
    protected final LConnection     connection;
    protected int                   callTimeout;
    /**
     * Base pause handed with the try count to ConnectionUtils.getPauseTime to get each backoff.
     */
    protected final int             pause;
    /**
     * Total attempts allowed, the first one included; the failure of the attempt that uses the
     * last slot ends in RetriesExhaustedException.
     */
    protected final int             numRetries;
    protected final int             maxVMPauseDelay;
    /**
     * Created lazily by addException and summarized into the exhausted and timeout messages; keyed
     * by server host and port, or by IDC name when no location is known.
     */
    Map<String, List<Throwable>>    exceptions;
    /**
     * One TracePoint per attempt, successful or failed, in the order made; getRemoteIP and
     * getTraceMessage read it.
     */
    List<TracePoint>                traces;
    // IDC explicitly specified for this request
    protected String                idcSpecifiedByRequest;
    /**
     * Overwritten by getIDCRequestSequence when the operation carries PRIORITYIDC, and then handed
     * to the connection to build the sequence.
     */
    protected String                priorityIDCSpecifiedByRequest;
    /**
     * Passed together with skipConsistencyCheck into every OperationContext this caller creates.
     */
    protected String                doAsUser                 = null;
    protected boolean               skipConsistencyCheck     = false;
    // indicate the call context is create time
    protected long                  createTs;
    // indicate the retry context should retry if current rpc return quota
    // exceed
    protected boolean               retryIfQuotaExceeded     = true;

    /**
     * Delegates with glitchTimeout -1, so no GLITCHTIME attribute is written.
     */
    public RetryingCaller(LConnection connection, int pause, int numRetries, int callTimeout,
            boolean retryIfQuotaExceeded) {
        this(connection, pause, numRetries, callTimeout, -1, retryIfQuotaExceeded);
    }

    public RetryingCaller(LConnection connection, int pause, int numRetries, int callTimeout,
            int glitchTimeout, boolean retryIfQuotaExceeded) {
        // Defaults to a maxVMPauseDelay of 0, no doAsUser and the consistency check kept.
        this(connection, pause, numRetries, callTimeout, glitchTimeout, retryIfQuotaExceeded, 0,
                null, false);
    }

    public RetryingCaller(LConnection connection, int pause, int numRetries, int callTimeout,
            int glitchTimeout, boolean retryIfQuotaExceeded, int maxVMPauseDelay, String doAsUser,
            boolean skipConsistencyCheck) {
        this.connection = connection;
        this.callTimeout = callTimeout;
        this.pause = pause;
        this.numRetries = numRetries;
        this.glitchTimeout = glitchTimeout;
        this.retryIfQuotaExceeded = retryIfQuotaExceeded;
        this.maxVMPauseDelay = maxVMPauseDelay;
        this.doAsUser = doAsUser;
        this.skipConsistencyCheck = skipConsistencyCheck;
        this.traces = new LinkedList<TracePoint>();
        // Marks when the caller was built, not when any call started.
        this.createTs = System.currentTimeMillis();
    }

    /**
     * A non-null value makes getIDCRequestSequence return a single-IDC sequence, which takes
     * precedence over any priority IDC.
     */
    public void setIdcToRequest(String idc) {
        this.idcSpecifiedByRequest = idc;
    }

    public void setPriorityIdcToRequest(String priorityIDCSpecifiedByRequest) {
        this.priorityIDCSpecifiedByRequest = priorityIDCSpecifiedByRequest;
    }

    public boolean isRetryIfQuotaExceeded() {
        return this.retryIfQuotaExceeded;
    }

    private void advanceIDC(IDCRequestSequence sequence) {
        sequence.nextIDC();
    }

    protected int getRetrySleepTime(final int tries) {
        // The backoff for the given try count comes from ConnectionUtils and is truncated to int.
        return (int) ConnectionUtils.getPauseTime(this.pause, tries);
    }

    /**
     * Call the server once only.
     */
    private <R extends T> R call(LServerCallable<R> callable, String currentIDC, boolean setLocation)
                                                                                       throws Exception {
        // connect binds the callable to the connection and the chosen IDC before call runs; the
        // callers read callable.getLocation() afterwards for traces and error handling.
        callable.connect(this.connection, currentIDC, setLocation);
        return callable.call();
    }

    /**
     * Decide whether to switch to different IDC
     */
    protected boolean switchIDCIfNeeded(IDCRequestSequence sequence, Throwable t) {
        // A quota error leaves the sequence where it is and reports false, so the callers treat it
        // as not switched and back off; any other error moves the sequence to its next IDC.
        if (isQuotaExceededException(t)) {
            return false;
        } else {
            advanceIDC(sequence);
            return true;
        }
    }

    /**
     * Gets the sleep time for the given number of tries, capped at half of
     * the remaining time.
     */
    protected int getSleepTime(int remainingTime, int tries) {
        int sleepTime = getRetrySleepTime(tries);
        // Example: a backoff of 400 with 300 ms remaining gives 150, so one sleep never uses more
        // than half of the time left.
        sleepTime = Math.min(sleepTime, remainingTime / 2);
        return sleepTime;
    }

    protected OperationTimeoutException getTimeoutException(OperationContext context,
                                                            Throwable throwable) {
        String exceptionMsg = "";
        // exceptions stays null until addException runs, so a timeout on the first failure carries
        // an empty summary.
        if (this.exceptions != null) {
            exceptionMsg = ExceptionUtils.getDesc(ExceptionUtils.classifyExs(this.exceptions),
                true);
        }
        return context.getOperationTimeoutException(System.currentTimeMillis(), exceptionMsg,
            throwable);
    }

    private void setAttributesBeforeCall(DmlOperation DmlOperation) {
        // Callables without a DML operation get no attributes.
        if (DmlOperation == null) {
            return;
        }
        // Every entry point runs this after getIDCRequestSequence, so the sequence for the current
        // call is already chosen; the SINGLEIDC value only travels with the operation.
        String idc = connection.getSingleRequestIDC();
        if (idc != null) {
            DmlOperation.setAttribute(Attributes.SINGLEIDC, idc);
        }
        if (this.glitchTimeout > -1) {
            // The timeout is written as the int's bytes from Bytes.toBytes.
            DmlOperation.setAttribute(Attributes.GLITCHTIME, Bytes.toBytes(this.glitchTimeout));
        }

    }

    protected boolean isQuotaExceededException(Throwable throwable) {
        // A quota error counts when thrown directly, when it is the direct cause, or when its name
        // appears in the cause's message, so one that reaches the client only as text still
        // matches.
        if (throwable instanceof QuotaExceededException
            || (throwable.getCause() != null && throwable.getCause() instanceof QuotaExceededException)
            || (throwable.getCause() != null && throwable.getCause().getMessage() != null && throwable
                .getCause().getMessage().contains("QuotaExceededException"))) {
            return true;
        }
        // Wrapper types are matched on the text of their own message.
        if ((throwable instanceof AllIDCFailedException || throwable instanceof LDRemoteException)
            && throwable.getMessage().contains("QuotaExceededException")) {
            return true;
        }
        return false;
    }

    /**
     * Check if the exception should be retried.
     *
     * @param t the origin exception or remote exception
     * @param isRemote identify if it is a remote ex or origin ex
     */
    protected boolean shouldRetry(Throwable t, boolean isRemote) {
        // A RuntimeException thrown locally is never retried; one unwrapped from a remote
        // exception goes on to the checks below.
        if (!isRemote && t instanceof RuntimeException) {
            return false;
        }
        // This runs before the DoNotRetryIOException test, so for a quota error the
        // retryIfQuotaExceeded flag alone decides.
        if (isQuotaExceededException(t)) {
            return retryIfQuotaExceeded;
        }
        if (t instanceof DoNotRetryIOException) {
            return false;
        }
        // Everything else is retried, including remote runtime errors and other IOExceptions.
        return true;
    }

    /**
     * Wraps the user's callback and drives the async retries. callOnce publishes the context,
     * whose callback withRetriesAsync set to this handler, and issues one attempt. onComplete
     * forwards the result. onError either reports a final error to the user callback or starts the
     * next callOnce. The try count belongs to this handler, while traces and exceptions belong to
     * the enclosing caller.
     */
    private class AsyncRetryHandler extends AsyncCallback<T> {
        private int                             tries        = 0;
        private boolean                         isRetrying   = false;
        private LServerCallable<T>              callable;
        private AsyncCallback<T>                userCallback;
        private IDCRequestSequence              idcRequestSequence;
        private OperationContext                context;
        private String                          currentIDC;
        /**
         * callOnce writes this value, and after a delayed retry it runs on a delay-pool thread;
         * volatile makes the value visible to whichever thread later reports the outcome.
         */
        private volatile long                   startTs;

        public AsyncRetryHandler(LServerCallable<T> callable, AsyncCallback<T> userCallback,
                                 IDCRequestSequence sequence, OperationContext context){
            this.callable = callable;
            this.userCallback = userCallback;
            this.idcRequestSequence = sequence;
            this.context = context;
        }

        public OperationContext getContext() {
            return context;
        }

        public void callOnce() {
            startTs = System.currentTimeMillis();
            // The thread-local holds the context only for the time of the attempt and is removed
            // in finally, so a pool thread does not keep it.
            OperationContext.curOperationContext.set(this.context);
            try {
                currentIDC = idcRequestSequence.peek();
                // The return value is discarded; this handler reports outcomes only through
                // onComplete and onError.
                RetryingCaller.this.call(callable, currentIDC, true);
            } catch (Throwable t) {
                // A failure thrown synchronously by the attempt takes the same retry path as one
                // reported later.
                onError(t);
            } finally {
                OperationContext.curOperationContext.remove();
            }
        }

        @Override
        public void onComplete(T dmlResult) {
            traces.add(new TracePoint(callable.getLocation(), startTs, System.currentTimeMillis(),
                null));
            // The connection processes the result's attributes before the user callback sees it.
            connection.handleAttributes(callable.getLocation(), dmlResult);
            userCallback.onComplete(dmlResult);
        }

        @Override
        public void onError(Throwable throwable) {
            traces.add(new TracePoint(callable.getLocation(), startTs, System.currentTimeMillis(),
                    throwable));
            // Every failure first drops the cached location for this IDC and operation, before the
            // exception is classified.
            connection.getLdServerLocator().deleteCachedLocation(currentIDC, callable.getDmlOperation(),
                    throwable);
            // Set on the first error and never cleared, so isRetrying() stays true for the rest of
            // the handler's life, even after a final failure.
            isRetrying = true;
            // translate the exception and judge if the exception is remote
            // exception
            throwable = translateException(throwable);
            boolean isRemote = false;
            if (throwable instanceof LDRemoteException) {
                isRemote = true;
                throwable = ((LDRemoteException) throwable).unwrapRemoteException();
            }
            // Reset or dead servers are removed from the locator, other local errors only mark the
            // location as failed, and remote errors leave the server as it is.
            if (throwable instanceof ConnectionResetException
                    || throwable instanceof DeadServerException) {
                connection.getLdServerLocator().removeLDServer(callable.getLocation());
            } else {
                if (!isRemote) {
                    connection.getLdServerLocator().markLocationError(callable.getLocation());
                }
            }
            if (!shouldRetry(throwable, isRemote)) {
                // Errors that are not IOExceptions are wrapped in DoNotRetryIOException, so the
                // user callback always receives an IOException.
                if (throwable instanceof IOException) {
                    userCallback.onError(throwable);
                } else {
                    userCallback.onError(new DoNotRetryIOException(throwable));
                }
                return;
            }
            // check the remaining retried times
            if (tries == numRetries - 1) {
                userCallback.onError(new RetriesExhaustedException(ExceptionUtils.getDesc(
                    ExceptionUtils.classifyExs(exceptions), true), throwable));
                return;
            }
            // The budget is checked before the failure is recorded or the IDC is switched.
            int remainingTime = (int) context.getRemainingTime(System.currentTimeMillis());
            if (remainingTime <= 0) {
                OperationTimeoutException ex = getTimeoutException(context, throwable);
                userCallback.onError(ex);
                return;
            }
            // start retry
            tries++;
            addException(currentIDC, callable.getLocation(), throwable);
            boolean isIdcSwitched = switchIDCIfNeeded(idcRequestSequence, throwable);
            long sleepTime = 0;
            // sleep when: 1 only one idc 2 idc not switched 3 out of possible idc count
            if (idcRequestSequence.size() == 1 || !isIdcSwitched || tries >= idcRequestSequence.size()) {
                sleepTime = getSleepTime(remainingTime, tries);
            }
            if (sleepTime > 0) {
                // A delayed retry runs later on the connection's pool thread; with no sleep,
                // callOnce runs again at once on the current thread, nested inside this onError.
                connection.getDelayRetryPool().schedule(new Runnable() {
                    @Override
                    public void run() {
                        callOnce();
                    }
                }, sleepTime, TimeUnit.MILLISECONDS);
            } else {
                callOnce();
            }
        }

        @Override
        public boolean shouldProcessResultInPool() {
            return this.userCallback.shouldProcessResultInPool();
        }

        @Override
        public boolean isRetrying() {
            return this.isRetrying || this.userCallback.isRetrying();
        }

        @Override
        // should turn off blockable flag
        public boolean isBlockable() {
            // Always false, whatever the user callback reports.
            return false;
        }
    }

    /**
     * Returns once the first attempt is issued, and every outcome reaches the callback. The
     * handler is set as the context's callback before the first callOnce.
     */
    public void withRetriesAsync(final LServerCallable<T> callable, final AsyncCallback<T> callback) {
        IDCRequestSequence idcRequestSequence = getIDCRequestSequence(callable);
        setAttributesBeforeCall(callable.getDmlOperation());
        OperationContext context = new OperationContext(callable.getOperationType(), callTimeout,
                maxVMPauseDelay, doAsUser, skipConsistencyCheck);
        AsyncRetryHandler asyncRetryHandler = new AsyncRetryHandler(callable, callback,
                idcRequestSequence, context);
        context.setCallBack(asyncRetryHandler);
        asyncRetryHandler.callOnce();
    }

    /**
     * Makes up to numRetries attempts and returns the first result. It throws on a non-retryable
     * error, on exhaustion, on timeout or on interrupt, and if numRetries is zero or less the loop
     * never runs and null is returned.
     */
    public <R extends T> R withRetries(LServerCallable<R> callable) throws IOException, RuntimeException {
        IDCRequestSequence idcRequestSequence = getIDCRequestSequence(callable);
        setAttributesBeforeCall(callable.getDmlOperation());
        OperationContext context = new OperationContext(callable.getOperationType(), callTimeout,
                maxVMPauseDelay, doAsUser, skipConsistencyCheck);
        // The context stays published for the whole loop, sleeps included, and is cleared in
        // finally.
        OperationContext.curOperationContext.set(context);
        LDServerLocator ldServerLocator = connection.getLdServerLocator();
        String currentIDC = null;
        int tries = 0;
        try {
            for (; tries < numRetries; tries++) {
                long startTs = System.currentTimeMillis();
                try {
                    // peek does not advance the sequence; the IDC changes only through
                    // switchIDCIfNeeded below.
                    currentIDC = idcRequestSequence.peek();
                    R dmlResult = call(callable, currentIDC, true);
                    connection.handleAttributes(callable.getLocation(), dmlResult);
                    traces.add(new TracePoint(callable.getLocation(), startTs, System
                        .currentTimeMillis(), null));
                    return dmlResult;
                } catch (Throwable t) {
                    traces.add(new TracePoint(callable.getLocation(), startTs, System
                        .currentTimeMillis(), t));
                    ldServerLocator.deleteCachedLocation(currentIDC, callable.getDmlOperation(), t);
                    Throwable throwable = t;
                    throwable = translateException(throwable);
                    boolean isRemote = false;
                    if (throwable instanceof LDRemoteException) {
                        isRemote = true;
                        throwable = ((LDRemoteException) throwable).unwrapRemoteException();
                    }
                    if (throwable instanceof ConnectionResetException
                        || throwable instanceof DeadServerException) {
                        connection.getLdServerLocator().removeLDServer(callable.getLocation());
                    } else {
                        if (!isRemote) {
                            connection.getLdServerLocator().markLocationError(callable.getLocation());
                        }
                    }
                    if (!shouldRetry(throwable, isRemote)) {
                        if (throwable instanceof IOException) {
                            throw (IOException) throwable;
                        }
                        throw new DoNotRetryIOException(throwable);
                    }
                    if (tries == numRetries - 1) {
                        throw new RetriesExhaustedException(ExceptionUtils.getDesc(
                            ExceptionUtils.classifyExs(exceptions), true), throwable);
                    }
                    int remainingTime = (int) context.getRemainingTime(System.currentTimeMillis());
                    if (remainingTime <= 0) {
                        throw getTimeoutException(context, throwable);
                    }
                    // peek still names the IDC just tried, because switching happens after the
                    // failure is recorded.
                    addException(idcRequestSequence.peek(), callable.getLocation(), throwable);
                    boolean idcSwitched = true;
                    // Example with two IDCs: tries 0 and 1 switch and retry at once, and tries 2
                    // switches but, since 2 >= 2, also sleeps; with one IDC or a quota error every
                    // retry sleeps.
                    if (idcRequestSequence.size() != 1 && switchIDCIfNeeded(idcRequestSequence, throwable)) {
                        if (tries >= idcRequestSequence.size()) { // all idcs already tried
                            idcSwitched = false;
                        }
                    } else { // only one idc or no switch needed
                        idcSwitched = false;
                    }

                    if (!idcSwitched) {
                        int sleepTime = getSleepTime(remainingTime, tries);
                        if (sleepTime > 0) {
                            // An interrupt during this sleep leaves the loop through the
                            // InterruptedException handler below.
                            Thread.sleep(sleepTime);
                        }
                    }
                }
            }
            // Only reached when numRetries is zero or less, because the last iteration always
            // returns or throws.
            return null;
        } catch (InterruptedException ie) {
            // The interrupt flag is restored before the failure is reported as an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Giving up after tries=" + tries, ie);
        } finally {
            OperationContext.curOperationContext.set(null);
        }
    }

    /**
     * Failures add up per key, duplicates included; for example, two errors from the same server
     * give one key with a list of two.
     */
    private void addException(String idc, LDServerAddress location, Throwable throwable) {
        if (this.exceptions == null) {
            this.exceptions = new HashMap<String, List<Throwable>>();
        }
        String siteOrHostStr = (location == null) ? idc : location.getHostAndPort();
        List<Throwable> list = this.exceptions.get(siteOrHostStr);
        if (list == null) {
            list = new ArrayList<Throwable>();
            this.exceptions.put(siteOrHostStr, list);
        }
        list.add(throwable);
    }

    /**
     * Makes one attempt with no retry, and takes the IDC from nextIDC's return value rather than
     * from peek. Every failure still updates the locator and is rethrown as an IOException.
     */
    public <R extends T> R withoutRetries(LServerCallable<R> callable) throws IOException, RuntimeException {
        setAttributesBeforeCall(callable.getDmlOperation());
        OperationContext context = new OperationContext(callable.getOperationType(), callTimeout,
                maxVMPauseDelay, doAsUser, skipConsistencyCheck);
        OperationContext.curOperationContext.set(context);
        String idc = null;
        IDCRequestSequence idcRequestSequence = getIDCRequestSequence(callable);
        long startTs = System.currentTimeMillis();
        try {
            idc = idcRequestSequence.nextIDC();
            R dmlResult = call(callable, idc, true);
            connection.handleAttributes(callable.getLocation(), dmlResult);
            traces.add(new TracePoint(callable.getLocation(), startTs, System.currentTimeMillis(),
                null));
            return dmlResult;
        } catch (Throwable t) {
            traces.add(new TracePoint(callable.getLocation(), startTs, System.currentTimeMillis(),
                t));
            connection.getLdServerLocator().deleteCachedLocation(idc, callable.getDmlOperation(), t);
            Throwable throwable = t;
            throwable = translateException(throwable);
            boolean isRemote = false;
            if (throwable instanceof LDRemoteException) {
                isRemote = true;
                // replace the throwable with RPC remote exception.
                throwable = ((LDRemoteException) throwable).unwrapRemoteException();
            }
            if (throwable instanceof ConnectionResetException
                    || throwable instanceof DeadServerException) {
                connection.getLdServerLocator().removeLDServer(callable.getLocation());
            } else {
                if (!isRemote) {
                    connection.getLdServerLocator().markLocationError(callable.getLocation());
                }
            }
            // IOExceptions pass through as they are; any other failure is wrapped in
            // DoNotRetryIOException.
            if (throwable instanceof IOException) {
                throw (IOException) throwable;
            }
            throw new DoNotRetryIOException(throwable);
        } finally {
            OperationContext.curOperationContext.set(null);
        }
    }

    /*
     * Remaining time of the operation timeout since startTime, at least 1
     * once it has run out.
     */
    protected int getRemainingTime(int callTimeout, long startTime) {
        // Example: callTimeout 1000 with 1200 ms elapsed gives -200, which is raised to 1.
        int remaining = callTimeout - (int) (System.currentTimeMillis() - startTime);
        if (remaining < 1) {
            remaining = 1;
        }
        return remaining;
    }

    private Throwable translateException(Throwable t) {
        // Each reflection wrapper is stripped once, and in this order, before the type checks
        // below run on the real exception.
        if (t instanceof InvocationTargetException) {
            t = t.getCause();
        }
        if (t instanceof UndeclaredThrowableException) {
            t = t.getCause();
        }
        // A reset caused by DoNotRetryIOException is replaced by that cause, so shouldRetry
        // refuses it instead of retrying it.
        if (t instanceof ConnectionResetException) {
            Throwable causedBy = t.getCause();
            if (causedBy != null && (causedBy instanceof DoNotRetryIOException)) {
                // need to unwrap the causing exception in order to
                // decide the retry policy.
                t = causedBy;
            }
        }
        return t;
    }

    private IDCRequestSequence getIDCRequestSequence(LServerCallable<?> callable) {
        // Precedence runs as follows: a SINGLEIDC attribute on the operation, then an IDC set with
        // setIdcToRequest, then the connection's sequence with any priority IDC. Both attributes
        // overwrite fields, so they persist into later calls on this caller.
        if (callable.getDmlOperation() != null
                && callable.getDmlOperation().hasAttribute(Attributes.SINGLEIDC)) {
            this.idcSpecifiedByRequest = callable.getDmlOperation().getAttribute(
                Attributes.SINGLEIDC, (String) null);
        }
        if (this.idcSpecifiedByRequest != null) { // only one idc
            return new SingleIDCRequestSequence(this.idcSpecifiedByRequest);
        }
        if (callable.getDmlOperation() != null
                && callable.getDmlOperation().hasAttribute(Attributes.PRIORITYIDC)) {
            this.priorityIDCSpecifiedByRequest = callable.getDmlOperation().getAttribute(
                Attributes.PRIORITYIDC, (String) null);
        }
        return this.connection.getIDCRequestSequence(callable.getDmlOperation(),
            this.priorityIDCSpecifiedByRequest);
    }

    public List<TracePoint> getTraces() {
        return traces;
    }

    public String getTraceMessage() {
        return this.traces.toString();
    }

    public long getCreateTs() {
        return this.createTs;
    }

    public String getRemoteIP() {
        // Returns the host of the slowest attempt. On ties the earlier trace is kept, and with no
        // traces the result is an empty string.
        long maxTakenTime = -1;
        String remoteHost = "";
        for (TracePoint trace : this.traces) {
            if (trace.getTookTime() > maxTakenTime) {
                maxTakenTime = trace.getTookTime();
                remoteHost = trace.getRemoteHost();
            }
        }
        return remoteHost;
    }
}
