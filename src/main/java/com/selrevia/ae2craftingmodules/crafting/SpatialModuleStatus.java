/*
 * Lists the states a spatial module can report, each with a fixed numeric id; byId maps an id back
 * and treats any unknown id as EMPTY.
 */
package com.selrevia.ae2craftingmodules.crafting;

public enum SpatialModuleStatus {
    EMPTY(0),
    AVAILABLE(1),
    BUSY(2),
    INVALID(3),
    STUCK(4),
    SCANNING(5);

    private final int id;

    SpatialModuleStatus(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public static SpatialModuleStatus byId(int id) {
        for (SpatialModuleStatus status : values()) {
            if (status.id == id) return status;
        }
        return EMPTY;
    }
}
