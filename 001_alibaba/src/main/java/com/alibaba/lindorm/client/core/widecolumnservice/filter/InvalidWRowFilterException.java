/*
 * Unchecked exception with an optional message and no state beyond its serial version id.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

public class InvalidWRowFilterException extends RuntimeException {

    private static final long serialVersionUID = -7700823232724493237L;

    public InvalidWRowFilterException() {
        super();
    }

    public InvalidWRowFilterException(String s) {
        super(s);
    }

}
