/*
 * Lists the problems a spatial crafting module can report, each with a fixed numeric id and a
 * translation key for the text shown on screen. The id is the value meant to be stored or sent,
 * and byId turns it back into a constant. Because byId compares the id field rather than the
 * ordinal, reordering the constants does not change what a stored number means, as long as each id
 * is kept.
 */
package com.selrevia.ae2craftingmodules.crafting;

public enum SpatialModuleIssue {
    /**
     * NONE uses id 0, the value for a module with nothing to report.
     */
    NONE(0, "screen.ae2craftingmodules.issue.none"),
    NOT_SCANNED(1, "screen.ae2craftingmodules.issue.not_scanned"),
    NOT_SPATIAL_CELL(2, "screen.ae2craftingmodules.issue.not_spatial_cell"),
    EMPTY_DISK(3, "screen.ae2craftingmodules.issue.empty_disk"),
    SCAN_TRANSITION_FAILED(4, "screen.ae2craftingmodules.issue.scan_transition_failed"),
    NO_INPUT_BLOCKS(5, "screen.ae2craftingmodules.issue.no_input_blocks"),
    NO_OUTPUT_BLOCKS(6, "screen.ae2craftingmodules.issue.no_output_blocks"),
    NO_CONFIGURED_INPUTS(7, "screen.ae2craftingmodules.issue.no_configured_inputs"),
    NO_CONFIGURED_OUTPUTS(8, "screen.ae2craftingmodules.issue.no_configured_outputs"),
    DISK_CHANGED(9, "screen.ae2craftingmodules.issue.disk_changed"),
    ACTIVE_MANIFEST_MISSING(10, "screen.ae2craftingmodules.issue.active_manifest_missing"),
    MISSING_OUTPUT_ENDPOINT(11, "screen.ae2craftingmodules.issue.missing_output_endpoint"),
    OUTPUT_INSERT_BLOCKED(12, "screen.ae2craftingmodules.issue.output_insert_blocked"),
    TIMEOUT(13, "screen.ae2craftingmodules.issue.timeout"),
    ENDPOINT_LAYOUT_CHANGED(14, "screen.ae2craftingmodules.issue.endpoint_layout_changed"),
    INPUT_INSERT_FAILED(15, "screen.ae2craftingmodules.issue.input_insert_failed"),
    SERVER_LOADED_BUSY(16, "screen.ae2craftingmodules.issue.server_loaded_busy"),
    PROVIDER_REMOVED(17, "screen.ae2craftingmodules.issue.provider_removed"),
    SAVE_BACK_FAILED(18, "screen.ae2craftingmodules.issue.save_back_failed"),
    DEPLOYMENT_FAILED(19, "screen.ae2craftingmodules.issue.deployment_failed"),
    /**
     * UNKNOWN takes id 20, directly after the real issues, so any new issue needs an id that no
     * other constant uses.
     */
    UNKNOWN(20, "screen.ae2craftingmodules.issue.unknown");

    private final int id;
    private final String translationKey;

    SpatialModuleIssue(int id, String translationKey) {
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
     * Every constant is checked in turn; the first with a matching id wins, and any id not listed,
     * such as 21, gives UNKNOWN.
     */
    public static SpatialModuleIssue byId(int id) {
        for (SpatialModuleIssue issue : values()) {
            if (issue.id == id) {
                return issue;
            }
        }
        return UNKNOWN;
    }
}
