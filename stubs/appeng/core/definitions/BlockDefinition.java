// Stand-in for AE2: one of AE2's blocks.
package appeng.core.definitions;

import net.minecraft.world.level.block.Block;

public class BlockDefinition<T extends Block> {
    private final T block;

    public BlockDefinition(T block) {
        this.block = block;
    }

    public T block() {
        return block;
    }
}
