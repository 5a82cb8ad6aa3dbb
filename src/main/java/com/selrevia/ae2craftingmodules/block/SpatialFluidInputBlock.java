package com.selrevia.ae2craftingmodules.block;

import com.selrevia.ae2craftingmodules.blockentity.SpatialFluidInputBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Spatial fluid input endpoint. Using it opens the fluid menu; breaking it discards the runtime
 * fluids.
 */
public class SpatialFluidInputBlock extends Block implements EntityBlock {
    public SpatialFluidInputBlock(Properties properties) {
        super(properties);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpatialFluidInputBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof SpatialFluidInputBlockEntity blockEntity) {
            // The client menu reads the block position from the extra data.
            serverPlayer.openMenu(blockEntity, buffer -> buffer.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    /**
     * Runs the block entity's removal hook only when the block is really replaced, not on a state
     * change of the same block, and before the block entity is removed.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.getBlock() != newState.getBlock()
                && level.getBlockEntity(pos) instanceof SpatialFluidInputBlockEntity blockEntity) {
            blockEntity.clearRuntimeOnRemove();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
