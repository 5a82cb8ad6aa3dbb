// Stand-in for AE2: how a cable connects to a grid node host.
package appeng.api.util;

public enum AECableType {
    GLASS,
    SMART
}
