// Stand-in for AE2: a formed quantum network bridge, found through Locatables by its frequency.
package appeng.me.cluster.implementations;

import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.blockentity.qnb.QuantumBridgeBlockEntity;

import org.jetbrains.annotations.Nullable;

public class QuantumCluster implements IActionHost {
    private final QuantumBridgeBlockEntity center;

    public QuantumCluster(QuantumBridgeBlockEntity center) {
        this.center = center;
    }

    public QuantumBridgeBlockEntity getCenter() {
        return center;
    }

    /** The stand-in bridge has no grid node of its own. */
    @Override
    @Nullable
    public IGridNode getActionableNode() {
        return null;
    }
}
