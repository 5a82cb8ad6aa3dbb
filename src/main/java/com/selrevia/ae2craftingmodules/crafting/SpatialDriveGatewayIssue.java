/*
 * Lists the states a spatial drive gateway can report, each paired with a numeric id for compact
 * transfer and a translation key for its on-screen text, with byId mapping a received number back
 * to a constant.
 */
package com.selrevia.ae2craftingmodules.crafting;

public enum SpatialDriveGatewayIssue {
    NONE(0, "screen.ae2craftingmodules.gateway_issue.none"),
    MISSING_DRIVE(1, "screen.ae2craftingmodules.gateway_issue.missing_drive"),
    EMPTY_DRIVE(2, "screen.ae2craftingmodules.gateway_issue.empty_drive"),
    NO_PLAYER(3, "screen.ae2craftingmodules.gateway_issue.no_player"),
    DEPLOY_FAILED(4, "screen.ae2craftingmodules.gateway_issue.deploy_failed"),
    NO_SAFE_ENTRY(5, "screen.ae2craftingmodules.gateway_issue.no_safe_entry"),
    SAVE_FAILED(6, "screen.ae2craftingmodules.gateway_issue.save_failed"),
    DISK_CHANGED(7, "screen.ae2craftingmodules.gateway_issue.disk_changed"),
    SERVER_LOADED_ACTIVE(8, "screen.ae2craftingmodules.gateway_issue.server_loaded_active"),
    /**
     * The fallback uses 99 instead of the next number in sequence, so it stays apart from the ids
     * of the other constants.
     */
    UNKNOWN(99, "screen.ae2craftingmodules.gateway_issue.unknown");

    private final int id;
    private final String translationKey;

    SpatialDriveGatewayIssue(int id, String translationKey) {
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
     * This is a linear search over the constants, so an unlisted id such as 9 or -1 returns
     * UNKNOWN instead of throwing.
     */
    public static SpatialDriveGatewayIssue byId(int id) {
        for (SpatialDriveGatewayIssue issue : values()) {
            if (issue.id == id) {
                return issue;
            }
        }
        return UNKNOWN;
    }
}
