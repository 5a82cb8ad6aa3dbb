/*
 * Wraps AE2's ISpatialStorageCell so callers can query and drive a cell through an ItemStack. Each
 * cell query goes through getCell, which returns null unless the stack is non-empty, its item
 * implements the interface and it reports itself as spatial storage; the query then falls back to
 * a fixed value.
 */
package com.selrevia.ae2craftingmodules.spatial;

import appeng.api.ids.AEComponents;
import appeng.api.implementations.items.ISpatialStorageCell;
import appeng.items.storage.SpatialPlotInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class SpatialCellAdapter {
    private SpatialCellAdapter() {
    }

    public static boolean isSpatialCell(ItemStack stack) {
        return getCell(stack) != null;
    }

    @Nullable
    public static ISpatialStorageCell getCell(ItemStack stack) {
        if (!stack.isEmpty() && stack.getItem() instanceof ISpatialStorageCell cell && cell.isSpatialStorage(stack)) {
            return cell;
        }
        return null;
    }

    @Nullable
    public static SpatialPlotInfo getPlotInfo(ItemStack stack) {
        return stack.get(AEComponents.SPATIAL_PLOT_INFO);
    }

    /**
     * Returns -1 for anything that is not a spatial cell.
     */
    public static int getPlotId(ItemStack stack) {
        ISpatialStorageCell cell = getCell(stack);
        return cell == null ? -1 : cell.getAllocatedPlotId(stack);
    }

    /**
     * Returns 0 for anything that is not a spatial cell.
     */
    public static int getMaxStoredDim(ItemStack stack) {
        ISpatialStorageCell cell = getCell(stack);
        return cell == null ? 0 : cell.getMaxStoredDim(stack);
    }

    /**
     * Requires the plot info component and a non-negative plot id.
     */
    public static boolean isStoredSpatialCell(ItemStack stack) {
        return isSpatialCell(stack) && getPlotInfo(stack) != null && getPlotId(stack) >= 0;
    }

    public static boolean isEmptySpatialCell(ItemStack stack) {
        return isSpatialCell(stack) && getPlotInfo(stack) == null;
    }

    /**
     * A cell with plot 7 yields its item registry key followed by "#7"; without an allocated plot
     * the result is an empty string.
     */
    public static String getDiskIdentity(ItemStack stack) {
        int plotId = getPlotId(stack);
        if (plotId < 0) {
            return "";
        }
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + "#" + plotId;
    }

    public static boolean transition(ItemStack stack, ServerLevel level, BlockPos frameMin, BlockPos frameMax, int playerId) {
        ISpatialStorageCell cell = getCell(stack);
        // Returns false without touching the cell when the stack is not a spatial cell.
        return cell != null && cell.doSpatialTransition(stack, level, frameMin, frameMax, playerId);
    }
}
