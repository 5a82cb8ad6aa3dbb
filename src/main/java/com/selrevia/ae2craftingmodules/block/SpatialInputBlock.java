package com.selrevia.ae2craftingmodules.block;

import com.selrevia.ae2craftingmodules.blockentity.SpatialInputBlockEntity;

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
 * Spatial item input endpoint. Using it opens the endpoint menu; breaking it drops the runtime
 * items.
 */
public class SpatialInputBlock extends Block implements EntityBlock {
    public SpatialInputBlock(Properties properties) {
        super(properties);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpatialInputBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof SpatialInputBlockEntity blockEntity) {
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
                && level.getBlockEntity(pos) instanceof SpatialInputBlockEntity blockEntity) {
            blockEntity.dropContentsOnRemove();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
