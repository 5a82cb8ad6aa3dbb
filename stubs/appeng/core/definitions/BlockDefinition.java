// Stand-in for AE2: one of AE2's blocks with its id.
package appeng.core.definitions;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockDefinition<T extends Block> {
    private final ResourceLocation id;
    private final T block;

    public BlockDefinition(ResourceLocation id, T block) {
        this.id = id;
        this.block = block;
    }

    public ResourceLocation id() {
        return id;
    }

    public T block() {
        return block;
    }
}
