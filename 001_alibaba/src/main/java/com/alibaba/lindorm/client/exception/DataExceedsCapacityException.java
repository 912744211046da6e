package com.alibaba.lindorm.client.exception;

import com.alibaba.lindorm.client.schema.DataType;

/**
 * A value is longer than the maximum length declared for its column.
 */
public class DataExceedsCapacityException extends IllegalDataException {

    private static final long serialVersionUID = 1L;

    public DataExceedsCapacityException(String message) {
        super(message);
    }

    public DataExceedsCapacityException(DataType type, Integer maxLength, int actualLength) {
        super("The value of type " + type + " is " + actualLength + " bytes long, more than the max length "
              + maxLength);
    }
}
