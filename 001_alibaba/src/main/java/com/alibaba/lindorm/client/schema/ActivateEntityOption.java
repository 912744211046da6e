package com.alibaba.lindorm.client.schema;

/**
 * How an entity is activated; it travels by name (see LAlterEntityStateRequest).
 */
public enum ActivateEntityOption {
    /**
     * Activate once the entity's building has finished.
     */
    DEFAULT,
    /**
     * Activate even if the entity is still building.
     */
    FORCE
}
