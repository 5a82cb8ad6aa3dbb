/*
 * Menu for the spatial drive duplicator block: a source slot that takes stored spatial cells, a
 * target slot that takes empty ones, and six synced ints describing the last clone attempt. On the
 * server, DuplicatorData reads those values live from the block entity. On the client, a
 * SimpleContainerData receives them and setData copies each index into a typed field for the
 * getters. Button 0 runs cloneDrive on the server, and shift-clicks send each cell to the slot
 * whose mayPlace accepts it.
 */
package com.selrevia.ae2craftingmodules.menu;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.blockentity.SpatialDriveDuplicatorBlockEntity;
import com.selrevia.ae2craftingmodules.inventory.ModuleItemStorage;
import com.selrevia.ae2craftingmodules.spatial.SpatialCellAdapter;
import com.selrevia.ae2craftingmodules.spatial.SpatialCloneIssue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

public class SpatialDriveDuplicatorMenu extends AbstractSpatialModuleMenu {
    public static final int DRIVE_SLOTS = SpatialDriveDuplicatorBlockEntity.DRIVE_SLOTS;
    /**
     * The drive slots occupy menu indices 0 and 1, before the player inventory, and shift-click
     * logic uses this count as the machine range.
     */
    public static final int MACHINE_SLOTS = DRIVE_SLOTS;

    /**
     * Data slot indices shared by DuplicatorData.get, setData and readData; DATA_COUNT is the
     * number of synced values.
     */
    private static final int DATA_ISSUE = 0;
    private static final int DATA_COST_TOTAL = 1;
    private static final int DATA_MISSING_TOTAL = 2;
    private static final int DATA_FIRST_MISSING_ITEM = 3;
    private static final int DATA_FIRST_MISSING_COUNT = 4;
    private static final int DATA_SUCCESS = 5;
    private static final int DATA_COUNT = 6;

    private final SpatialDriveDuplicatorBlockEntity blockEntity;
    private int issueId;
    private int costTotal;
    private int missingTotal;
    /**
     * -1 means no missing item, which getFirstMissingStack turns into EMPTY.
     */
    private int firstMissingItemId = -1;
    private int firstMissingCount;
    private int success;

    public SpatialDriveDuplicatorMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf data) {
        // Client-side constructor: the buffer is not read, the drives live in a local storage, and
        // blockEntity stays null.
        this(containerId, playerInventory, clientDrives(), ContainerLevelAccess.NULL, new SimpleContainerData(DATA_COUNT), null);
    }

    public SpatialDriveDuplicatorMenu(int containerId, Inventory playerInventory, SpatialDriveDuplicatorBlockEntity blockEntity) {
        // Server-side constructor, with a ContainerLevelAccess at the block's position for
        // stillValid.
        this(containerId, playerInventory, blockEntity.getDriveInventory(), ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()), new DuplicatorData(blockEntity), blockEntity);
    }

    private SpatialDriveDuplicatorMenu(int containerId, Inventory playerInventory, ModuleItemStorage drives, ContainerLevelAccess access, ContainerData data, SpatialDriveDuplicatorBlockEntity blockEntity) {
        super(Ae2craftingmodules.SPATIAL_DRIVE_DUPLICATOR_MENU.get(), containerId, access);
        this.blockEntity = blockEntity;
        addSlot(new SourceDriveSlot(drives, SpatialDriveDuplicatorBlockEntity.SOURCE_SLOT, 26, 25));
        addSlot(new TargetDriveSlot(drives, SpatialDriveDuplicatorBlockEntity.TARGET_SLOT, 62, 25));
        addPlayerInventory(playerInventory, 8, 84);
        // addDataSlots registers the six values for syncing. readData then fills the fields at
        // once, so the getters have values before the first update arrives.
        addDataSlots(data);
        readData(data);
    }

    private static ModuleItemStorage clientDrives() {
        // The change callback does nothing, and only spatial cells pass the filter.
        return new ModuleItemStorage(DRIVE_SLOTS, () -> {
        }, SpatialCellAdapter::isSpatialCell, 1);
    }

    public SpatialCloneIssue getIssue() {
        return SpatialCloneIssue.byId(issueId);
    }

    public int getCostTotal() {
        return costTotal;
    }

    public int getMissingTotal() {
        return missingTotal;
    }

    public ItemStack getFirstMissingStack() {
        // A negative id or a count of zero or less means there is no missing item.
        if (firstMissingItemId < 0 || firstMissingCount <= 0) {
            return ItemStack.EMPTY;
        }
        // The id is the item registry's numeric id as sent in the data slot; it is rebuilt into a
        // stack with the missing count.
        var item = BuiltInRegistries.ITEM.byId(firstMissingItemId);
        return item == null ? ItemStack.EMPTY : new ItemStack(item, firstMissingCount);
    }

    public boolean wasLastCloneSuccessful() {
        return success != 0;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Only the server has a block entity, so on the client button 0 returns false. Clone
        // results reach the client through the data slots.
        if (buttonId == 0 && blockEntity != null) {
            blockEntity.cloneDrive();
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        if (slotIndex < DRIVE_SLOTS) {
            return quickMoveToPlayer(player, slotIndex, DRIVE_SLOTS);
        }

        Slot slot = this.slots.get(slotIndex);
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();

        // Stored cells go only to menu slot 0 (source) and empty cells only to slot 1 (target);
        // other items are not moved.
        if (SpatialCellAdapter.isStoredSpatialCell(stack)) {
            if (this.moveItemStackTo(stack, 0, 1, false)) {
                updateShiftClickedSlot(slot, stack);
                return original;
            }
        } else if (SpatialCellAdapter.isEmptySpatialCell(stack)) {
            if (this.moveItemStackTo(stack, 1, 2, false)) {
                updateShiftClickedSlot(slot, stack);
                return original;
            }
        }

        return ItemStack.EMPTY;
    }

    private void updateShiftClickedSlot(Slot slot, ItemStack stack) {
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Vanilla check that the block at the access position is still the duplicator and that the
        // player is within reach.
        return stillValid(this.access, player, Ae2craftingmodules.SPATIAL_DRIVE_DUPLICATOR.get());
    }

    @Override
    public void setData(int id, int value) {
        // Called with synced values on the client: super updates the data slot, then the matching
        // field is copied. Unknown ids change no field.
        super.setData(id, value);
        if (id == DATA_ISSUE) {
            issueId = value;
        } else if (id == DATA_COST_TOTAL) {
            costTotal = value;
        } else if (id == DATA_MISSING_TOTAL) {
            missingTotal = value;
        } else if (id == DATA_FIRST_MISSING_ITEM) {
            firstMissingItemId = value;
        } else if (id == DATA_FIRST_MISSING_COUNT) {
            firstMissingCount = value;
        } else if (id == DATA_SUCCESS) {
            success = value;
        }
    }

    private void readData(ContainerData data) {
        issueId = data.get(DATA_ISSUE);
        costTotal = data.get(DATA_COST_TOTAL);
        missingTotal = data.get(DATA_MISSING_TOTAL);
        firstMissingItemId = data.get(DATA_FIRST_MISSING_ITEM);
        firstMissingCount = data.get(DATA_FIRST_MISSING_COUNT);
        success = data.get(DATA_SUCCESS);
    }

    private static class SourceDriveSlot extends SlotItemHandler {
        SourceDriveSlot(ModuleItemStorage itemHandler, int index, int xPosition, int yPosition) {
            super(itemHandler, index, xPosition, yPosition);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return SpatialCellAdapter.isStoredSpatialCell(stack);
        }
    }

    private static class TargetDriveSlot extends SlotItemHandler {
        TargetDriveSlot(ModuleItemStorage itemHandler, int index, int xPosition, int yPosition) {
            super(itemHandler, index, xPosition, yPosition);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return SpatialCellAdapter.isEmptySpatialCell(stack);
        }
    }

    /**
     * Live view of the block entity's state: each get reads its getter, DATA_SUCCESS becomes 1 or
     * 0, and unknown indices give 0. set does nothing.
     */
    private static class DuplicatorData implements ContainerData {
        private final SpatialDriveDuplicatorBlockEntity blockEntity;

        DuplicatorData(SpatialDriveDuplicatorBlockEntity blockEntity) {
            this.blockEntity = blockEntity;
        }

        @Override
        public int get(int index) {
            return switch (index) {
                case DATA_ISSUE -> blockEntity.getIssueId();
                case DATA_COST_TOTAL -> blockEntity.getCostTotal();
                case DATA_MISSING_TOTAL -> blockEntity.getMissingTotal();
                case DATA_FIRST_MISSING_ITEM -> blockEntity.getFirstMissingItemId();
                case DATA_FIRST_MISSING_COUNT -> blockEntity.getFirstMissingCount();
                case DATA_SUCCESS -> blockEntity.wasLastCloneSuccessful() ? 1 : 0;
                default -> 0;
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
