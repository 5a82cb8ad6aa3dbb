// Stand-in for AE2: flags describing a grid node's needs.
package appeng.api.networking;

public enum GridFlags {
    REQUIRE_CHANNEL
}
