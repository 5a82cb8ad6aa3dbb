/*
 * Builds the container menu for the decryptor block: a row of drive slots, a 3x3 output grid, the
 * player inventory and a block of synced integers. On the server, the block-entity constructor
 * wires the slots to the block entity's item handler and serves live values through DecryptorData.
 * On the client, the buffer constructor uses a throwaway handler and a SimpleContainerData that
 * vanilla syncing fills in. The accessors such as energy() and slotStatus() read that data by
 * index, so their layout must match DecryptorData.get. The refresh button rescans only on the
 * server, where a block entity exists.
 */
package com.selrevia.ae2craftingmodules.qrd.menu;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.qrd.blockentity.QuantumDecryptorBlockEntity;
import com.selrevia.ae2craftingmodules.qrd.inventory.RestrictedItemStackHandler;
import com.selrevia.ae2craftingmodules.qrd.rig.QuantumRigData;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

public class QuantumDecryptorMenu extends AbstractContainerMenu {
    public static final int BUTTON_REFRESH = 0;
    /**
     * Per-slot entries start after the five global values at indices 0 to 4.
     */
    private static final int DATA_BASE = 5;
    private static final int SLOT_DATA_STRIDE = 3;
    /**
     * The count must cover DATA_BASE plus SLOT_DATA_STRIDE entries per drive slot; 17 is 5 + 4 *
     * 3, room for four slots.
     */
    private static final int DATA_COUNT = 17;

    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final QuantumDecryptorBlockEntity blockEntity;

    /**
     * The buffer is not read. Items start empty and blockEntity is null, so drive slots never lock
     * on this side and refresh clicks are ignored locally.
     */
    public QuantumDecryptorMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        this(containerId, playerInventory, clientItems(), ContainerLevelAccess.NULL, new SimpleContainerData(DATA_COUNT), null);
    }

    public QuantumDecryptorMenu(int containerId, Inventory playerInventory, QuantumDecryptorBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity.items(), ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()), new DecryptorData(blockEntity), blockEntity);
    }

    private QuantumDecryptorMenu(int containerId, Inventory playerInventory, RestrictedItemStackHandler items, ContainerLevelAccess access, ContainerData data, QuantumDecryptorBlockEntity blockEntity) {
        super(Ae2craftingmodules.QUANTUM_DECRYPTOR_MENU.get(), containerId);
        this.access = access;
        this.data = data;
        this.blockEntity = blockEntity;
        // quickMoveStack uses menu indices as handler indices, so slots must be added in handler
        // order: drive slots from 0, then outputs, before the player inventory.
        for (int slot = 0; slot < QuantumDecryptorBlockEntity.DRIVE_SLOTS; slot++) {
            // Drive slots are spaced 22 pixels apart: x = 17, 39, 61, and so on.
            addSlot(new DriveSlot(items, slot, 17 + slot * 22, 25, blockEntity));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Handler index OUTPUT_START + col + row * 3. For example, row 1, col 2 is
                // OUTPUT_START + 5, drawn at (152, 43).
                addSlot(new OutputSlot(items, QuantumDecryptorBlockEntity.OUTPUT_START + col + row * 3,
                        116 + col * 18,
                        25 + row * 18));
            }
        }
        addPlayerInventory(playerInventory, 8, 102);
        // Registers every data entry for syncing. On the server each value is re-read from
        // DecryptorData when the menu broadcasts changes.
        addDataSlots(data);
    }

    /**
     * Accepts any item and ignores changes. This handler only mirrors server contents for display.
     */
    private static RestrictedItemStackHandler clientItems() {
        return new RestrictedItemStackHandler(QuantumDecryptorBlockEntity.SLOT_COUNT, (slot, stack) -> true, () -> {
        });
    }

    public int energy() { return data.get(0); }
    public int maxEnergy() { return data.get(1); }
    public int duplicationEnergy() { return data.get(2); }
    /**
     * Never below 1, so an unsynced zero reads as 1.
     */
    public int duplicationTarget() { return Math.max(1, data.get(3)); }
    public int totalResourceUnits() { return data.get(4); }
    /**
     * Slot n's three entries sit at 5 + 3n onward. For example, slot 2 has status at 11, issue id
     * at 12 and scaled hash at 13.
     */
    public int slotStatus(int slot) { return data.get(DATA_BASE + slot * SLOT_DATA_STRIDE); }
    public int slotIssueId(int slot) { return data.get(DATA_BASE + slot * SLOT_DATA_STRIDE + 1); }
    public int slotHashScaled(int slot) { return data.get(DATA_BASE + slot * SLOT_DATA_STRIDE + 2); }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // From a decryptor slot into the player inventory, searching from the end so the hotbar
        // fills first.
        if (index < QuantumDecryptorBlockEntity.SLOT_COUNT) {
            if (!moveItemStackTo(stack, QuantumDecryptorBlockEntity.SLOT_COUNT, slots.size(), true)) return ItemStack.EMPTY;
        } else if (QuantumRigData.isDecryptorCell(stack)) {
            if (!moveItemStackTo(stack, QuantumDecryptorBlockEntity.DRIVE_START, QuantumDecryptorBlockEntity.OUTPUT_START, false)) return ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }
        // moveItemStackTo shrinks the stack in place, so the source slot is cleared or marked
        // changed afterwards.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning the pre-move copy lets the shift-click loop try again. EMPTY stops it.
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Fails once the block at the position is no longer the decryptor or the player is too far
        // away.
        return stillValid(access, player, Ae2craftingmodules.QUANTUM_DECRYPTOR.get());
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // blockEntity is null on the client, so the click only acts server-side.
        if (buttonId == BUTTON_REFRESH && blockEntity != null) {
            blockEntity.rescanAll();
            return true;
        }
        return false;
    }

    private void addPlayerInventory(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 form the main grid. The hotbar (0 to 8) goes 58 pixels
                // below its top.
                addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }

    /**
     * Extraction only; nothing can be inserted by a player.
     */
    private static class OutputSlot extends SlotItemHandler {
        OutputSlot(RestrictedItemStackHandler itemHandler, int index, int xPosition, int yPosition) {
            super(itemHandler, index, xPosition, yPosition);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }
    }

    /**
     * Blocks both insertion and removal while the block entity reports the slot locked. A null
     * block entity (client side) counts as unlocked.
     */
    private static class DriveSlot extends SlotItemHandler {
        private final QuantumDecryptorBlockEntity blockEntity;
        private final int decryptorSlot;

        DriveSlot(RestrictedItemStackHandler itemHandler, int index, int xPosition, int yPosition, QuantumDecryptorBlockEntity blockEntity) {
            super(itemHandler, index, xPosition, yPosition);
            this.blockEntity = blockEntity;
            this.decryptorSlot = index;
        }

        @Override
        public boolean mayPickup(Player playerIn) {
            return blockEntity == null || !blockEntity.isDriveSlotLocked(decryptorSlot);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // When unlocked, still defers to the handler's own validity check.
            return !(blockEntity != null && blockEntity.isDriveSlotLocked(decryptorSlot)) && super.mayPlace(stack);
        }
    }

    /**
     * Read-only live view of the block entity's state for syncing. Writes are ignored.
     */
    private static class DecryptorData implements ContainerData {
        private final QuantumDecryptorBlockEntity blockEntity;

        DecryptorData(QuantumDecryptorBlockEntity blockEntity) {
            this.blockEntity = blockEntity;
        }

        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> blockEntity.availableEnergy();
                case 1 -> blockEntity.maxAvailableEnergy();
                case 2 -> blockEntity.duplicationEnergy();
                case 3 -> blockEntity.duplicationTarget();
                // The long total is capped at Integer.MAX_VALUE because data entries are ints.
                case 4 -> (int) Math.min(Integer.MAX_VALUE, blockEntity.totalResourceUnits());
                default -> {
                    // Out-of-range indices yield 0 instead of querying a nonexistent slot.
                    if (index < DATA_BASE || index >= DATA_COUNT) {
                        yield 0;
                    }
                    // Each drive slot has status, issue id and scaled hash in consecutive entries
                    int relative = index - DATA_BASE;
                    // Example: index 12 gives relative 7, slot 2 and remainder 1, so it returns
                    // that slot's issue id.
                    int slot = relative / SLOT_DATA_STRIDE;
                    yield switch (relative % SLOT_DATA_STRIDE) {
                        case 0 -> blockEntity.slotStatus(slot);
                        case 1 -> blockEntity.slotIssueId(slot);
                        default -> blockEntity.slotHashScaled(slot);
                    };
                }
            };
        }

        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    }
}
