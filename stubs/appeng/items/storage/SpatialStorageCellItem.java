// Stand-in for AE2: a spatial storage cell holding a region of up to maxRegion blocks a side.
package appeng.items.storage;

import appeng.api.ids.AEComponents;
import appeng.api.implementations.items.ISpatialStorageCell;
import appeng.spatial.SpatialStorageHelper;
import appeng.spatial.SpatialStoragePlotManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SpatialStorageCellItem extends Item implements ISpatialStorageCell {
    private final int maxRegion;

    public SpatialStorageCellItem(Item.Properties properties, int maxRegion) {
        super(properties);
        this.maxRegion = maxRegion;
    }

    @Override
    public boolean isSpatialStorage(ItemStack stack) {
        return true;
    }

    @Override
    public int getMaxStoredDim(ItemStack stack) {
        return maxRegion;
    }

    @Override
    public int getAllocatedPlotId(ItemStack stack) {
        SpatialPlotInfo info = stack.get(AEComponents.SPATIAL_PLOT_INFO);
        return info == null ? -1 : info.id();
    }

    /**
     * A cell with a plot swaps only a box of the plot's size. An empty cell takes a new plot of the
     * box's size if no side exceeds maxRegion, and records it on the stack.
     */
    @Override
    public boolean doSpatialTransition(ItemStack stack, ServerLevel level, BlockPos min, BlockPos max, int playerId) {
        BlockPos size = new BlockPos(max.getX() - min.getX() - 1, max.getY() - min.getY() - 1, max.getZ() - min.getZ() - 1);
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) {
            return false;
        }
        SpatialStoragePlotManager manager = SpatialStoragePlotManager.INSTANCE;
        SpatialPlotInfo plot = stack.get(AEComponents.SPATIAL_PLOT_INFO);
        if (plot == null) {
            if (size.getX() > maxRegion || size.getY() > maxRegion || size.getZ() > maxRegion) {
                return false;
            }
            plot = manager.allocatePlot(size);
        } else if (!plot.size().equals(size)) {
            return false;
        }
        SpatialStorageHelper.swapRegions(level, min.offset(1, 1, 1), manager.getLevel(), manager.getPlotOrigin(plot.id()), size);
        stack.set(AEComponents.SPATIAL_PLOT_INFO, plot);
        return true;
    }
}
