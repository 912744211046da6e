/*
 * Runs the sub-plans of a parallel query plan on a fixed thread pool and delivers their rows to
 * the caller through one blocking queue. The constructor gives each sub-plan its own copy of the
 * select context by writing the shared context out and reading it back. Each copy's start key is
 * set from that sub-plan's interval, or from its pre-query plan's interval for back queries. The
 * constructor then queues the sub-plan indices and starts the workers. Each SinglePlanRunner takes
 * indices from planQueue, pages through that sub-plan with scanNext, pushes rows onto outQueue and
 * stores the newest context in subContexts. A Terminator waits on the latch, then enqueues a
 * marker row, which hasNext treats as end of stream, rethrowing the first recorded worker error.
 */
package com.alibaba.lindorm.client.core.tableservice;

import com.alibaba.lindorm.client.core.plan.LParallelQueryPlan;
import com.alibaba.lindorm.client.core.plan.LSingleQueryPlan;
import com.alibaba.lindorm.client.dml.PagingContext;
import com.alibaba.lindorm.client.dml.QueryResults;
import com.alibaba.lindorm.client.dml.Row;
import com.alibaba.lindorm.client.exception.LindormException;
import com.alibaba.lindorm.client.exception.NotImplementedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LParallelQueryResults implements QueryResults {
    /**
     * Bounds the pool's task queue; only parallelDegree + 1 tasks are ever submitted, so the bound
     * is never reached here.
     */
    private static final int             MAX_QUEUED_JOB = 10000;
    LParallelQueryPlan                   plan;
    LParallelSelect                      select;
    private final LinkedBlockingQueue<Row> outQueue;
    private final Queue<Integer>         planQueue;
    /**
     * End-of-stream marker that Terminator enqueues; hasNext recognizes it through isFake and puts
     * it back so every later call also ends.
     */
    private final Row                    fakeRow        = new Row(true);
    /**
     * Row taken from outQueue by hasNext and held until next() hands it out; null means nothing is
     * buffered.
     */
    private Row                          curr           = null;
    /**
     * Latest context per sub-plan index, replaced by workers after every page and read by
     * isExhausted.
     */
    private Map<Integer, LQueryResults.SelectContext> subContexts;
    private ExecutorService              pool;
    private CountDownLatch               latch;
    /**
     * Rows handed out by next(); hasNext and the workers both compare it with select.limit to stop
     * early.
     */
    private int                          returnCount    = 0;
    private long                         operationStartTime;
    /**
     * First error seen by a worker or the Terminator; later errors leave it unchanged.
     */
    private Throwable                    exceptionInThread = null;

    public LParallelQueryResults(LParallelSelect select, LParallelQueryPlan plan,
                                 long operationStartTime)
                                                         throws IOException {
        this.plan = plan;
        this.select = select;
        this.operationStartTime = operationStartTime;
        // Limit and function-column flag go into the shared context before it is copied below, so
        // every sub-context carries them.
        if (select.hasLimit()) {
            select.getContext().setLimit(select.getLimit());
        }
        if (select.isShowResultWithFunctionColumn()) {
            select.getContext().setShowResultWithFunctionColumn(true);
        }
        subContexts = new ConcurrentHashMap<Integer, LQueryResults.SelectContext>();
        // One iteration per sub-plan; the serialize/deserialize round trip yields separate context
        // objects, so workers never share one.
        for (int i = 0; i < plan.getPlanNum(); i++) {
            LQueryResults.SelectContext copyContext = new LQueryResults.SelectContext();
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream ctxOutput = new DataOutputStream(byteStream);
            select.getContext().writeTo(ctxOutput);
            ctxOutput.flush();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteStream.toByteArray());
            DataInputStream subPlansInput = new DataInputStream(inputStream);
            copyContext.readFrom(subPlansInput);
            LSingleQueryPlan currPlan = (LSingleQueryPlan) plan.getSubPlans().get(i);
            // A back query starts from the lower bound of its pre-query plan rather than its own
            // interval.
            if (!currPlan.isQueryBackQuery()) {
                copyContext.setNextStartPrimaryKey(currPlan.getInterval().getLower());
            } else {
                copyContext.setNextStartPrimaryKey(currPlan.getPreQueryPlan().getInterval()
                    .getLower());
            }
            subContexts.put(i, copyContext);
        }
        // Workers remove indices with poll, so each sub-plan is scanned by exactly one worker.
        planQueue = new ConcurrentLinkedQueue<Integer>();
        for (int i = 0; i < plan.getPlanNum(); i++) {
            planQueue.add(i);
        }
        outQueue = new LinkedBlockingQueue<Row>();
        // Started last because workers immediately read planQueue, subContexts and outQueue, which
        // must already exist.
        runThreads();
    }

    private void runThreads() {
        // One thread per worker plus one for the Terminator, so its blocking latch.await never
        // holds a worker's thread; with degree 4 there are 5 threads and a latch of 4.
        pool = new ThreadPoolExecutor(plan.getParallelDegree() + 1, plan.getParallelDegree() + 1,
            60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(MAX_QUEUED_JOB));
        latch = new CountDownLatch(plan.getParallelDegree());
        for (int i = 0; i < plan.getParallelDegree(); i++) {
            pool.submit(new SinglePlanRunner());
        }
        pool.submit(new Terminator());
        // Accepts no further tasks; the submitted ones still run to completion.
        pool.shutdown();
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {

            @Override
            public boolean hasNext() {
                // Iterator methods cannot throw the checked LindormException, so it is wrapped in
                // a RuntimeException.
                try {
                    return LParallelQueryResults.this.hasNext();
                } catch (LindormException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public Row next() {
                try {
                    return LParallelQueryResults.this.next();
                } catch (LindormException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public boolean hasNext() throws LindormException {
        // With limit 10, once next() has run 10 times this returns false without touching the
        // queue; limit 0 or less means no limit.
        if (select.limit > 0 && returnCount >= select.limit) {
            return false;
        }
        if (curr != null) {
            return true;
        }
        try {
            // Blocks until a worker adds a row or the Terminator adds the marker.
            curr = outQueue.take();
        } catch (InterruptedException e) {
            throw new LindormException(e);
        }
        if (curr != null && curr.isFake()) {
            // let other hasNext also return false
            outQueue.add(fakeRow);
            curr = null;
            // Rows queued before the marker are returned first; the stored error is raised only
            // when the marker is reached.
            if (exceptionInThread != null) {
                throw new LindormException(exceptionInThread.getMessage(), exceptionInThread);
            }
            return false;
        }
        return true;
    }

    @Override
    public Row next() throws LindormException {
        // Depends on a prior hasNext() having filled curr; called alone it returns null and still
        // counts toward the limit.
        Row ret = curr;
        curr = null;
        returnCount++;
        return ret;
    }

    @Override
    public List<Row> next(int maxNumberOfRows) throws LindormException {
        throw new LindormException("not implemented");
    }

    @Override
    public byte[] getDigest() {
        return null;
    }


    @Override
    public String getSearchCursor() {
        return null;
    }

    @Override
    public byte[] getCursor() {
        return null;
    }

    @Override
    public LQueryResults.SelectContext.SearchResponsePayload getPayload() {
        return null;
    }

    @Override
    public boolean isPagingContextAvailable() {
        return false;
    }

    @Override
    public boolean isExhausted() {
        // Queued rows mean not exhausted; otherwise the result is exhausted only if no sub-context
        // reports more data through LQueryResults.hasMore.
        if (!outQueue.isEmpty()) {
            return false;
        }
        boolean exhausted = true;
        for (Map.Entry<Integer, LQueryResults.SelectContext> entry : subContexts.entrySet()) {
            if (LQueryResults.hasMore(entry.getValue())) {
                exhausted = false;
            }
        }
        return exhausted;
    }

    @Override
    public PagingContext getPagingContext() {
        return null;
    }

    /**
     * Waits until every worker has counted down, then ends the stream.
     */
    private class Terminator implements Runnable {
        @Override
        public void run() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                if (exceptionInThread == null) {
                    exceptionInThread = new LindormException("Unexpected error in parallel query.",
                        e);
                }
                return;
            } finally {
                // In finally so the marker is queued even when the wait is interrupted, which
                // wakes any caller blocked in hasNext.
                outQueue.add(fakeRow);
            }
        }
    }

    /**
     * Worker that keeps claiming sub-plan indices until the queue is empty, the limit is reached
     * or it is interrupted.
     */
    private class SinglePlanRunner implements Runnable  {
        @Override
        public void run() {
            try {
                Integer planNum;
                while ((planNum = planQueue.poll()) != null) {
                    // Checked before starting each new sub-plan, so a reached limit stops workers
                    // from starting further scans.
                    if (Thread.currentThread().isInterrupted()
                        || (select.limit > 0 && returnCount >= select.limit)) {
                        break;
                    }
                    LSingleQueryPlan currPlan = (LSingleQueryPlan) plan.getSubPlans().get(planNum);
                    LQueryResults.SelectContext currContext = subContexts.get(planNum);
                    if (currPlan == null || currContext == null) {
                        throw new LindormException(
                            "unexpected error: invalid single scan plan");
                    }

                    // Pages through one sub-plan; the limit is checked only between pages, so
                    // outQueue may hold more rows than the limit, and hasNext stops at it.
                    while (select.limit <= 0 || returnCount < select.limit) {
                        LQueryResults.PartialResult result = select.scanNext(currPlan, currContext);
                        if (result == null) {
                            throw new LindormException(
                                "unexpected error: null result in scan " + planNum);
                        }
                        // Each page returns the context for the next call; storing it lets
                        // isExhausted see this sub-plan's progress.
                        currContext = result.getContext();
                        subContexts.put(planNum, currContext);
                        // An empty page ends the sub-plan only when no next start key remains; an
                        // empty page that still has a key keeps paging.
                        if (result.isEmptyResult() && currContext.getNextStartPrimaryKey() == null) {
                            // nothing left in this sub plan
                            break;
                        }
                        LinkedList<Row> rows = result.getRows();
                        outQueue.addAll(rows);
                        if (!LQueryResults.hasMore(currContext)) {
                            break;
                        }
                        // Elapsed time runs from the start of the whole select, including plan
                        // compilation, and is checked after each page.
                        if (System.currentTimeMillis() - operationStartTime > select
                            .getOperationTimeout()) {
                            throw new LindormException(
                                    "Timeout while executing parallel select, timeout: " + select.operationTimeout);
                        }
                    }
                }
            } catch (Throwable e) {
                // Any failure, including timeout and invalid plan, ends this worker; only the
                // first error is kept.
                if (exceptionInThread == null) {
                    exceptionInThread = new LindormException(
                        "Unexpected error in parallel query.", e);
                }
                return;
            } finally {
                // Runs whether the worker ends normally or fails, so the latch always reaches
                // zero.
                latch.countDown();
                if (exceptionInThread != null) {
                    // After an error the remaining count is drained, so the Terminator ends the
                    // stream at once instead of waiting for the other workers.
                    while (latch.getCount() > 0) {
                        latch.countDown();
                    }
                }
            }
        }
    }

    @Override
    public String getExplainAnalyzeResult() {
        throw new NotImplementedException("Not support now, coming soon.");
    }
}
