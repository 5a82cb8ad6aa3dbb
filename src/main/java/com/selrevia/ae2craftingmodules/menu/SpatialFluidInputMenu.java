/*
 * Runs the container for a spatial fluid input, showing configured fluid filter slots, runtime
 * tank contents and the player inventory, with no item slots for the machine. Each fluid slot is
 * synced as two ints, a fluid registry id and an amount. On the server these are read from the
 * block entity's storages; on the client they are written into mirror arrays and turned back into
 * FluidStacks by fluidFromData. Shift-clicking a fluid container copies its fluid into a
 * configured slot. The item itself is never moved, and configured slots change only on the server,
 * where a block entity is present.
 */
package com.selrevia.ae2craftingmodules.menu;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.blockentity.SpatialFluidInputBlockEntity;
import com.selrevia.ae2craftingmodules.inventory.ModuleFluidStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;

import org.jetbrains.annotations.Nullable;

public class SpatialFluidInputMenu extends AbstractSpatialModuleMenu {
    /**
     * On the client this comes from the open buffer; on the server, from the block entity.
     */
    private final BlockPos blockPos;
    /**
     * Client-side mirrors filled by the data slots' set(). On the client the slot accessors read
     * these arrays; on the server getConfiguredFluid reads the block entity's storage.
     */
    private final int[] configuredFluidIds = new int[SpatialFluidInputBlockEntity.CONFIG_SLOTS];
    /**
     * Indexed by slot number; these are written only through DataSlot.set.
     */
    private final int[] configuredAmounts = new int[SpatialFluidInputBlockEntity.CONFIG_SLOTS];
    private final int[] runtimeFluidIds = new int[SpatialFluidInputBlockEntity.RUNTIME_TANKS];
    private final int[] runtimeAmounts = new int[SpatialFluidInputBlockEntity.RUNTIME_TANKS];
    /**
     * Null on the client, which is how the accessors choose between live storage and the mirrors.
     */
    @Nullable
    private final SpatialFluidInputBlockEntity blockEntity;

    public SpatialFluidInputMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf data) {
        this(containerId, playerInventory, null, data.readBlockPos(), ContainerLevelAccess.NULL);
    }

    public SpatialFluidInputMenu(int containerId, Inventory playerInventory, SpatialFluidInputBlockEntity blockEntity) {
        this(containerId, playerInventory, blockEntity, blockEntity.getBlockPos(), ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos()));
    }

    private SpatialFluidInputMenu(int containerId,
                                  Inventory playerInventory,
                                  @Nullable SpatialFluidInputBlockEntity blockEntity,
                                  BlockPos blockPos,
                                  ContainerLevelAccess access) {
        super(Ae2craftingmodules.SPATIAL_FLUID_INPUT_MENU.get(), containerId, access);
        this.blockEntity = blockEntity;
        this.blockPos = blockPos.immutable();
        // Data slots are registered before the player inventory, so slot indices cover only the
        // player inventory, and both sides register in the same order.
        this.addFluidData(blockEntity);
        this.addPlayerInventory(playerInventory, 16, 112);
    }

    public BlockPos getBlockPos() {
        return this.blockPos;
    }

    /**
     * The server returns the stored stack directly; the client rebuilds it from the mirrored id
     * and amount.
     */
    public FluidStack getConfiguredFluid(int slot) {
        if (this.blockEntity != null) {
            return this.blockEntity.getConfiguredInputs().getStack(slot);
        }
        return this.fluidFromData(this.configuredFluidIds, this.configuredAmounts, slot);
    }

    public FluidStack getRuntimeFluid(int slot) {
        // Always read from the mirror arrays.
        return this.fluidFromData(this.runtimeFluidIds, this.runtimeAmounts, slot);
    }

    public void setConfiguredFluid(int slot, FluidStack stack) {
        // Ignored on the client and for out-of-range slots. On the server the write is followed by
        // broadcastChanges, which sends the new id and amount right away.
        if (this.blockEntity == null || slot < 0 || slot >= SpatialFluidInputBlockEntity.CONFIG_SLOTS) {
            return;
        }
        this.blockEntity.getConfiguredInputs().setStack(slot, stack);
        this.broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Both paths return EMPTY, so the clicked item never moves and the quick-move loop stops.
        if (this.copyFluidContainerToGhostSlot(slotIndex)) {
            return ItemStack.EMPTY;
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, Ae2craftingmodules.SPATIAL_FLUID_INPUT.get());
    }

    /**
     * Every menu slot belongs to the player. Items holding no fluid give an empty Optional, which
     * results in false.
     */
    private boolean copyFluidContainerToGhostSlot(int sourceSlotIndex) {
        if (sourceSlotIndex < 0 || sourceSlotIndex >= this.slots.size()) {
            return false;
        }

        Slot sourceSlot = this.slots.get(sourceSlotIndex);
        if (!sourceSlot.hasItem()) {
            return false;
        }

        return FluidUtil.getFluidContained(sourceSlot.getItem())
                .map(this::copyFluidToGhostSlot)
                .orElse(false);
    }

    /**
     * A configured slot with the same fluid and components is reused first, so one fluid is not
     * listed twice; otherwise the first empty slot is taken. Example: slot 0 holds water and slot
     * 1 is empty, so shift-clicking a lava container writes a copy of its lava stack, at the
     * contained amount, into slot 1. If every slot holds a different fluid, nothing changes.
     */
    private boolean copyFluidToGhostSlot(FluidStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        int slot = this.findMatchingConfiguredFluid(stack);
        if (slot < 0) {
            slot = this.findEmptyConfiguredFluid();
        }

        if (slot < 0) {
            return false;
        }

        this.setConfiguredFluid(slot, stack.copy());
        return true;
    }

    private int findMatchingConfiguredFluid(FluidStack stack) {
        for (int slot = 0; slot < SpatialFluidInputBlockEntity.CONFIG_SLOTS; slot++) {
            FluidStack configured = this.getConfiguredFluid(slot);
            // Empty configured slots are skipped here; findEmptyConfiguredFluid picks them up
            // instead.
            if (!configured.isEmpty() && FluidStack.isSameFluidSameComponents(configured, stack)) {
                return slot;
            }
        }
        return -1;
    }

    private int findEmptyConfiguredFluid() {
        for (int slot = 0; slot < SpatialFluidInputBlockEntity.CONFIG_SLOTS; slot++) {
            if (this.getConfiguredFluid(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    private FluidStack fluidFromData(int[] ids, int[] amounts, int slot) {
        // A bad slot index or an amount of zero or less gives EMPTY, which is why empty tanks,
        // synced with amount 0, read as empty.
        if (slot < 0 || slot >= ids.length || amounts[slot] <= 0) {
            return FluidStack.EMPTY;
        }

        // An id that maps to no fluid, or to Fluids.EMPTY, also gives EMPTY. Example: an id for
        // water with amount 500 gives a 500 mB water stack.
        Fluid fluid = BuiltInRegistries.FLUID.byId(ids[slot]);
        if (fluid == null || fluid == Fluids.EMPTY) {
            return FluidStack.EMPTY;
        }
        return new FluidStack(fluid, amounts[slot]);
    }

    /**
     * Both storages are null on the client, so there get only returns empty values and the data
     * arrives through set. Configured slots are registered before runtime tanks so the data
     * indices line up on both sides.
     */
    private void addFluidData(@Nullable SpatialFluidInputBlockEntity blockEntity) {
        ModuleFluidStorage configured = blockEntity == null ? null : blockEntity.getConfiguredInputs();
        ModuleFluidStorage runtime = blockEntity == null ? null : blockEntity.getRuntimeTanks();

        for (int slot = 0; slot < SpatialFluidInputBlockEntity.CONFIG_SLOTS; slot++) {
            this.addFluidSlotData(configured, this.configuredFluidIds, this.configuredAmounts, slot);
        }
        for (int slot = 0; slot < SpatialFluidInputBlockEntity.RUNTIME_TANKS; slot++) {
            this.addFluidSlotData(runtime, this.runtimeFluidIds, this.runtimeAmounts, slot);
        }
    }

    /**
     * Registers two data slots for one fluid slot, the id first and the amount second, capturing
     * the storage, arrays and slot index in the anonymous classes.
     */
    private void addFluidSlotData(@Nullable ModuleFluidStorage storage, int[] ids, int[] amounts, int slot) {
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                FluidStack stack = storage == null ? FluidStack.EMPTY : storage.getStack(slot);
                // An empty stack is sent as the registry id of Fluids.EMPTY rather than a separate
                // marker.
                return stack.isEmpty() ? BuiltInRegistries.FLUID.getId(Fluids.EMPTY) : BuiltInRegistries.FLUID.getId(stack.getFluid());
            }

            @Override
            public void set(int value) {
                ids[slot] = value;
            }
        });
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                FluidStack stack = storage == null ? FluidStack.EMPTY : storage.getStack(slot);
                // The amount of an empty stack is 0, which fluidFromData turns back into EMPTY.
                return stack.getAmount();
            }

            @Override
            public void set(int value) {
                amounts[slot] = value;
            }
        });
    }
}
