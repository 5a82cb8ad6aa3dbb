// Stand-in for AE2: moves a block entity by saving it with its id and loading it at the new place.
package appeng.api.movable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class DefaultBlockEntityMoveStrategy implements IBlockEntityMoveStrategy {
    @Override
    @Nullable
    public CompoundTag beginMove(BlockEntity blockEntity, HolderLookup.Provider registries) {
        return blockEntity.saveWithId(registries);
    }

    @Override
    public boolean completeMove(BlockEntity blockEntity, BlockState state, CompoundTag savedData, Level newLevel, BlockPos newPosition) {
        BlockEntity moved = BlockEntity.loadStatic(newPosition, state, savedData, newLevel.registryAccess());
        if (moved == null) {
            return false;
        }
        newLevel.setBlockEntity(moved);
        return true;
    }
}
