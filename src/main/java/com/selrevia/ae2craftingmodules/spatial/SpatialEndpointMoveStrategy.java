/*
 * Lets AE2's spatial movement carry the mod's input, fluid input and output endpoint block
 * entities. Each endpoint gets its prepareForSpatialMove hook before the default strategy captures
 * its data, and register has to run before AE2 uses this strategy.
 */
package com.selrevia.ae2craftingmodules.spatial;

import appeng.api.movable.BlockEntityMoveStrategies;
import appeng.api.movable.DefaultBlockEntityMoveStrategy;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.blockentity.SpatialFluidInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialOutputBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class SpatialEndpointMoveStrategy extends DefaultBlockEntityMoveStrategy {
    public static void register() {
        BlockEntityMoveStrategies.add(new SpatialEndpointMoveStrategy());
    }

    @Override
    public boolean canHandle(BlockEntityType<?> type) {
        // Matches by exact block entity type, so only these three registered types reach
        // beginMove.
        return type == Ae2craftingmodules.SPATIAL_INPUT_BE.get()
                || type == Ae2craftingmodules.SPATIAL_FLUID_INPUT_BE.get()
                || type == Ae2craftingmodules.SPATIAL_OUTPUT_BE.get();
    }

    @Override
    public CompoundTag beginMove(BlockEntity blockEntity, HolderLookup.Provider registries) {
        if (blockEntity instanceof SpatialInputBlockEntity input) {
            input.prepareForSpatialMove();
        } else if (blockEntity instanceof SpatialFluidInputBlockEntity fluidInput) {
            fluidInput.prepareForSpatialMove();
        } else if (blockEntity instanceof SpatialOutputBlockEntity output) {
            output.prepareForSpatialMove();
        }
        // Preparation runs first, so the tag built by the default strategy reflects the prepared
        // state.
        return super.beginMove(blockEntity, registries);
    }
}
