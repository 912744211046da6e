/*
 * Checks how unwrapRemoteException maps a server class name. A known client exception is rebuilt
 * with the same message and the remote exception as its cause, and stays retriable or not as its
 * class is. Any other name, including java.io.IOException and LDRemoteException itself, returns
 * the same remote instance, whose message names the type.
 */
package com.alibaba.lindorm.client.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class LDRemoteExceptionTest {

    @Test
    public void clientExceptionsAreRebuiltOthersStayRemote() {
        LDRemoteException remote = new LDRemoteException(TableNotFoundException.class.getName(), "t1", "h:1");
        IOException unwrapped = remote.unwrapRemoteException();
        assertTrue(unwrapped instanceof TableNotFoundException);
        assertTrue(unwrapped instanceof DoNotRetryIOException);
        assertEquals("t1", unwrapped.getMessage());
        assertSame(remote, unwrapped.getCause());

        // a retriable kind stays retriable
        IOException nsre = new LDRemoteException(NotServingRegionException.class.getName(), "r").unwrapRemoteException();
        assertTrue(nsre instanceof NotServingRegionException && !(nsre instanceof DoNotRetryIOException));

        // server-only or non-client classes are kept as the remote exception, whose message names the type
        for (String type : new String[] { "com.example.server.QuotaExceededException", "java.io.IOException",
                LDRemoteException.class.getName() }) {
            LDRemoteException other = new LDRemoteException(type, "over");
            // assertSame, not instanceof: for these names no new exception is built.
            assertSame(other, other.unwrapRemoteException());
        }
        assertTrue(new LDRemoteException("x.QuotaExceededException", "over").getMessage()
            .contains("QuotaExceededException"));
    }
}
