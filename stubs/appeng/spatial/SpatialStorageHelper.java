// Stand-in for AE2: swaps two equally sized regions, block states, block entities with their data, and entities.
package appeng.spatial;

import appeng.api.movable.BlockEntityMoveStrategies;
import appeng.api.movable.IBlockEntityMoveStrategy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class SpatialStorageHelper {
    private SpatialStorageHelper() {
    }

    private record Moving(BlockPos offset, BlockState state, @Nullable BlockEntity blockEntity,
            @Nullable IBlockEntityMoveStrategy strategy, @Nullable CompoundTag data) {
    }

    /** Each block entity is carried through the move strategy found for it; entities move along. */
    public static void swapRegions(Level levelA, BlockPos originA, Level levelB, BlockPos originB, BlockPos size) {
        List<Entity> entitiesA = entitiesIn(levelA, originA, size);
        List<Entity> entitiesB = entitiesIn(levelB, originB, size);
        List<Moving> fromA = capture(levelA, originA, size);
        List<Moving> fromB = capture(levelB, originB, size);
        clear(levelA, originA, fromA);
        clear(levelB, originB, fromB);
        place(levelB, originB, fromA);
        place(levelA, originA, fromB);
        moveEntities(entitiesA, levelA, originA, levelB, originB);
        moveEntities(entitiesB, levelB, originB, levelA, originA);
    }

    private static List<Entity> entitiesIn(Level level, BlockPos origin, BlockPos size) {
        AABB box = new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + size.getX(), origin.getY() + size.getY(), origin.getZ() + size.getZ());
        return level.getEntitiesOfClass(Entity.class, box, entity -> box.contains(entity.getX(), entity.getY(), entity.getZ()));
    }

    private static void moveEntities(List<Entity> entities, Level from, BlockPos fromOrigin, Level to, BlockPos toOrigin) {
        for (Entity entity : entities) {
            if (from != to) {
                from.removeEntity(entity);
                to.addFreshEntity(entity);
            }
            entity.setPos(entity.getX() - fromOrigin.getX() + toOrigin.getX(), entity.getY() - fromOrigin.getY() + toOrigin.getY(),
                    entity.getZ() - fromOrigin.getZ() + toOrigin.getZ());
        }
    }

    private static List<Moving> capture(Level level, BlockPos origin, BlockPos size) {
        List<Moving> moving = new ArrayList<>();
        for (int x = 0; x < size.getX(); x++) {
            for (int y = 0; y < size.getY(); y++) {
                for (int z = 0; z < size.getZ(); z++) {
                    BlockPos offset = new BlockPos(x, y, z);
                    BlockPos pos = origin.offset(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    // Every block but bare air is moved in this stub, while AE2 leaves blocks in
                    // its spatial blacklist block tag in place.
                    if (state.isAir() && blockEntity == null) {
                        continue;
                    }
                    IBlockEntityMoveStrategy strategy = null;
                    CompoundTag data = null;
                    if (blockEntity != null) {
                        strategy = BlockEntityMoveStrategies.get(blockEntity);
                        data = strategy.beginMove(blockEntity, level.registryAccess());
                    }
                    moving.add(new Moving(offset, state, blockEntity, strategy, data));
                }
            }
        }
        return moving;
    }

    /** After beginMove, blocks become air the plain way: the old block's onRemove still sees its block entity. */
    private static void clear(Level level, BlockPos origin, List<Moving> moving) {
        for (Moving entry : moving) {
            level.setBlock(origin.offset(entry.offset().getX(), entry.offset().getY(), entry.offset().getZ()),
                    Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static void place(Level level, BlockPos origin, List<Moving> moving) {
        for (Moving entry : moving) {
            level.setBlock(origin.offset(entry.offset().getX(), entry.offset().getY(), entry.offset().getZ()),
                    entry.state(), Block.UPDATE_ALL);
        }
        for (Moving entry : moving) {
            if (entry.data() != null) {
                BlockPos pos = origin.offset(entry.offset().getX(), entry.offset().getY(), entry.offset().getZ());
                entry.strategy().completeMove(entry.blockEntity(), entry.state(), entry.data(), level, pos);
            }
        }
    }
}
