// Stand-in for AE2: callbacks from a managed grid node to its owner.
package appeng.api.networking;

public interface IGridNodeListener<T> {
    void onSaveChanges(T nodeOwner, IGridNode node);

    default void onStateChanged(T nodeOwner, IGridNode node, State state) {
    }

    enum State {
        GRID_BOOT
    }
}
