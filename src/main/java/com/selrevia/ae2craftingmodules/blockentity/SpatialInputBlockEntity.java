/*
 * Keeps nine configured input item slots and nine runtime item slots, which mark the entity
 * changed on edits and are saved under separate NBT keys. Configured inputs are exposed as their
 * non-empty stacks. On removal, dropContentsOnRemove spills and clears only the runtime slots. It
 * skips this after prepareForSpatialMove has set the moving flag, so runtime items stay in place
 * during a move with spatial storage.
 */
package com.selrevia.ae2craftingmodules.blockentity;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.inventory.ModuleItemStorage;
import com.selrevia.ae2craftingmodules.menu.SpatialInputMenu;

import java.util.List;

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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SpatialInputBlockEntity extends BlockEntity implements MenuProvider {
    public static final int CONFIG_SLOTS = 9;
    public static final int RUNTIME_SLOTS = 9;

    /**
     * Configuration slots, read through getConfiguredInputStacks; removal never drops them.
     */
    private final ModuleItemStorage configuredInputs = new ModuleItemStorage(CONFIG_SLOTS, this::setChanged);
    /**
     * Runtime slots, the only items dropped when the block is removed.
     */
    private final ModuleItemStorage runtimeInventory = new ModuleItemStorage(RUNTIME_SLOTS, this::setChanged);
    /**
     * Not written to NBT, and only ever set to true in this class.
     */
    private boolean movingWithSpatialStorage;

    public SpatialInputBlockEntity(BlockPos pos, BlockState blockState) {
        super(Ae2craftingmodules.SPATIAL_INPUT_BE.get(), pos, blockState);
    }

    public ModuleItemStorage getConfiguredInputs() {
        return configuredInputs;
    }

    public ModuleItemStorage getRuntimeInventory() {
        return runtimeInventory;
    }

    /**
     * Leaves out empty slots, so the list can hold fewer than nine stacks.
     */
    public List<ItemStack> getConfiguredInputStacks() {
        return configuredInputs.nonEmptyStacks();
    }

    public void prepareForSpatialMove() {
        movingWithSpatialStorage = true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("configured_inputs", configuredInputs.serializeNBT(registries));
        tag.put("runtime_inventory", runtimeInventory.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key leaves that storage as it was instead of clearing it.
        if (tag.contains("configured_inputs", Tag.TAG_COMPOUND)) {
            configuredInputs.deserializeNBT(registries, tag.getCompound("configured_inputs"));
        }
        if (tag.contains("runtime_inventory", Tag.TAG_COMPOUND)) {
            runtimeInventory.deserializeNBT(registries, tag.getCompound("runtime_inventory"));
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ae2craftingmodules.spatial_input");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SpatialInputMenu(containerId, inventory, this);
    }

    /**
     * Does nothing with no level, on the client, or after prepareForSpatialMove. Otherwise the
     * runtime items are spawned at the block position and the slots are then cleared, so the same
     * items cannot be dropped twice.
     */
    public void dropContentsOnRemove() {
        if (level == null || level.isClientSide() || movingWithSpatialStorage) {
            return;
        }
        Containers.dropContents(level, worldPosition, runtimeInventory.copyToNonNullList());
        runtimeInventory.clear();
    }
}
