// Stand-in for AE2: an item that stores a region of the world in a spatial storage plot.
package appeng.api.implementations.items;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public interface ISpatialStorageCell {
    boolean isSpatialStorage(ItemStack stack);

    int getMaxStoredDim(ItemStack stack);

    /** -1 when no plot is allocated. */
    int getAllocatedPlotId(ItemStack stack);

    /** Swaps the region strictly inside the frame min..max with the cell's plot. */
    boolean doSpatialTransition(ItemStack stack, ServerLevel level, BlockPos min, BlockPos max, int playerId);
}
