/*
 * Runs the screen-side container for a spatial drive gateway: one drive slot for a spatial cell,
 * the player inventory, and three synced ints holding an active flag, an issue id and a plot id.
 * On the server the slot is backed by the block entity's drive inventory, the ints are read live
 * through GatewayData, and the lock check asks the block entity. On the client the slot uses a
 * local storage, the ints start at zero in a SimpleContainerData, and the lock supplier is always
 * false. Synced values reach the client through setData, which also caches them in fields.
 */
package com.selrevia.ae2craftingmodules.menu;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.blockentity.SpatialDriveGatewayBlockEntity;
import com.selrevia.ae2craftingmodules.crafting.SpatialDriveGatewayIssue;
import com.selrevia.ae2craftingmodules.inventory.ModuleItemStorage;
import com.selrevia.ae2craftingmodules.spatial.SpatialCellAdapter;

import java.util.function.BooleanSupplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

public class SpatialDriveGatewayMenu extends AbstractSpatialModuleMenu {
    /**
     * The drive slot is added first, so menu slot indices below this value are machine slots and
     * the player inventory starts at this index.
     */
    public static final int MACHINE_SLOTS = SpatialDriveGatewayBlockEntity.DRIVE_SLOTS;

    /**
     * Indices into the ContainerData. DATA_COUNT must match both GatewayData.getCount and the
     * SimpleContainerData size, or the client and server would register different numbers of data
     * slots.
     */
    private static final int DATA_ACTIVE = 0;
    private static final int DATA_ISSUE = 1;
    private static final int DATA_PLOT_ID = 2;
    private static final int DATA_COUNT = 3;

    /**
     * Kept so isActive can read the live value rather than the cached field.
     */
    private final ContainerData data;
    private int active;
    /**
     * Cached copies, seeded by readData at construction and updated by setData.
     */
    private int issueId;
    private int plotId;

    /**
     * Client-side constructor. The buffer is not read; real values arrive later through slot and
     * data sync.
     */
    public SpatialDriveGatewayMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf data) {
        this(
                containerId,
                playerInventory,
                clientDrive(),
                ContainerLevelAccess.NULL,
                new SimpleContainerData(DATA_COUNT),
                () -> false
        );
    }

    /**
     * Server-side constructor. The slot, the data and the lock all read straight from the block
     * entity.
     */
    public SpatialDriveGatewayMenu(int containerId, Inventory playerInventory, SpatialDriveGatewayBlockEntity blockEntity) {
        this(
                containerId,
                playerInventory,
                blockEntity.getDriveInventory(),
                ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()),
                new GatewayData(blockEntity),
                blockEntity::isDriveSlotLocked
        );
    }

    private SpatialDriveGatewayMenu(int containerId,
                                    Inventory playerInventory,
                                    ModuleItemStorage drive,
                                    ContainerLevelAccess access,
                                    ContainerData data,
                                    BooleanSupplier locked) {
        super(Ae2craftingmodules.SPATIAL_DRIVE_GATEWAY_MENU.get(), containerId, access);
        this.addSlot(new GatewayDriveSlot(drive, SpatialDriveGatewayBlockEntity.DRIVE_SLOT, 80, 35, locked));
        this.addPlayerInventory(playerInventory, 8, 84);
        // Registers the three ints for syncing, then seeds the cached fields from their current
        // values.
        this.addDataSlots(data);
        this.data = data;
        this.readData(data);
    }

    /**
     * Local drive storage with the same slot count and the SpatialCellAdapter::isSpatialCell
     * check. Its change callback does nothing, because no block entity on the client needs saving.
     */
    private static ModuleItemStorage clientDrive() {
        return new ModuleItemStorage(SpatialDriveGatewayBlockEntity.DRIVE_SLOTS, () -> {
        }, SpatialCellAdapter::isSpatialCell, 1);
    }

    /**
     * Read from the data, not the cached field: setData runs only on the client, so the server
     * menu's field would keep the value from when the menu opened.
     */
    public boolean isActive() {
        return this.data.get(DATA_ACTIVE) != 0;
    }

    public SpatialDriveGatewayIssue getIssue() {
        // Maps the cached issue id to its enum through byId.
        return SpatialDriveGatewayIssue.byId(this.issueId);
    }

    public int getPlotId() {
        return this.plotId;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // An out-of-range index returns EMPTY, which the caller treats as nothing moved.
        if (slotIndex < 0 || slotIndex >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        if (slotIndex < MACHINE_SLOTS) {
            // A cell cannot be shift-clicked out while the gateway reports active. Otherwise it
            // moves into the player inventory, which begins at MACHINE_SLOTS.
            if (this.isActive()) {
                return ItemStack.EMPTY;
            }
            return this.quickMoveToPlayer(player, slotIndex, MACHINE_SLOTS);
        }

        Slot slot = this.slots.get(slotIndex);
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Only spatial cells may go into the drive. moveItemStackTo shrinks the stack in place and
        // returns false when nothing fit.
        if (!SpatialCellAdapter.isSpatialCell(stack) || !this.moveItemStackTo(stack, 0, MACHINE_SLOTS, false)) {
            return ItemStack.EMPTY;
        }

        // If the whole stack moved, the source slot is cleared; otherwise the shrunk stack stays
        // and the slot is marked changed. Returning the pre-move copy tells the caller something
        // moved.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Checks that the block at the access position is still the gateway and that the player is
        // in range. With the NULL access on the client, this passes.
        return stillValid(this.access, player, Ae2craftingmodules.SPATIAL_DRIVE_GATEWAY.get());
    }

    @Override
    public void setData(int id, int value) {
        // Calling super first updates the underlying ContainerData, so isActive sees the new
        // value; the matching cached field is then updated.
        super.setData(id, value);
        if (id == DATA_ACTIVE) {
            this.active = value;
        } else if (id == DATA_ISSUE) {
            this.issueId = value;
        } else if (id == DATA_PLOT_ID) {
            this.plotId = value;
        }
    }

    private void readData(ContainerData data) {
        this.active = data.get(DATA_ACTIVE);
        this.issueId = data.get(DATA_ISSUE);
        this.plotId = data.get(DATA_PLOT_ID);
    }

    /**
     * Drive slot that refuses both insertion and removal while the lock supplier returns true.
     * Insertion is also limited to spatial cells.
     */
    private static class GatewayDriveSlot extends SlotItemHandler {
        private final BooleanSupplier locked;

        GatewayDriveSlot(ModuleItemStorage itemHandler, int index, int xPosition, int yPosition, BooleanSupplier locked) {
            super(itemHandler, index, xPosition, yPosition);
            this.locked = locked;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return !this.locked.getAsBoolean() && SpatialCellAdapter.isSpatialCell(stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            return !this.locked.getAsBoolean();
        }
    }

    /**
     * Live server-side view of the block entity, queried each time changes are broadcast. set does
     * nothing because the values belong to the block entity, and unknown indices read as 0.
     */
    private static class GatewayData implements ContainerData {
        private final SpatialDriveGatewayBlockEntity blockEntity;

        GatewayData(SpatialDriveGatewayBlockEntity blockEntity) {
            this.blockEntity = blockEntity;
        }

        @Override
        public int get(int index) {
            return switch (index) {
                // The boolean is sent as 1 or 0; isActive treats any non-zero value as true.
                case DATA_ACTIVE -> this.blockEntity.isActive() ? 1 : 0;
                case DATA_ISSUE -> this.blockEntity.getIssueId();
                case DATA_PLOT_ID -> this.blockEntity.getPlotIdForMenu();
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
