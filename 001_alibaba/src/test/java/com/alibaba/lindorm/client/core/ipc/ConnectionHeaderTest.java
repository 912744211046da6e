/*
 * Checks that ConnectionHeader writes its protocol name as length-prefixed text and reads it back,
 * comparing the exact bytes wherever the test gives them.
 */
package com.alibaba.lindorm.client.core.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ConnectionHeaderTest {

    /**
     * A null expected array skips the byte check and keeps only the round trip.
     */
    private static ConnectionHeader roundTrip(ConnectionHeader header, byte[] expected) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        header.writeTo(new DataOutputStream(bytes));
        if (expected != null) {
            assertArrayEquals(expected, bytes.toByteArray());
        }
        ConnectionHeader read = new ConnectionHeader();
        read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return read;
    }

    @Test
    public void protocolNameTravelsAsVIntPrefixedText() throws IOException {
        // Text: the UTF-8 length as a VInt, then the bytes
        assertEquals("a.B", roundTrip(new ConnectionHeader("a.B"), new byte[] { 3, 'a', '.', 'B' }).getProtocol());
        // A null name is written as a length of 0 alone and read back as null.
        assertNull(roundTrip(new ConnectionHeader(null), new byte[] { 0 }).getProtocol());
        // The 200-character name is checked by round trip only, with no expected bytes for its
        // longer length prefix.
        String longName = new String(new char[200]).replace('\0', 'x');
        assertEquals(longName, roundTrip(new ConnectionHeader(longName), null).getProtocol());
    }
}
