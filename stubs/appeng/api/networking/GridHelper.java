// Stand-in for AE2: makes managed grid nodes and defers work to a block entity's first tick.
package appeng.api.networking;

import appeng.me.ManagedGridNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class GridHelper {
    private static final Map<BlockEntity, List<Consumer<? super BlockEntity>>> FIRST_TICK = new WeakHashMap<>();

    public static <T> IManagedGridNode createManagedNode(T owner, IGridNodeListener<? super T> listener) {
        return new ManagedGridNode<>(owner, listener);
    }

    /** The callback runs once, on the block entity's next first tick. */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> void onFirstTick(T blockEntity, Consumer<? super T> callback) {
        FIRST_TICK.computeIfAbsent(blockEntity, be -> new ArrayList<>()).add((Consumer<? super BlockEntity>) callback);
    }

    /** Called by the server tick before a block entity's first tick: runs and forgets its callbacks. */
    public static void runFirstTick(BlockEntity blockEntity) {
        List<Consumer<? super BlockEntity>> callbacks = FIRST_TICK.remove(blockEntity);
        if (callbacks != null) {
            callbacks.forEach(callback -> callback.accept(blockEntity));
        }
    }
}
