/*
 * Lists the outcomes of a spatial clone, each with a fixed numeric id and a screen translation
 * key. The ids run from 0 to 13 in declaration order, and byId turns an id back into its constant.
 */
package com.selrevia.ae2craftingmodules.spatial;

public enum SpatialCloneIssue {
    NONE(0, "screen.ae2craftingmodules.clone_issue.none"),
    MISSING_SOURCE(1, "screen.ae2craftingmodules.clone_issue.missing_source"),
    SOURCE_EMPTY(2, "screen.ae2craftingmodules.clone_issue.source_empty"),
    MISSING_TARGET(3, "screen.ae2craftingmodules.clone_issue.missing_target"),
    TARGET_NOT_EMPTY(4, "screen.ae2craftingmodules.clone_issue.target_not_empty"),
    SOURCE_DEPLOY_FAILED(5, "screen.ae2craftingmodules.clone_issue.source_deploy_failed"),
    SOURCE_SAVE_FAILED(6, "screen.ae2craftingmodules.clone_issue.source_save_failed"),
    TARGET_CAPTURE_FAILED(7, "screen.ae2craftingmodules.clone_issue.target_capture_failed"),
    MISSING_MATERIALS(8, "screen.ae2craftingmodules.clone_issue.missing_materials"),
    UNCOPYABLE_BLOCK(9, "screen.ae2craftingmodules.clone_issue.uncopyable_block"),
    ENTITY_PRESENT(10, "screen.ae2craftingmodules.clone_issue.entity_present"),
    FLUID_PRESENT(11, "screen.ae2craftingmodules.clone_issue.fluid_present"),
    ENERGY_PRESENT(12, "screen.ae2craftingmodules.clone_issue.energy_present"),
    UNKNOWN(13, "screen.ae2craftingmodules.clone_issue.unknown");

    /**
     * Kept apart from ordinal(), so byId depends on these numbers rather than on declaration
     * order.
     */
    private final int id;
    private final String translationKey;

    SpatialCloneIssue(int id, String translationKey) {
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
     * Searches the constants in order; an id with no match, such as -1 or 99, yields UNKNOWN, so
     * the result is never null.
     */
    public static SpatialCloneIssue byId(int id) {
        for (SpatialCloneIssue issue : values()) {
            if (issue.id == id) {
                return issue;
            }
        }
        return UNKNOWN;
    }
}
