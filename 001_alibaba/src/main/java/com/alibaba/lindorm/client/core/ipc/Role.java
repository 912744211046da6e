/*
 * Maps each server role to a fixed integer code and back again.
 */
package com.alibaba.lindorm.client.core.ipc;

/**
 * Server type enum
 * 
 */
public enum Role {
    GLOBALMASTER(1), MASTER(2), LDSERVER(3), SEEDSERVER(4);
    int id;

    Role(int c){
        id = c;
    }

    public int getCode() {
        return this.id;
    }

    /**
     * Scans the values in order; for example, 3 gives LDSERVER and 5 throws a RuntimeException.
     */
    public static Role codeToRole(int id) {
        for (Role r : Role.values()) {
            if (r.getCode() == id) {
                return r;
            }
        }
        throw new RuntimeException("Unknown type of server, id " + id);
    }
}
