// Stand-in for AE2: the AE2 blocks the mod uses, registered under "ae2" at class init.
package appeng.core.definitions;

import appeng.block.qnb.QuantumLinkChamberBlock;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Registers two ae2 blocks directly in the block registry at class load, each wrapped in a
 * BlockDefinition.
 */
public final class AEBlocks {
    public static final BlockDefinition<Block> MATRIX_FRAME = block("matrix_frame",
            new Block(BlockBehaviour.Properties.of().strength(-1.0F, 6000000.0F)));
    public static final BlockDefinition<QuantumLinkChamberBlock> QUANTUM_LINK = block("quantum_link",
            new QuantumLinkChamberBlock(BlockBehaviour.Properties.of().strength(2.2F, 11.0F)));

    private static <T extends Block> BlockDefinition<T> block(String path, T block) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("ae2", path);
        return new BlockDefinition<>(BuiltInRegistries.BLOCK.register(id, block));
    }
}
