/*
 * Maps the response state int to SUCCESS 0, ERROR 1 or FATAL -1.
 */
package com.alibaba.lindorm.client.core.ipc;

/**
 * The state int of a response frame.
 */
public enum Status {
    SUCCESS(0),
    ERROR(1),
    FATAL(-1);

    private final int state;

    Status(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * A linear check over the three values: 1 is valid, 2 is not.
     */
    public static boolean isValidState(int state) {
        for (Status status : values()) {
            if (status.state == state) {
                return true;
            }
        }
        return false;
    }
}
