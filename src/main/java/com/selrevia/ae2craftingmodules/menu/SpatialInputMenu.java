/*
 * Runs the container for a spatial input, with a 3×3 grid of ghost configuration slots, a 3×3 grid
 * of runtime item slots and then the player inventory. The server backs the grids with the block
 * entity's storages, while the client uses fresh local storages that the menu's slot sync fills.
 * Shift-clicking from the player inventory copies the stack into the ghost grid, while runtime
 * items move back to the player. setGhostStack lets a caller set one ghost slot and sync it at
 * once.
 */
package com.selrevia.ae2craftingmodules.menu;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.blockentity.SpatialInputBlockEntity;
import com.selrevia.ae2craftingmodules.inventory.ModuleItemStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

public class SpatialInputMenu extends AbstractSpatialModuleMenu {
    /**
     * Counts the two 3×3 grids; player inventory slots begin at this index.
     */
    public static final int MACHINE_SLOTS = 18;

    private final BlockPos blockPos;

    public SpatialInputMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf data) {
        this(containerId, playerInventory, clientConfigured(), clientRuntime(), data.readBlockPos(), ContainerLevelAccess.NULL);
    }

    public SpatialInputMenu(int containerId, Inventory playerInventory, SpatialInputBlockEntity blockEntity) {
        this(
                containerId,
                playerInventory,
                blockEntity.getConfiguredInputs(),
                blockEntity.getRuntimeInventory(),
                blockEntity.getBlockPos(),
                ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos())
        );
    }

    private SpatialInputMenu(int containerId,
                             Inventory playerInventory,
                             ModuleItemStorage configured,
                             ModuleItemStorage runtime,
                             BlockPos blockPos,
                             ContainerLevelAccess access) {
        super(Ae2craftingmodules.SPATIAL_INPUT_MENU.get(), containerId, access);
        this.blockPos = blockPos.immutable();
        // The ghost grid is added first and the runtime grid second, which fixes the index ranges
        // used by quickMoveStack and setGhostStack.
        this.addConfigSlots(configured, 20, 36);
        this.addRuntimeSlots(runtime, 120, 36);
        this.addPlayerInventory(playerInventory, 16, 112);
    }

    public BlockPos getBlockPos() {
        return this.blockPos;
    }

    public void setGhostStack(int slot, ItemStack stack) {
        // Only indices inside the ghost range are accepted, and the instanceof check skips any
        // slot that is not a ghost slot. broadcastChanges then sends the change to the client.
        if (slot < 0 || slot >= SpatialInputBlockEntity.CONFIG_SLOTS) {
            return;
        }
        if (this.slots.get(slot) instanceof GhostResourceSlot ghostSlot) {
            ghostSlot.setGhost(stack);
            this.broadcastChanges();
        }
    }

    private void addConfigSlots(ModuleItemStorage storage, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // The storage index runs row by row; for example row 1, column 2 gives index 5,
                // drawn at (left + 36, top + 18), which is (56, 54) for the config grid.
                this.addSlot(new GhostResourceSlot(storage, col + row * 3, left + col * 18, top + row * 18));
            }
        }
    }

    private void addRuntimeSlots(ModuleItemStorage storage, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Plain item slots, so runtime items can be taken and inserted normally.
                this.addSlot(new SlotItemHandler(storage, col + row * 3, left + col * 18, top + row * 18));
            }
        }
    }

    private static ModuleItemStorage clientConfigured() {
        // No-op change callbacks, since these client storages have no block entity to mark dirty.
        return new ModuleItemStorage(SpatialInputBlockEntity.CONFIG_SLOTS, () -> {
        });
    }

    private static ModuleItemStorage clientRuntime() {
        return new ModuleItemStorage(SpatialInputBlockEntity.RUNTIME_SLOTS, () -> {
        });
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Shift-clicking a ghost slot does nothing.
        if (slotIndex < SpatialInputBlockEntity.CONFIG_SLOTS) {
            return ItemStack.EMPTY;
        }
        if (slotIndex >= MACHINE_SLOTS) {
            // A player-inventory stack is copied into the ghost range 0 to CONFIG_SLOTS. EMPTY is
            // returned regardless, which ends the quick-move loop.
            this.copyStackToGhostSlot(slotIndex, 0, SpatialInputBlockEntity.CONFIG_SLOTS);
            return ItemStack.EMPTY;
        }
        // Runtime slots move their items into the player inventory, which starts at MACHINE_SLOTS.
        return this.quickMoveToPlayer(player, slotIndex, MACHINE_SLOTS);
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid only while the spatial input block remains at the access position and the player
        // is in range.
        return stillValid(this.access, player, Ae2craftingmodules.SPATIAL_INPUT.get());
    }
}
