package com.alibaba.hbase.haclient.dualservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;

/**
 * Runs one operation on one side's table and reports its result or error to the shared
 * DualContext under its role; the result is also returned, and the error rethrown, for callers
 * that run it directly.
 */
public class DualCallable<T> implements Callable<T> {
    private final DualContext<T> dualContext;
    private final HTable table;
    private final Object operation;
    private final DualExecutor.ActionType actionType;
    private final DualExecutor.Role role;

    public DualCallable(DualContext<T> dualContext, HTable table, Get get,
                        DualExecutor.ActionType actionType, DualExecutor.Role role) {
        this(dualContext, table, (Object) get, actionType, role);
    }

    public DualCallable(DualContext<T> dualContext, HTable table, Put put,
                        DualExecutor.ActionType actionType, DualExecutor.Role role) {
        this(dualContext, table, (Object) put, actionType, role);
    }

    public DualCallable(DualContext<T> dualContext, HTable table, Delete delete,
                        DualExecutor.ActionType actionType, DualExecutor.Role role) {
        this(dualContext, table, (Object) delete, actionType, role);
    }

    public DualCallable(DualContext<T> dualContext, HTable table, List<?> operations,
                        DualExecutor.ActionType actionType, DualExecutor.Role role) {
        this(dualContext, table, (Object) operations, actionType, role);
    }

    private DualCallable(DualContext<T> dualContext, HTable table, Object operation,
                         DualExecutor.ActionType actionType, DualExecutor.Role role) {
        this.dualContext = dualContext;
        this.table = table;
        this.operation = operation;
        this.actionType = actionType;
        this.role = role;
    }

    @Override
    public T call() throws Exception {
        return report(dualContext, role, this::execute);
    }

    /**
     * Runs the work and reports its result or error to the context under the role; the result is
     * returned and the error rethrown.
     */
    static <R> R report(DualContext<R> dualContext, DualExecutor.Role role, Callable<R> work) throws Exception {
        R result;
        try {
            result = work.call();
        } catch (Throwable t) {
            if (role == DualExecutor.Role.ACTIVE) {
                dualContext.onActiveError(t);
            } else {
                dualContext.onStandbyError(t);
            }
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw new Exception(t);
        }
        if (role == DualExecutor.Role.ACTIVE) {
            dualContext.onActiveComplete(result);
        } else {
            dualContext.onStandbyComplete(result);
        }
        return result;
    }

    /**
     * Batch puts and deletes get a copy of the list: both sides run at once, and HTable removes
     * the done deletes from the list it is given.
     */
    @SuppressWarnings("unchecked")
    private T execute() throws Exception {
        switch (actionType) {
            case GET:
                return (T) table.get((Get) operation);
            case PUT:
                table.put((Put) operation);
                return null;
            case DELETE:
                table.delete((Delete) operation);
                return null;
            case BATCHGET:
                return (T) table.get((List<Get>) operation);
            case BATCHPUT:
                table.put(new ArrayList<Put>((List<Put>) operation));
                return null;
            case BATCHDELETE:
                table.delete(new ArrayList<Delete>((List<Delete>) operation));
                return null;
            default:
                throw new UnsupportedOperationException("Unknown action type " + actionType);
        }
    }
}
