/*
 * Drives the menu of a spatial output block: one ghost slot that configures a resource, a 3x3 grid
 * of real runtime slots, then the player inventory. The client builds empty local storages and
 * reads the block position from the opening buffer, while the server wraps the block entity's
 * storages. Shift-clicking from the player inventory copies the stack into the ghost slot instead
 * of moving items.
 */
package com.selrevia.ae2craftingmodules.menu;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.blockentity.SpatialOutputBlockEntity;
import com.selrevia.ae2craftingmodules.inventory.ModuleItemStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

public class SpatialOutputMenu extends AbstractSpatialModuleMenu {
    /**
     * One ghost slot plus nine runtime slots, so menu indices 0 to 9 belong to the machine and the
     * player inventory starts at 10.
     */
    public static final int MACHINE_SLOTS = 10;

    private final BlockPos blockPos;

    /**
     * The buffer must start with the BlockPos written when the menu is opened, because it is read
     * here before anything else.
     */
    public SpatialOutputMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf data) {
        this(containerId, playerInventory, clientConfigured(), clientRuntime(),
                data.readBlockPos(), ContainerLevelAccess.NULL);
    }

    public SpatialOutputMenu(int containerId, Inventory playerInventory,
                             SpatialOutputBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity.getConfiguredOutputInventory(),
                blockEntity.getRuntimeInventory(), blockEntity.getBlockPos(),
                ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()));
    }

    private SpatialOutputMenu(int containerId, Inventory playerInventory,
                              ModuleItemStorage configured, ModuleItemStorage runtime,
                              BlockPos blockPos, ContainerLevelAccess access) {
        super(Ae2craftingmodules.SPATIAL_OUTPUT_MENU.get(), containerId, access);
        // Stored as an immutable copy so a mutable position passed in cannot change it later.
        this.blockPos = blockPos.immutable();

        addSlot(new GhostResourceSlot(configured, 0, 88, 30));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // The storage index is col + row * 3 and the menu index is one higher; for
                // example, row 1 column 2 is runtime slot 5, drawn at (106, 84).
                addSlot(new SlotItemHandler(runtime, col + row * 3, 70 + col * 18, 66 + row * 18));
            }
        }
        addPlayerInventory(playerInventory, 16, 132);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    /**
     * Only menu slot 0 holds the ghost, so other slot numbers are ignored, and broadcastChanges
     * sends the new ghost to the client.
     */
    public void setGhostStack(int slot, ItemStack stack) {
        if (slot != 0) {
            return;
        }
        if (slots.get(0) instanceof GhostResourceSlot ghostSlot) {
            ghostSlot.setGhost(stack);
            broadcastChanges();
        }
    }

    private static ModuleItemStorage clientConfigured() {
        return new ModuleItemStorage(SpatialOutputBlockEntity.CONFIG_SLOTS, () -> {
        });
    }

    private static ModuleItemStorage clientRuntime() {
        return new ModuleItemStorage(SpatialOutputBlockEntity.RUNTIME_SLOTS, () -> {
        });
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // The ghost slot holds no real items, so there is nothing to move out.
        if (slotIndex == 0) {
            return ItemStack.EMPTY;
        }
        if (slotIndex >= MACHINE_SLOTS) {
            // Player slots copy into the ghost slot, and returning EMPTY leaves the player's stack
            // in place.
            copyStackToGhostSlot(slotIndex, 0, SpatialOutputBlockEntity.CONFIG_SLOTS);
            return ItemStack.EMPTY;
        }
        // Runtime slots 1 to 9 move their items to the player inventory.
        return quickMoveToPlayer(player, slotIndex, MACHINE_SLOTS);
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, Ae2craftingmodules.SPATIAL_OUTPUT.get());
    }
}
