/*
 * Builds the container menu for the quantum loader. It holds one drive slot and eighteen resource
 * slots backed by the block entity's item handler, followed by the player inventory and ten synced
 * integers for energy, work progress, loaded units, capacity and network power. On the server the
 * handler and data come from the block entity. On the client, a permissive placeholder handler and
 * a plain data array are filled by menu sync, and the accessors decode those integers, rejoining
 * two pairs into longs. Shift-clicks are routed by slot index, so the order in which the
 * constructor adds slots must match the bounds quickMoveStack uses.
 */
package com.selrevia.ae2craftingmodules.qrd.menu;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.qrd.blockentity.QuantumLoaderBlockEntity;
import com.selrevia.ae2craftingmodules.qrd.inventory.RestrictedItemStackHandler;
import com.selrevia.ae2craftingmodules.qrd.item.DriveData;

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

/**
 * Slot layout: 0 is the drive slot, 1-18 are resource slots, and 19 onward is the player inventory
 * (27 main slots, then 9 hotbar slots). quickMoveStack depends on these bounds, so keep this add
 * order.
 */
public class QuantumLoaderMenu extends AbstractContainerMenu {
    /**
     * Number of machine-backed slots. It is also the menu index of the first player slot, so any
     * index below it is a machine slot.
     */
    private static final int MACHINE_SLOTS = QuantumLoaderBlockEntity.SLOT_COUNT;
    private static final int DATA_ENERGY = 0;
    private static final int DATA_MAX_ENERGY = 1;
    private static final int DATA_WORK_ENERGY = 2;
    private static final int DATA_WORK_TARGET = 3;
    private static final int DATA_WORK_RATE = 4;
    /**
     * loadedUnits and capacity are longs, so each takes two entries: the low 32 bits, then the
     * high 32 bits.
     */
    private static final int DATA_LOADED_UNITS = 5;
    /**
     * Occupies entries 7 and 8, after loadedUnits at 5 and 6; DATA_COUNT of 10 covers these plus
     * the powered flag at 9.
     */
    private static final int DATA_CAPACITY = 7;
    private static final int DATA_NETWORK_POWERED = 9;
    private static final int DATA_COUNT = 10;

    private final ContainerLevelAccess access;
    /**
     * On the server this is a LoaderData view of the block entity; on the client it is a
     * SimpleContainerData that receives the synced values.
     */
    private final ContainerData data;

    public QuantumLoaderMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        // Client-side instance. The buffer is not read, and the values arrive through data slot
        // sync.
        this(containerId, playerInventory, clientItems(), ContainerLevelAccess.NULL, new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Server-side instance, using the handler returned by items() and a level access tied to the
     * block's position.
     */
    public QuantumLoaderMenu(int containerId, Inventory playerInventory, QuantumLoaderBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity.items(), ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()), new LoaderData(blockEntity));
    }

    private QuantumLoaderMenu(int containerId, Inventory playerInventory, RestrictedItemStackHandler items, ContainerLevelAccess access, ContainerData data) {
        super(Ae2craftingmodules.QUANTUM_LOADER_MENU.get(), containerId);
        this.access = access;
        this.data = data;
        // The drive sits left of the energy and progress bars; the resources fill two rows of nine
        // along the bottom of the machine panel.
        addSlot(new SlotItemHandler(items, QuantumLoaderBlockEntity.DRIVE_SLOT, 20, 29));
        // Row r, column c maps to handler slot INPUT_START + c + 9r; for example, row 1 column 2
        // is INPUT_START + 11, drawn at (44, 82).
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new SlotItemHandler(items, QuantumLoaderBlockEntity.INPUT_START + col + row * 9,
                        8 + col * 18,
                        64 + row * 18));
            }
        }
        addPlayerInventory(playerInventory, 8, 116);
        addDataSlots(data);
    }

    private static RestrictedItemStackHandler clientItems() {
        // Client mirror of the 19 machine slots. It accepts any item and ignores changes, because
        // the server pushes the real contents.
        return new RestrictedItemStackHandler(MACHINE_SLOTS, (slot, stack) -> true, () -> {
        });
    }

    public int energy() { return data.get(DATA_ENERGY); }
    public int maxEnergy() { return data.get(DATA_MAX_ENERGY); }
    public int workEnergy() { return data.get(DATA_WORK_ENERGY); }
    /**
     * Clamped to at least 1 so a ratio of workEnergy over workTarget cannot divide by zero, for
     * example before the first sync, when every client entry is still 0.
     */
    public int workTarget() { return Math.max(1, data.get(DATA_WORK_TARGET)); }
    public int workRate() { return data.get(DATA_WORK_RATE); }
    public long loadedUnits() { return readLong(DATA_LOADED_UNITS); }
    public long capacity() { return readLong(DATA_CAPACITY); }
    public boolean networkPowered() { return data.get(DATA_NETWORK_POWERED) != 0; }

    /**
     * Masking the low half stops sign extension, so a low entry of -1 becomes 4294967295 instead
     * of all ones. For example, 5,000,000,000 arrives as low 705032704 and high 1 and rejoins to
     * the same value.
     */
    private long readLong(int index) {
        return (data.get(index) & 0xFFFFFFFFL) | ((long) data.get(index + 1) << 32);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Machine slots empty into the player range, searched from its end so the hotbar fills
        // first.
        if (index < MACHINE_SLOTS) {
            if (!moveItemStackTo(stack, MACHINE_SLOTS, slots.size(), true)) return ItemStack.EMPTY;
        } else if (DriveData.isDrive(stack)) {
            // A drive only tries the drive slot; if that slot is full, the drive does not fall
            // back to the resource slots.
            if (!moveItemStackTo(stack, QuantumLoaderBlockEntity.DRIVE_SLOT, QuantumLoaderBlockEntity.INPUT_START, false)) return ItemStack.EMPTY;
        } else {
            // Resource slots only accept what the block entity's validator allows.
            if (!moveItemStackTo(stack, QuantumLoaderBlockEntity.INPUT_START, MACHINE_SLOTS, false)) return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning the pre-move copy signals that something moved; every failed move above
        // returns EMPTY instead.
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, Ae2craftingmodules.QUANTUM_LOADER.get());
    }

    /**
     * Adds the 27 main slots (inventory indices 9 to 35) row by row, then the hotbar (indices 0 to
     * 8) at top + 58, leaving a 4 px gap under the third row.
     */
    private void addPlayerInventory(Inventory inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }

    /**
     * Server-side data view that reads the block entity on every get, so nothing is cached here.
     */
    private static class LoaderData implements ContainerData {
        private final QuantumLoaderBlockEntity blockEntity;

        LoaderData(QuantumLoaderBlockEntity blockEntity) {
            this.blockEntity = blockEntity;
        }

        @Override
        public int get(int index) {
            return switch (index) {
                case DATA_ENERGY -> blockEntity.availableEnergy();
                case DATA_MAX_ENERGY -> blockEntity.maxAvailableEnergy();
                case DATA_WORK_ENERGY -> blockEntity.workEnergy();
                case DATA_WORK_TARGET -> blockEntity.workTarget();
                case DATA_WORK_RATE -> blockEntity.workRate();
                // Each long takes two entries: the cast keeps the low 32 bits and the unsigned
                // shift supplies the high 32 bits, matching readLong.
                case DATA_LOADED_UNITS -> (int) blockEntity.loadedUnits();
                case DATA_LOADED_UNITS + 1 -> (int) (blockEntity.loadedUnits() >>> 32);
                case DATA_CAPACITY -> (int) blockEntity.capacity();
                case DATA_CAPACITY + 1 -> (int) (blockEntity.capacity() >>> 32);
                case DATA_NETWORK_POWERED -> blockEntity.networkPowered() ? 1 : 0;
                default -> 0;
            };
        }

        /**
         * Writes are ignored because every value is derived from the block entity.
         */
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    }
}
