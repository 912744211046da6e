/*
 * Turns collected exceptions into short summary text and converts stack traces to and from
 * StackTraceElementMessage lists. classifyExs groups the exceptions of each location into counted
 * keys, and getDesc renders either such a count map or a plain list, capping how many entries it
 * prints. translateException strips reflection and remote wrappers so the caller sees the
 * underlying error.
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.exception.DoNotRetryIOException;
import com.alibaba.lindorm.client.exception.LDRemoteException;
import com.alibaba.lindorm.client.exception.NotServingRegionException;
import com.alibaba.lindorm.client.exception.RegionInRecoveryException;
import com.alibaba.lindorm.client.exception.StackTraceElementMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExceptionUtils {
    public static final int MAX_RECORD_ERROR_SERVER = 3;
    public static final int MAX_RECORD_ERROR = 5;

    /**
     * Appends each stringified exception with no separator. After the entry at index
     * MAX_RECORD_ERROR (the sixth) it appends the total and stops, so at most six are printed.
     */
    public static String getDesc(List<Throwable> ths) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Throwable t : ths) {
            sb.append(stringifyException(t));
            if (i == MAX_RECORD_ERROR) {
                sb.append("...total exceptions num=" + ths.size());
                break;
            }
            i++;
        }
        return sb.toString();
    }

    public static Map<String, Integer> classifyExs(Map<String, List<Throwable>> exceptions) {
        Map<String, Integer> cls = new HashMap<>();
        Set<String> uniqueExceptions = new HashSet<>();
        if (exceptions != null) {
            
            for (Map.Entry<String, List<Throwable>> entry : exceptions.entrySet()) {
                String location = entry.getKey();
                List<Throwable> ths = entry.getValue();
                String name;
                for (Throwable t : ths) {
                    // Each key starts as the location plus the simple class name; whether a detail
                    // is added decides which exceptions collapse into one counter.
                    name = " location: " + location + ", name: " + t.getClass().getSimpleName();
                    
                    // DoNotRetryIOException keys always carry the full detail, so two with
                    // different messages are counted separately. NotServingRegionException and
                    // RegionInRecoveryException always use the bare key.
                    if (t instanceof DoNotRetryIOException) {
                        name += ", detail: ";
                        name += stringifyException(t);
                    } else if (t instanceof NotServingRegionException || t instanceof RegionInRecoveryException) {
                        // not show detail
                        uniqueExceptions.add(name);
                    } else if (!uniqueExceptions.contains(name)) {
                        // Any other type gets its detail only the first time its location and name
                        // are seen. For example, three IOExceptions at one location give a
                        // detailed key with count 1 and a bare key with count 2.
                        uniqueExceptions.add(name);
                        name += ", detail: ";
                        name += stringifyException(t);
                    }
                    
                    // A key that is not yet in the map starts counting from zero.
                    Integer i = cls.get(name);
                    if (i == null) {
                        i = 0;
                    }
                    i = i + 1;
                    cls.put(name, i);
                }
            }
        }
        return cls;
    }

    public static String getDesc(Map<String, Integer> classification, boolean isClient) {
        return getDesc(classification, isClient, 0);
    }
    
    /**
     * Uses the same cap as the list form: at most six entries, each followed by ", ", in the map's
     * iteration order. A non-zero unrecorded count is appended before the closing brace.
     */
    public static String getDesc(Map<String, Integer> classification, boolean isClient, int unrecoderdException) {
        int i = 0;
        StringBuilder sb = new StringBuilder();
        sb.append(isClient ? "Client side Error:{ " : "Server side Error:{ ");
        for (Map.Entry<String, Integer> e : classification.entrySet()) {
            sb.append(e.getKey() + ": " + e.getValue() + pluralize(e.getValue()) + ", ");
            if (i == MAX_RECORD_ERROR) {
                sb.append("...total unique exceptions num=" + classification.keySet().size());
                break;
            }
            i++;
        }
        if(unrecoderdException != 0){
            sb.append("...unrecorded exceptions num="+unrecoderdException);
        }
        sb.append("} \n");
        return sb.toString();
    }

    /**
     * A count of 1 or less, including 0, gives "time".
     */
    public static String pluralize(int c) {
        return c > 1 ? "times" : "time";
    }

    /**
     * Make a string representation of the exception.
     * @param e The exception to stringify
     * @return A string with exception name and call stack.
     */
    public static String stringifyException(Throwable e) {
        return StringUtils.stringifyException(e);
    }

    public static List<StackTraceElementMessage> toStackTraceElementMessages(StackTraceElement[] trace) {
        // A null trace gives null here, whereas toStackTrace turns a null or empty list into an
        // empty array.
        if (trace == null) {
            return null;
        }
        List<StackTraceElementMessage> pbTrace = new ArrayList<StackTraceElementMessage>(trace.length);
        for (StackTraceElement elem : trace) {
            StackTraceElementMessage stmessage = new StackTraceElementMessage();
            stmessage.setDeclaringClass(elem.getClassName());
            stmessage.setFileName(elem.getFileName());
            stmessage.setLineNumber(elem.getLineNumber());
            stmessage.setMethodName(elem.getMethodName());
            pbTrace.add(stmessage);
        }
        return pbTrace;
    }

    /**
     * Rebuilds the elements in list order, passing each message field to the matching
     * StackTraceElement constructor argument.
     */
    public static StackTraceElement[] toStackTrace(List<StackTraceElementMessage> traceList) {
        if (traceList == null || traceList.size() == 0) {
            return new StackTraceElement[0]; // empty array
        }
        StackTraceElement[] trace = new StackTraceElement[traceList.size()];
        for (int i = 0; i < traceList.size(); i++) {
            StackTraceElementMessage elem = traceList.get(i);
            trace[i] =
                    new StackTraceElement(elem.getDeclaringClass(), elem.getMethodName(), elem.getFileName(),
                        elem.getLineNumber());
        }
        return trace;
    }

    /**
     * Unwrap the exception sent over RPC
     * @param t The original exception thrown on server
     * @return Throwable which is the actual exception expected by user
     */
    public static Throwable translateException(Throwable t) {
        // Unwraps in a fixed order, at most one level each: undeclared throwable, then invocation
        // target, then remote exception. A proxy exception that wraps an InvocationTargetException
        // is therefore peeled twice.
        if (t instanceof UndeclaredThrowableException) {
            t = t.getCause();
        }

        if (t instanceof InvocationTargetException) {
            t = t.getCause();
        }

        if (t instanceof LDRemoteException) {
            // The remote exception's own unwrapRemoteException decides the final type returned.
            t = ((LDRemoteException) t).unwrapRemoteException();
        }

        return t;
    }
}
