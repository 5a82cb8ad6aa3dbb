/*
 * Lists the reasons a drive slot's rig can be rejected. Each reason carries a numeric id for
 * syncing as an int and a translation key for display. Ids follow declaration order from 0 to 12,
 * and byId maps ids back.
 */
package com.selrevia.ae2craftingmodules.qrd.rig;

public enum QuantumRigIssue {
    NONE(0, "screen.ae2craftingmodules.rig_issue.none"),
    EMPTY_SLOT(1, "screen.ae2craftingmodules.rig_issue.empty_slot"),
    NOT_STORED_SPATIAL_CELL(2, "screen.ae2craftingmodules.rig_issue.not_stored_spatial_cell"),
    DEPLOY_FAILED(3, "screen.ae2craftingmodules.rig_issue.deploy_failed"),
    SAVE_FAILED(4, "screen.ae2craftingmodules.rig_issue.save_failed"),
    NO_HASHING_FRAMES(5, "screen.ae2craftingmodules.rig_issue.no_hashing_frames"),
    NO_POWER_COUPLERS(6, "screen.ae2craftingmodules.rig_issue.no_power_couplers"),
    NO_CATALYST_INPUTS(7, "screen.ae2craftingmodules.rig_issue.no_catalyst_inputs"),
    NO_OUTPUTS(8, "screen.ae2craftingmodules.rig_issue.no_outputs"),
    INVALID_CATALYST(9, "screen.ae2craftingmodules.rig_issue.invalid_catalyst"),
    OUTPUT_BLOCKED(10, "screen.ae2craftingmodules.rig_issue.output_blocked"),
    DISK_CHANGED(11, "screen.ae2craftingmodules.rig_issue.disk_changed"),
    UNKNOWN(12, "screen.ae2craftingmodules.rig_issue.unknown");

    private final int id;
    private final String translationKey;

    QuantumRigIssue(int id, String translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }

    public int id() {
        return id;
    }

    public String translationKey() {
        return translationKey;
    }

    /**
     * Linear search. Any id not listed, such as -1 or 13, gives UNKNOWN.
     */
    public static QuantumRigIssue byId(int id) {
        for (QuantumRigIssue issue : values()) {
            if (issue.id == id) return issue;
        }
        return UNKNOWN;
    }
}
