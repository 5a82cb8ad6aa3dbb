// Stand-in for AE2: a quantum bridge block entity holding an entangled singularity.
package appeng.blockentity.qnb;

import appeng.api.ids.AEComponents;
import appeng.core.definitions.AEBlockEntities;
import appeng.core.definitions.AEItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class QuantumBridgeBlockEntity extends BlockEntity {
    private ItemStack singularity = ItemStack.EMPTY;

    public QuantumBridgeBlockEntity(BlockPos pos, BlockState state) {
        super(AEBlockEntities.QUANTUM_BRIDGE, pos, state);
    }

    public static boolean isValidEntangledSingularity(ItemStack stack) {
        return AEItems.QUANTUM_ENTANGLED_SINGULARITY.is(stack) && stack.has(AEComponents.ENTANGLED_SINGULARITY_ID);
    }

    /** The held singularity's frequency; 0 without a valid one. */
    public long getQEFrequency() {
        return isValidEntangledSingularity(singularity) ? singularity.getOrDefault(AEComponents.ENTANGLED_SINGULARITY_ID, 0L) : 0L;
    }

    /** Host: puts a singularity into the chamber. */
    public void setSingularity(ItemStack stack) {
        singularity = stack.copy();
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!singularity.isEmpty()) {
            tag.put("singularity", singularity.saveOptional(registries));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        singularity = ItemStack.parseOptional(registries, tag.getCompound("singularity"));
    }
}
