/*
 * Menu for a held advanced teleporter whose entries live in AdvancedTeleporterData on the held
 * stack and are shown four at a time. The row slots read through AdvancedTeleporterItemHandler,
 * which gets the current scrollOffset from a supplier. Changing the offset therefore changes which
 * entries the same four slots show, without rebuilding them. Scroll buttons and setLabel adjust
 * the offset and the data, and shift-clicks either insert one singularity per call into a free
 * entry or pull an anchor from a row back to the player.
 */
package com.selrevia.ae2craftingmodules.menu;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.inventory.AdvancedTeleporterItemHandler;
import com.selrevia.ae2craftingmodules.item.AdvancedQuantumEntanglementTeleporterItem;
import com.selrevia.ae2craftingmodules.item.AdvancedTeleporterData;
import com.selrevia.ae2craftingmodules.item.QuantumEntanglementTeleporterItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemHandlerCopySlot;

public class AdvancedQuantumEntanglementTeleporterMenu extends AbstractSpatialModuleMenu {
    public static final int VISIBLE_ROWS = 4;
    public static final int BUTTON_SCROLL_UP = 0;
    public static final int BUTTON_SCROLL_DOWN = 1;

    /**
     * Row slots take menu indices 0 to 3, so the player inventory starts at index 4.
     */
    private static final int MACHINE_SLOTS = VISIBLE_ROWS;
    private final InteractionHand hand;
    /**
     * Entry data is read from and written to this stack through getData and setData. stillValid
     * only checks that the same hand still holds an advanced teleporter.
     */
    private final ItemStack teleporterStack;
    private final AdvancedTeleporterItemHandler visibleEntries;
    private int scrollOffset;

    public AdvancedQuantumEntanglementTeleporterMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf data) {
        // Client-side constructor: the hand is the only value read from the opening buffer.
        this(containerId, playerInventory, data.readEnum(InteractionHand.class));
    }

    public AdvancedQuantumEntanglementTeleporterMenu(int containerId, Inventory playerInventory, InteractionHand hand) {
        super(Ae2craftingmodules.ADVANCED_QUANTUM_ENTANGLEMENT_TELEPORTER_MENU.get(), containerId, ContainerLevelAccess.NULL);
        this.hand = hand;
        this.teleporterStack = playerInventory.player.getItemInHand(hand);
        this.visibleEntries = new AdvancedTeleporterItemHandler(teleporterStack, () -> scrollOffset, VISIBLE_ROWS);

        for (int row = 0; row < VISIBLE_ROWS; row++) {
            addSlot(new AdvancedTeleporterSlot(visibleEntries, row, 158, 24 + row * 22));
        }
        addPlayerInventory(playerInventory, 23, 124);
    }

    public InteractionHand getHand() {
        return hand;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public AdvancedTeleporterData getData() {
        return AdvancedQuantumEntanglementTeleporterItem.getData(teleporterStack);
    }

    /**
     * Scroll range in rows: with 6 display rows the maximum offset is 6 - 4 = 2, and with 3 rows
     * it is 0.
     */
    public int getMaxScroll() {
        return Math.max(0, getData().displayRowCount() - VISIBLE_ROWS);
    }

    public boolean isRowActive(int visibleRow) {
        return visibleEntries.isDisplaySlotActive(visibleRow);
    }

    /**
     * Clamps the new offset into 0..getMaxScroll() and reports whether it changed. At offset 2
     * with a maximum of 2, scroll(1) gives 2 and returns false.
     */
    public boolean scroll(int delta) {
        int next = Math.max(0, Math.min(getMaxScroll(), scrollOffset + delta));
        if (next == scrollOffset) {
            return false;
        }
        scrollOffset = next;
        return true;
    }

    public void setLabel(int index, String label) {
        AdvancedQuantumEntanglementTeleporterItem.setData(teleporterStack, getData().withLabel(index, label));
        // scroll(0) re-clamps the offset against the updated data.
        scroll(0);
        broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (buttonId == BUTTON_SCROLL_UP) {
            // The return value tells vanilla whether the button did anything.
            return scroll(-1);
        }
        if (buttonId == BUTTON_SCROLL_DOWN) {
            return scroll(1);
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        if (slotIndex < MACHINE_SLOTS) {
            // Removing an entry shifts the next anchor into this row, so EMPTY stops the repeat:
            // one shift-click on a row takes one anchor.
            quickMoveToPlayer(player, slotIndex, MACHINE_SLOTS);
            return ItemStack.EMPTY;
        }
        Slot slot = this.slots.get(slotIndex);
        ItemStack stack = slot.getItem();
        // From the player side, only valid entangled singularities are accepted, and anything else
        // stays where it is.
        if (!QuantumEntanglementTeleporterItem.isValidEntangledSingularity(stack)) {
            return ItemStack.EMPTY;
        }

        AdvancedTeleporterData data = getData();
        int targetIndex = firstAvailableEntry(data);
        if (targetIndex < 0) {
            return ItemStack.EMPTY;
        }

        ItemStack original = stack.copy();
        // Stores a one-item copy and then shrinks the source by one. Returning the earlier copy
        // lets vanilla's shift-click loop call again while the slot holds the same item. A stack
        // therefore fills free entries one at a time until none is left.
        AdvancedQuantumEntanglementTeleporterItem.setData(teleporterStack, data.withEntryStack(targetIndex, stack.copyWithCount(1)));
        stack.shrink(1);
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        broadcastChanges();
        return original;
    }

    /**
     * Reuses the first entry whose singularity is empty. Otherwise it appends at entries().size()
     * if that is below MAX_ENTRIES, and returns -1 if not. With three filled entries and room to
     * spare, the result is 3.
     */
    private int firstAvailableEntry(AdvancedTeleporterData data) {
        for (int index = 0; index < data.entries().size(); index++) {
            if (data.entries().get(index).singularity().isEmpty()) {
                return index;
            }
        }
        return data.entries().size() < AdvancedTeleporterData.MAX_ENTRIES ? data.entries().size() : -1;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.getItemInHand(hand).is(Ae2craftingmodules.ADVANCED_QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM.get());
    }

    /**
     * Inner class so that isActive can reach the menu's isRowActive. The slot index doubles as its
     * visible row, and rows reported inactive are hidden.
     */
    private class AdvancedTeleporterSlot extends ItemHandlerCopySlot {
        private final int visibleRow;

        AdvancedTeleporterSlot(AdvancedTeleporterItemHandler itemHandler, int index, int xPosition, int yPosition) {
            super(itemHandler, index, xPosition, yPosition);
            this.visibleRow = index;
        }

        @Override
        public boolean isActive() {
            return isRowActive(visibleRow);
        }
    }
}
