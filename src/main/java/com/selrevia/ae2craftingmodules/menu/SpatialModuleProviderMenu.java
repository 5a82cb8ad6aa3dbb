/*
 * Drives the container screen for a spatial module provider: a row of disk slots, the player
 * inventory, and a block of synced integers describing each disk slot. On the server the integers
 * are read live from the block entity through ProviderStatusData. On the client a
 * SimpleContainerData receives them, and setData copies each one into per-slot arrays that the
 * getters expose to the screen. Each disk slot owns DATA_STRIDE consecutive indices, so index =
 * slot * DATA_STRIDE + offset. Buttons and disk locks only act when a block entity is present,
 * which is true only for the server-side constructor.
 */
package com.selrevia.ae2craftingmodules.menu;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.blockentity.SpatialModuleProviderBlockEntity;
import com.selrevia.ae2craftingmodules.crafting.SpatialModuleIssue;
import com.selrevia.ae2craftingmodules.inventory.ModuleItemStorage;
import com.selrevia.ae2craftingmodules.spatial.SpatialCellAdapter;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.SlotItemHandler;

public class SpatialModuleProviderMenu extends AbstractSpatialModuleMenu {
    /**
     * Tied to the block entity's disk count so the menu slots, the data block and the storage all
     * have the same size.
     */
    public static final int MACHINE_SLOTS = SpatialModuleProviderBlockEntity.DISK_SLOTS;
    public static final int BUTTON_REFRESH = 0;
    public static final int BUTTON_TOGGLE_INPUT_MODE = 1;

    // Each disk slot syncs DATA_STRIDE consecutive values through the container data.
    private static final int DATA_STRIDE = 10;
    /**
     * Offsets within one slot's stride; for example, the issue of disk slot 2 sits at index 2 * 10
     * + 1 = 21, and the whole block holds MACHINE_SLOTS * 10 values.
     */
    private static final int DATA_STATUS = 0;
    private static final int DATA_ISSUE = 1;
    private static final int DATA_PLOT_ID = 2;
    private static final int DATA_INPUT_COUNT = 3;
    private static final int DATA_OUTPUT_COUNT = 4;
    private static final int DATA_FIRST_OUTPUT_ITEM = 5;
    private static final int DATA_FIRST_OUTPUT_COUNT = 6;
    private static final int DATA_PROGRESS_DONE = 7;
    private static final int DATA_PROGRESS_EXPECTED = 8;
    /**
     * The input mode belongs to the whole block entity, but it is repeated in every slot's stride,
     * and each copy writes the same single flag on the client.
     */
    private static final int DATA_INPUT_MODE = 9;

    private final SpatialModuleProviderBlockEntity blockEntity;
    /**
     * Client-side mirrors indexed by disk slot, seeded once by readSlotData in the constructor and
     * then kept current by setData.
     */
    private final int[] statusIds = new int[MACHINE_SLOTS];
    private final int[] issueIds = new int[MACHINE_SLOTS];
    private final int[] plotIds = new int[MACHINE_SLOTS];
    private final int[] inputCounts = new int[MACHINE_SLOTS];
    private final int[] outputCounts = new int[MACHINE_SLOTS];
    private final int[] firstOutputItemIds = new int[MACHINE_SLOTS];
    private final int[] firstOutputCounts = new int[MACHINE_SLOTS];
    private final int[] progressDone = new int[MACHINE_SLOTS];
    private final int[] progressExpected = new int[MACHINE_SLOTS];
    private boolean batchInputMode;

    /**
     * Client constructor: the buffer is not read, disks live in a local placeholder storage,
     * access is NULL and the data starts at zero until the server syncs it, so blockEntity is
     * null.
     */
    public SpatialModuleProviderMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf data) {
        this(containerId, playerInventory, clientDisks(), ContainerLevelAccess.NULL,
                new SimpleContainerData(MACHINE_SLOTS * DATA_STRIDE), null);
    }

    /**
     * Server constructor: uses the block entity's real disk storage and a live status view, and
     * checks the level and position through the level access.
     */
    public SpatialModuleProviderMenu(int containerId, Inventory playerInventory,
                                     SpatialModuleProviderBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity.getDiskInventory(),
                ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()),
                new ProviderStatusData(blockEntity), blockEntity);
    }

    private SpatialModuleProviderMenu(int containerId, Inventory playerInventory,
                                      ModuleItemStorage disks, ContainerLevelAccess access,
                                      ContainerData statusData, SpatialModuleProviderBlockEntity blockEntity) {
        super(Ae2craftingmodules.SPATIAL_MODULE_PROVIDER_MENU.get(), containerId, access);
        this.blockEntity = blockEntity;
        // Disk slots are added first, so menu indices 0 to MACHINE_SLOTS - 1 equal provider slot
        // indices, which quickMoveStack relies on; slot 3, for example, sits at x = 24 + 3 * 18 =
        // 78.
        for (int slot = 0; slot < MACHINE_SLOTS; slot++) {
            addSlot(new DiskSlot(disks, slot, 24 + slot * 18, 20, blockEntity));
        }
        addPlayerInventory(playerInventory, 24, 138);
        // Registering the data lets changes be sent to the client. The arrays are then read once
        // here, because setData only runs on later updates.
        addDataSlots(statusData);
        for (int slot = 0; slot < MACHINE_SLOTS; slot++) {
            readSlotData(statusData, slot);
        }
    }

    private static ModuleItemStorage clientDisks() {
        // Placeholder storage with a no-op change callback that accepts only spatial cells.
        return new ModuleItemStorage(MACHINE_SLOTS, () -> {
        }, SpatialCellAdapter::isSpatialCell, 1);
    }

    public int getStatusId(int slot) {
        // Each getter returns a neutral default for an out-of-range slot: 0 here, NONE for the
        // issue and -1 for the plot id.
        return slot >= 0 && slot < MACHINE_SLOTS ? statusIds[slot] : 0;
    }

    public SpatialModuleIssue getIssue(int slot) {
        return slot >= 0 && slot < MACHINE_SLOTS ? SpatialModuleIssue.byId(issueIds[slot])
                : SpatialModuleIssue.NONE;
    }

    public int getPlotId(int slot) {
        return slot >= 0 && slot < MACHINE_SLOTS ? plotIds[slot] : -1;
    }

    public int getConfiguredInputCount(int slot) {
        return slot >= 0 && slot < MACHINE_SLOTS ? inputCounts[slot] : 0;
    }

    public int getConfiguredOutputCount(int slot) {
        return slot >= 0 && slot < MACHINE_SLOTS ? outputCounts[slot] : 0;
    }

    public ItemStack getFirstOutputPreview(int slot) {
        // A negative item id or a count of zero or less means there is no preview, so the registry
        // is never queried with it.
        if (slot < 0 || slot >= MACHINE_SLOTS || firstOutputItemIds[slot] < 0 || firstOutputCounts[slot] <= 0) {
            return ItemStack.EMPTY;
        }
        // The numeric id comes from the server's getFirstOutputItemIdForMenu and is turned back
        // into an item through the item registry.
        Item item = BuiltInRegistries.ITEM.byId(firstOutputItemIds[slot]);
        return item == null ? ItemStack.EMPTY : new ItemStack(item, firstOutputCounts[slot]);
    }

    public int getProgressDone(int slot) {
        return slot >= 0 && slot < MACHINE_SLOTS ? progressDone[slot] : 0;
    }

    public int getProgressExpected(int slot) {
        return slot >= 0 && slot < MACHINE_SLOTS ? progressExpected[slot] : 0;
    }

    public boolean isBatchInputMode() {
        return batchInputMode;
    }

    @Override
    public void setData(int id, int value) {
        // super stores the value in the data slot first, and the rest only decodes it into the
        // mirrors; ids outside the block are left there untouched.
        super.setData(id, value);
        if (id < 0 || id >= MACHINE_SLOTS * DATA_STRIDE) {
            return;
        }
        // Decodes the flat index, for example id 23 gives slot 2 and offset 3, so it updates
        // inputCounts[2].
        int slot = id / DATA_STRIDE;
        int offset = id % DATA_STRIDE;
        if (offset == DATA_STATUS) {
            statusIds[slot] = value;
        } else if (offset == DATA_ISSUE) {
            issueIds[slot] = value;
        } else if (offset == DATA_PLOT_ID) {
            plotIds[slot] = value;
        } else if (offset == DATA_INPUT_COUNT) {
            inputCounts[slot] = value;
        } else if (offset == DATA_OUTPUT_COUNT) {
            outputCounts[slot] = value;
        } else if (offset == DATA_FIRST_OUTPUT_ITEM) {
            firstOutputItemIds[slot] = value;
        } else if (offset == DATA_FIRST_OUTPUT_COUNT) {
            firstOutputCounts[slot] = value;
        } else if (offset == DATA_PROGRESS_DONE) {
            progressDone[slot] = value;
        } else if (offset == DATA_PROGRESS_EXPECTED) {
            progressExpected[slot] = value;
        } else if (offset == DATA_INPUT_MODE) {
            batchInputMode = value != 0;
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // On the client blockEntity is null, so both buttons fall through and return false.
        if (buttonId == BUTTON_REFRESH && blockEntity != null) {
            blockEntity.rescanAll();
            return true;
        }
        if (buttonId == BUTTON_TOGGLE_INPUT_MODE && blockEntity != null) {
            blockEntity.toggleInputMode();
            // Pushes the changed input-mode values to the client straight after the toggle.
            broadcastChanges();
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // A locked disk slot cannot be shift-clicked out; every other index is handled by
        // quickMoveToPlayer, with MACHINE_SLOTS as the boundary between machine and player slots.
        if (slotIndex >= 0 && slotIndex < MACHINE_SLOTS && blockEntity != null
                && blockEntity.isDiskSlotLocked(slotIndex)) {
            return ItemStack.EMPTY;
        }
        return quickMoveToPlayer(player, slotIndex, MACHINE_SLOTS);
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, Ae2craftingmodules.SPATIAL_MODULE_PROVIDER.get());
    }

    /**
     * Reads all DATA_STRIDE values for one slot using the same index layout that
     * ProviderStatusData.get serves.
     */
    private void readSlotData(ContainerData statusData, int slot) {
        statusIds[slot] = statusData.get(slot * DATA_STRIDE + DATA_STATUS);
        issueIds[slot] = statusData.get(slot * DATA_STRIDE + DATA_ISSUE);
        plotIds[slot] = statusData.get(slot * DATA_STRIDE + DATA_PLOT_ID);
        inputCounts[slot] = statusData.get(slot * DATA_STRIDE + DATA_INPUT_COUNT);
        outputCounts[slot] = statusData.get(slot * DATA_STRIDE + DATA_OUTPUT_COUNT);
        firstOutputItemIds[slot] = statusData.get(slot * DATA_STRIDE + DATA_FIRST_OUTPUT_ITEM);
        firstOutputCounts[slot] = statusData.get(slot * DATA_STRIDE + DATA_FIRST_OUTPUT_COUNT);
        progressDone[slot] = statusData.get(slot * DATA_STRIDE + DATA_PROGRESS_DONE);
        progressExpected[slot] = statusData.get(slot * DATA_STRIDE + DATA_PROGRESS_EXPECTED);
        // Every slot writes the shared flag, so after the constructor loop it holds the last
        // slot's value; all copies come from the same block entity flag.
        batchInputMode = statusData.get(slot * DATA_STRIDE + DATA_INPUT_MODE) != 0;
    }

    /**
     * Server-side view that computes each value on request from the block entity, so it stores no
     * copies that could go stale.
     */
    private static class ProviderStatusData implements ContainerData {
        private final SpatialModuleProviderBlockEntity blockEntity;

        ProviderStatusData(SpatialModuleProviderBlockEntity blockEntity) {
            this.blockEntity = blockEntity;
        }

        @Override
        public int get(int index) {
            // For example, index 47 gives slot 4 and offset 7, so it returns the progress-done
            // value of disk slot 4.
            int slot = index / DATA_STRIDE;
            int offset = index % DATA_STRIDE;
            // An index outside the block yields 0, and so does any offset that matches no field.
            if (slot < 0 || slot >= MACHINE_SLOTS) {
                return 0;
            }
            if (offset == DATA_STATUS) {
                return blockEntity.getStatusId(slot);
            }
            if (offset == DATA_ISSUE) {
                return blockEntity.getIssueId(slot);
            }
            if (offset == DATA_PLOT_ID) {
                return blockEntity.getPlotIdForMenu(slot);
            }
            if (offset == DATA_INPUT_COUNT) {
                return blockEntity.getConfiguredInputCountForMenu(slot);
            }
            if (offset == DATA_OUTPUT_COUNT) {
                return blockEntity.getConfiguredOutputCountForMenu(slot);
            }
            if (offset == DATA_FIRST_OUTPUT_ITEM) {
                return blockEntity.getFirstOutputItemIdForMenu(slot);
            }
            if (offset == DATA_FIRST_OUTPUT_COUNT) {
                return blockEntity.getFirstOutputCountForMenu(slot);
            }
            if (offset == DATA_PROGRESS_DONE) {
                return blockEntity.getProgressDoneForMenu(slot);
            }
            if (offset == DATA_PROGRESS_EXPECTED) {
                return blockEntity.getProgressExpectedForMenu(slot);
            }
            if (offset == DATA_INPUT_MODE) {
                return blockEntity.isBatchInputMode() ? 1 : 0;
            }
            return 0;
        }

        /**
         * Writes are ignored because every value is derived from the block entity.
         */
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return MACHINE_SLOTS * DATA_STRIDE;
        }
    }

    /**
     * Disk slot that refuses pickup and placement while the provider reports it locked; on the
     * client, where blockEntity is null, no lock is checked and only the storage's own rules
     * apply.
     */
    private static class DiskSlot extends SlotItemHandler {
        private final SpatialModuleProviderBlockEntity blockEntity;
        /**
         * Kept separately so the lock query uses the provider's slot number, which equals the
         * handler index.
         */
        private final int providerSlot;

        DiskSlot(ModuleItemStorage itemHandler, int index, int xPosition, int yPosition,
                 SpatialModuleProviderBlockEntity blockEntity) {
            super(itemHandler, index, xPosition, yPosition);
            this.blockEntity = blockEntity;
            this.providerSlot = index;
        }

        @Override
        public boolean mayPickup(Player playerIn) {
            return blockEntity == null || !blockEntity.isDiskSlotLocked(providerSlot);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return (blockEntity == null || !blockEntity.isDiskSlotLocked(providerSlot))
                    && super.mayPlace(stack);
        }
    }
}
