// Stand-in for AE2: how a block entity is carried by a spatial move.
package appeng.api.movable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface IBlockEntityMoveStrategy {
    boolean canHandle(BlockEntityType<?> type);

    /** The block entity's data to carry, or null if it cannot be moved. */
    @Nullable
    CompoundTag beginMove(BlockEntity blockEntity, HolderLookup.Provider registries);

    boolean completeMove(BlockEntity blockEntity, BlockState state, CompoundTag savedData, Level newLevel, BlockPos newPosition);
}
