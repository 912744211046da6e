package com.alibaba.lindorm.client.schema;

/**
 * State of a build-index job. It travels by its id (see IndexBuildingProgress), so ids must not
 * change.
 */
public enum BuildIndexJobStatus {
    NOT_STARTED(0),
    RUNNING(1),
    SUCCEEDED(2),
    FAILED(3),
    CANCELLED(4),
    UNKNOWN(5);

    private final int id;

    BuildIndexJobStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * An id this client does not know maps to UNKNOWN.
     */
    public static BuildIndexJobStatus fromId(int id) {
        for (BuildIndexJobStatus status : values()) {
            if (status.id == id) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
