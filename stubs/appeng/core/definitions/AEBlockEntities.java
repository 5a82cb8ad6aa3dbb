// Stand-in for AE2: the AE2 block entity types the stand-in needs, registered under "ae2".
package appeng.core.definitions;

import appeng.blockentity.qnb.QuantumBridgeBlockEntity;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class AEBlockEntities {
    public static final BlockEntityType<QuantumBridgeBlockEntity> QUANTUM_BRIDGE = BuiltInRegistries.BLOCK_ENTITY_TYPE.register(
            ResourceLocation.fromNamespaceAndPath("ae2", "quantum_ring"),
            new BlockEntityType<>(QuantumBridgeBlockEntity::new, Set.of(AEBlocks.QUANTUM_LINK.block()), null));
}
