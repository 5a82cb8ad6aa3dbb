/*
 * Block entity holding two item stores: a one-slot configured output and a nine-slot runtime
 * inventory. Both are written to NBT and read back under separate keys, and the block entity opens
 * a SpatialOutputMenu for players. When the block is removed, dropContentsOnRemove spills only the
 * runtime inventory into the world. If prepareForSpatialMove was called first, nothing is dropped
 * or cleared.
 */
package com.selrevia.ae2craftingmodules.blockentity;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.inventory.ModuleItemStorage;
import com.selrevia.ae2craftingmodules.menu.SpatialOutputMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SpatialOutputBlockEntity extends BlockEntity implements MenuProvider {
    public static final int CONFIG_SLOTS = 1;
    public static final int RUNTIME_SLOTS = 9;

    /**
     * Both storages get setChanged as their change callback, so any edit to either one marks this
     * block entity dirty for saving.
     */
    private final ModuleItemStorage configuredOutput = new ModuleItemStorage(CONFIG_SLOTS, this::setChanged);
    private final ModuleItemStorage runtimeInventory = new ModuleItemStorage(RUNTIME_SLOTS, this::setChanged);
    /**
     * Set only by prepareForSpatialMove and never reset in this class; once true,
     * dropContentsOnRemove does nothing.
     */
    private boolean movingWithSpatialStorage;

    public SpatialOutputBlockEntity(BlockPos pos, BlockState state) {
        super(Ae2craftingmodules.SPATIAL_OUTPUT_BE.get(), pos, state);
    }

    public ModuleItemStorage getConfiguredOutputInventory() {
        return configuredOutput;
    }

    public ModuleItemStorage getRuntimeInventory() {
        return runtimeInventory;
    }

    public ItemStack getConfiguredOutput() {
        // Returns a copy of slot 0, so changing the result does not change the stored
        // configuration.
        return configuredOutput.getStack(0).copy();
    }

    public void prepareForSpatialMove() {
        this.movingWithSpatialStorage = true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("configured_output", configuredOutput.serializeNBT(registries));
        tag.put("runtime_inventory", runtimeInventory.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Each key is read only when it is present as a compound, so a tag that lacks one leaves
        // that storage as it was.
        if (tag.contains("configured_output", Tag.TAG_COMPOUND)) {
            configuredOutput.deserializeNBT(registries, tag.getCompound("configured_output"));
        }
        if (tag.contains("runtime_inventory", Tag.TAG_COMPOUND)) {
            runtimeInventory.deserializeNBT(registries, tag.getCompound("runtime_inventory"));
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ae2craftingmodules.spatial_output");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SpatialOutputMenu(containerId, inventory, this);
    }

    public void dropContentsOnRemove() {
        // Drops nothing with no level, on the client, or after prepareForSpatialMove; the
        // configured output slot is never dropped here.
        if (level == null || level.isClientSide() || movingWithSpatialStorage) {
            return;
        }
        Containers.dropContents(level, worldPosition, runtimeInventory.copyToNonNullList());
        // Empties the runtime slots once their stacks have been dropped into the world.
        runtimeInventory.clear();
    }
}
