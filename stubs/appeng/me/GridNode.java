// Stand-in for AE2: a grid node; online from its first tick until it is destroyed.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * A node counts as online here until it is destroyed, whatever its power; in AE2 a node also needs
 * grid power and, if it requires one, a channel.
 */
public class GridNode implements IGridNode {
    private final ManagedGridNode<?> managed;
    private Grid grid;
    boolean destroyed;

    GridNode(ManagedGridNode<?> managed) {
        this.managed = managed;
    }

    Grid grid() {
        return grid;
    }

    void setGrid(Grid grid) {
        this.grid = grid;
    }

    boolean exposes(Direction side) {
        return managed.exposedSides().contains(side);
    }

    void stateChanged(IGridNodeListener.State state) {
        managed.notifyStateChanged(this, state);
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }

    @Override
    public boolean isOnline() {
        return !destroyed;
    }

    @Override
    @Nullable
    public <T> T getService(Class<T> serviceClass) {
        return managed.service(serviceClass);
    }
}
