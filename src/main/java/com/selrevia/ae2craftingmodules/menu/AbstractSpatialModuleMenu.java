/*
 * Shared base for the module menus: it lays out the player inventory after a subclass's own slots,
 * turns clicks on GhostResourceSlot entries into record-or-clear actions instead of item moves,
 * and provides shift-click helpers. quickMoveToPlayer relies on subclasses adding their machine
 * slots first, at indices 0 to machineSlots - 1, with the player slots after them.
 * copyStackToGhostSlot writes a copy of a real slot's stack into a ghost range and leaves the
 * source stack as it was.
 */
package com.selrevia.ae2craftingmodules.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractSpatialModuleMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;

    protected AbstractSpatialModuleMenu(@Nullable MenuType<?> menuType, int containerId, ContainerLevelAccess access) {
        super(menuType, containerId);
        this.access = access;
    }

    /**
     * Adds 36 slots: the three main rows use inventory indices 9 to 35, and the hotbar uses 0 to
     * 8. The hotbar sits 58 pixels below top, which leaves a 4-pixel gap after the third row ends
     * at top + 54. For row 1, col 2 the index is 2 + 9 + 9 = 20.
     */
    protected void addPlayerInventory(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, left + col * 18, top + 58));
        }
    }

    @Override
    public void clicked(int slotIndex, int buttonNum, ClickType clickType, Player player) {
        // Ghost slots only record a copy of the carried stack; the carried stack is never consumed.
        GhostResourceSlot ghostSlot = findGhostSlot(slotIndex);
        if (ghostSlot != null) {
            if (clickType == ClickType.PICKUP) {
                ItemStack carried = getCarried();
                if (carried.isEmpty()) {
                    ghostSlot.setGhost(ItemStack.EMPTY);
                } else {
                    ItemStack ghost = carried.copy();
                    // Button 1 is the right mouse button, which records a single item instead of
                    // the whole carried count.
                    if (buttonNum == 1) {
                        ghost.setCount(1);
                    }
                    ghostSlot.setGhost(ghost);
                }
                // Sends the new ghost contents to the client, and the return skips vanilla pickup
                // handling.
                broadcastChanges();
                return;
            }
            // Shift-click and the drop key clear the ghost entry instead of moving or throwing
            // anything.
            if (clickType == ClickType.QUICK_MOVE || clickType == ClickType.THROW) {
                ghostSlot.setGhost(ItemStack.EMPTY);
                broadcastChanges();
                return;
            }
        }

        // Non-ghost slots, and other click types on ghost slots, get vanilla handling.
        super.clicked(slotIndex, buttonNum, clickType, player);
    }

    @Nullable
    private GhostResourceSlot findGhostSlot(int slotIndex) {
        if (slotIndex < 0) {
            return null;
        }
        if (slotIndex < this.slots.size()) {
            Slot slot = this.slots.get(slotIndex);
            if (slot instanceof GhostResourceSlot ghostSlot) {
                return ghostSlot;
            }
        }
        return null;
    }

    /**
     * Moves a slot's stack between the machine range and the player range. It returns a copy of
     * the stack as it was, or EMPTY when nothing moved, and EMPTY is what ends vanilla's repeated
     * shift-click loop. Machine items go to the player slots searched from the end, so the hotbar
     * is tried first; player items fill machine slots from index 0. slotIndex is not
     * bounds-checked here, so callers must check it.
     */
    protected ItemStack quickMoveToPlayer(Player player, int slotIndex, int machineSlots) {
        Slot slot = this.slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack original = slot.getItem().copy();
        ItemStack moving = slot.getItem();
        if (slotIndex < machineSlots) {
            if (!this.moveItemStackTo(moving, machineSlots, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(moving, 0, machineSlots, false)) {
            return ItemStack.EMPTY;
        }
        // A fully moved stack clears the slot through setByPlayer; a partial move only marks the
        // slot changed.
        if (moving.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    /**
     * Returns false when the source index is out of range, the source is empty, or no target slot
     * is found.
     */
    protected boolean copyStackToGhostSlot(int sourceSlotIndex, int firstGhostSlot, int ghostSlotCount) {
        if (sourceSlotIndex < 0 || sourceSlotIndex >= this.slots.size()) {
            return false;
        }
        Slot sourceSlot = this.slots.get(sourceSlotIndex);
        if (!sourceSlot.hasItem()) {
            return false;
        }

        ItemStack ghostStack = sourceSlot.getItem().copy();
        // A ghost slot that already holds the same item and components is overwritten first, so
        // copying the same item again updates that entry instead of filling a second one.
        GhostResourceSlot target = findMatchingGhostSlot(firstGhostSlot, ghostSlotCount, ghostStack);
        if (target == null) {
            target = findEmptyGhostSlot(firstGhostSlot, ghostSlotCount);
        }
        // If every slot is taken and none matches, a one-slot range is overwritten; a wider range
        // refuses.
        if (target == null && ghostSlotCount == 1) {
            target = findGhostSlot(firstGhostSlot);
        }
        if (target == null) {
            return false;
        }
        target.setGhost(ghostStack);
        broadcastChanges();
        return true;
    }

    @Nullable
    private GhostResourceSlot findMatchingGhostSlot(int firstGhostSlot, int ghostSlotCount, ItemStack stack) {
        // The range is clipped to the menu's slot count, and indices that are not ghost slots are
        // skipped.
        for (int slotIndex = firstGhostSlot; slotIndex < firstGhostSlot + ghostSlotCount && slotIndex < this.slots.size(); slotIndex++) {
            GhostResourceSlot ghostSlot = findGhostSlot(slotIndex);
            if (ghostSlot != null && ItemStack.isSameItemSameComponents(ghostSlot.getItem(), stack)) {
                return ghostSlot;
            }
        }
        return null;
    }

    @Nullable
    private GhostResourceSlot findEmptyGhostSlot(int firstGhostSlot, int ghostSlotCount) {
        for (int slotIndex = firstGhostSlot; slotIndex < firstGhostSlot + ghostSlotCount && slotIndex < this.slots.size(); slotIndex++) {
            GhostResourceSlot ghostSlot = findGhostSlot(slotIndex);
            if (ghostSlot != null && !ghostSlot.hasItem()) {
                return ghostSlot;
            }
        }
        return null;
    }
}
