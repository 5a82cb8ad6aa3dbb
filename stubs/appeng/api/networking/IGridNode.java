// Stand-in for AE2: a node of a grid, owned by a machine.
package appeng.api.networking;

import org.jetbrains.annotations.Nullable;

public interface IGridNode {
    IGrid getGrid();

    boolean isOnline();

    @Nullable
    <T> T getService(Class<T> serviceClass);
}
