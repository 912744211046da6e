/*
 * Unchecked exception with an optional message and no state beyond its serial version id.
 */
package com.alibaba.lindorm.client.core.widecolumnservice.filter;

public class IncompatibleWFilterException extends RuntimeException {

    private static final long serialVersionUID = 5206869030257182504L;

    public IncompatibleWFilterException() {
        super();
    }

    public IncompatibleWFilterException(String s) {
        super(s);
    }

}
