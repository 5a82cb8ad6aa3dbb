// Stand-in for AE2: the registered block entity move strategies; the last added that handles a type wins.
package appeng.api.movable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityMoveStrategies {
    private static final List<IBlockEntityMoveStrategy> STRATEGIES = new ArrayList<>();
    private static final IBlockEntityMoveStrategy DEFAULT = new DefaultBlockEntityMoveStrategy() {
        @Override
        public boolean canHandle(BlockEntityType<?> type) {
            return true;
        }
    };

    public static void add(IBlockEntityMoveStrategy strategy) {
        STRATEGIES.add(strategy);
    }

    public static IBlockEntityMoveStrategy get(BlockEntity blockEntity) {
        for (int i = STRATEGIES.size() - 1; i >= 0; i--) {
            if (STRATEGIES.get(i).canHandle(blockEntity.getType())) {
                return STRATEGIES.get(i);
            }
        }
        return DEFAULT;
    }
}
