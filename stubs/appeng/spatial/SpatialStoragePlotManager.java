// Stand-in for AE2: the spatial storage level and the plots spatial cells store regions in.
package appeng.spatial;

import appeng.items.storage.SpatialPlotInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class SpatialStoragePlotManager {
    public static final SpatialStoragePlotManager INSTANCE = new SpatialStoragePlotManager();
    public static final ResourceKey<Level> WORLD_ID = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("ae2", "spatial_storage"));

    /** Plots sit on a 64-wide grid of 256-block squares; the largest cell stores 128 blocks a side. */
    private static final int PLOT_SPACING = 256;
    private static final int PLOTS_PER_ROW = 64;
    private static final int PLOT_Y = 64;

    private int nextPlotId;

    private SpatialStoragePlotManager() {
    }

    public ServerLevel getLevel() {
        return ServerLifecycleHooks.getCurrentServer().createLevel(WORLD_ID);
    }

    public SpatialPlotInfo allocatePlot(BlockPos size) {
        return new SpatialPlotInfo(nextPlotId++, size);
    }

    /** A plot's region starts here and extends by its size. */
    public BlockPos getPlotOrigin(int plotId) {
        nextPlotId = Math.max(nextPlotId, plotId + 1);
        return new BlockPos(Math.floorMod(plotId, PLOTS_PER_ROW) * PLOT_SPACING, PLOT_Y,
                Math.floorDiv(plotId, PLOTS_PER_ROW) * PLOT_SPACING);
    }
}
