package com.selrevia.ae2craftingmodules.block;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.blockentity.SpatialModuleProviderBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Spatial module provider. Ticks on the server, opens its disk menu when used and drops its disks
 * when broken.
 */
public class SpatialModuleProviderBlock extends Block implements EntityBlock {
    public SpatialModuleProviderBlock(Properties properties) {
        super(properties);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpatialModuleProviderBlockEntity(pos, state);
    }

    /**
     * Only the server ticks; the client gets no ticker.
     */
    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide() || type != Ae2craftingmodules.SPATIAL_MODULE_PROVIDER_BE.get()) {
            return null;
        }
        return (BlockEntityTicker<T>) (BlockEntityTicker<SpatialModuleProviderBlockEntity>) SpatialModuleProviderBlockEntity::serverTick;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof SpatialModuleProviderBlockEntity blockEntity) {
            serverPlayer.openMenu(blockEntity);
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
                && level.getBlockEntity(pos) instanceof SpatialModuleProviderBlockEntity blockEntity) {
            blockEntity.dropContentsOnRemove();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
