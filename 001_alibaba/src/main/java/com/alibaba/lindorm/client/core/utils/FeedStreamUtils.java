/*
 * The system families of a feed stream table (a pipe): value (the messages, kept for the message
 * TTL), sequence (message ids, kept forever) and idempotent (ids of messages already taken, kept
 * for the idempotent window, which defaults to the client constant DEFAULT_IDEMPOTENT_WINDOW
 * and may not exceed the message TTL). Their names start with '_' so that they stay apart from
 * user families. A table is a feed stream table when it carries a stream schema (the
 * SS_STREAM_SCHEMA attribute).
 */
package com.alibaba.lindorm.client.core.utils;

import com.alibaba.lindorm.client.LindormClientConstants;
import com.alibaba.lindorm.client.core.meta.TableAttributes;
import com.alibaba.lindorm.client.schema.ColumnFamilyDescriptor;
import com.alibaba.lindorm.client.schema.LindormFamilyAttributeConstants;
import com.alibaba.lindorm.client.schema.LindormTableDescriptor;
import com.alibaba.lindorm.client.exception.IllegalRequestException;

import java.util.concurrent.TimeUnit;

public class FeedStreamUtils {

    public static final String VALUE_FAMILY_NAME            = "_v";
    public static final byte[] VALUE_FAMILY_NAME_BYTES      = Bytes.toBytes(VALUE_FAMILY_NAME);
    public static final String SEQUENCE_FAMILY_NAME         = "_s";
    public static final byte[] SEQUENCE_FAMILY_NAME_BYTES   = Bytes.toBytes(SEQUENCE_FAMILY_NAME);
    public static final String IDEMPOTENT_FAMILY_NAME       = "_i";
    public static final byte[] IDEMPOTENT_FAMILY_NAME_BYTES = Bytes.toBytes(IDEMPOTENT_FAMILY_NAME);

    public static boolean isFeedStreamTable(TableAttributes attributes) {
        return attributes != null && attributes.getStreamSchema() != null;
    }

    /**
     * A system family keeps its name: the descriptor given for it must carry the same one.
     */
    public static void validateFamilyName(String familyName, String expectedName) throws IllegalRequestException {
        if (familyName == null || !familyName.equals(expectedName)) {
            throw new IllegalRequestException("Family name of a feed stream system family must be [" + expectedName
                                              + "], but has [" + familyName + "]");
        }
    }

    public static ColumnFamilyDescriptor updateValueFamilyDescriptor(ColumnFamilyDescriptor cfd) {
        cfd.setName(VALUE_FAMILY_NAME_BYTES);
        return cfd;
    }

    /**
     * Message ids are never dropped.
     */
    public static ColumnFamilyDescriptor updateSequenceFamilyDescriptor(ColumnFamilyDescriptor cfd) {
        cfd.setName(SEQUENCE_FAMILY_NAME_BYTES);
        cfd.setTimeToLive(LindormFamilyAttributeConstants.DEFAULT_TTL, TimeUnit.SECONDS);
        return cfd;
    }

    /**
     * A family still at the default (forever) TTL gets the default idempotent window.
     */
    public static ColumnFamilyDescriptor updateIdempotentFamilyDescriptor(ColumnFamilyDescriptor cfd) {
        cfd.setName(IDEMPOTENT_FAMILY_NAME_BYTES);
        if (cfd.getTimeToLive() == LindormFamilyAttributeConstants.DEFAULT_TTL) {
            cfd.setTimeToLive(LindormClientConstants.DEFAULT_IDEMPOTENT_WINDOW, TimeUnit.SECONDS);
        }
        return cfd;
    }

    /**
     * The system families a table declares keep their rules: the sequence family lives forever,
     * and the idempotent family lives no longer than the value family.
     */
    public static void validateSystemFamilyProperty(LindormTableDescriptor desc) throws IllegalArgumentException {
        ColumnFamilyDescriptor value = null;
        ColumnFamilyDescriptor idempotent = null;
        for (ColumnFamilyDescriptor cfd : desc.getFamilies()) {
            if (Bytes.equals(SEQUENCE_FAMILY_NAME_BYTES, cfd.getName())) {
                if (cfd.getTimeToLive() != LindormFamilyAttributeConstants.DEFAULT_TTL) {
                    throw new IllegalArgumentException("TTL of the sequence family [" + SEQUENCE_FAMILY_NAME
                                                       + "] must be FOREVER, but has " + cfd.getTimeToLive());
                }
            } else if (Bytes.equals(VALUE_FAMILY_NAME_BYTES, cfd.getName())) {
                value = cfd;
            } else if (Bytes.equals(IDEMPOTENT_FAMILY_NAME_BYTES, cfd.getName())) {
                idempotent = cfd;
            }
        }
        if (value != null && idempotent != null && idempotent.getTimeToLive() > value.getTimeToLive()) {
            throw new IllegalArgumentException("TTL of the idempotent family [" + IDEMPOTENT_FAMILY_NAME + "] ("
                                               + idempotent.getTimeToLive() + ") must not be greater than TTL of "
                                               + "the value family [" + VALUE_FAMILY_NAME + "] ("
                                               + value.getTimeToLive() + ")");
        }
    }
}
