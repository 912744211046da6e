package com.alibaba.lindorm.client.exception;

import com.alibaba.lindorm.client.schema.DataType;

/**
 * A value does not fit the data type it is given for, or cannot be decoded as that type.
 */
public class IllegalDataException extends DoNotRetryIOException {

    private static final long serialVersionUID = 1L;

    public IllegalDataException(String message) {
        super(message);
    }

    public IllegalDataException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A value of the actual type that cannot be converted to the expected type.
     */
    public IllegalDataException(DataType actualType, Object value, DataType expectedType) {
        super("Can not convert value " + value + " of type " + actualType + " to type " + expectedType);
    }
}
