/*
 * Hosts a block with one drive slot, 18 input slots, an internal FE buffer and an AE2 grid node
 * that needs a channel and connects on every side. The node is created on the first server tick
 * after the block entity is loaded, and destroyed on removal or chunk unload. Its listener marks
 * the block dirty so the node's own data gets saved. Each server tick only resets the work
 * progress and rate to zero. A conversion routine pays for each item first from the internal
 * buffer and then from the ME network, and moves input items one at a time into the drive. Getters
 * feed the menu, and items, energy, progress and node data persist in NBT.
 */
package com.selrevia.ae2craftingmodules.qrd.blockentity;

import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.util.AECableType;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.Config;
import com.selrevia.ae2craftingmodules.qrd.integration.Ae2GridAdapter;
import com.selrevia.ae2craftingmodules.qrd.inventory.QRDEnergyStorage;
import com.selrevia.ae2craftingmodules.qrd.inventory.RestrictedItemStackHandler;
import com.selrevia.ae2craftingmodules.qrd.item.DriveData;
import com.selrevia.ae2craftingmodules.qrd.item.DriveTier;
import com.selrevia.ae2craftingmodules.qrd.menu.QuantumLoaderMenu;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Acts as the menu provider for QuantumLoaderMenu, as the in-world node host that AE2 cables
 * query, and as the action host that reports the same node.
 */
public class QuantumLoaderBlockEntity extends BlockEntity implements MenuProvider, IInWorldGridNodeHost, IActionHost {
    public static final int DRIVE_SLOT = 0;
    public static final int INPUT_START = 1;
    public static final int INPUT_SLOTS = 18;
    /**
     * Slot 0 holds the drive and slots 1 through 18 are inputs, so SLOT_COUNT is 0 + 1 + 18 = 19.
     */
    public static final int SLOT_COUNT = DRIVE_SLOT + 1 + INPUT_SLOTS;

    /**
     * AE2 calls onSaveChanges when the node's own data changes, and marking the block entity dirty
     * is what gets saveAdditional to write that data.
     */
    private static final IGridNodeListener<QuantumLoaderBlockEntity> NODE_LISTENER = new IGridNodeListener<>() {
        @Override
        public void onSaveChanges(QuantumLoaderBlockEntity nodeOwner, IGridNode node) {
            nodeOwner.setChanged();
        }
    };

    /**
     * Every insert is filtered per slot by isItemValid, and content changes mark the block entity
     * dirty.
     */
    private final RestrictedItemStackHandler items = new RestrictedItemStackHandler(SLOT_COUNT, this::isItemValid, this::setChanged);
    /**
     * The internal FE buffer. consumeWorkEnergy draws from it before touching the network, and its
     * stored amount is saved as a plain int under "energy".
     */
    private final QRDEnergyStorage energy = new QRDEnergyStorage(2_000_000, 131_072, this::setChanged);
    /**
     * The node draws 1.0 idle power, accepts cables on all six directions and stores its data
     * under the "grid" tag name.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, NODE_LISTENER)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setIdlePowerUsage(1.0D)
            .setInWorldNode(true)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setTagName("grid");

    /**
     * workEnergy is FE gathered toward the next unit conversion. lastWorkRate is the FE drawn in
     * the latest pass and is shown as the rate.
     */
    private int workEnergy;
    private int lastWorkRate;

    public QuantumLoaderBlockEntity(BlockPos pos, BlockState blockState) {
        super(Ae2craftingmodules.QUANTUM_LOADER_BE.get(), pos, blockState);
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        // Node creation is deferred to the first tick because the level and position are not yet
        // usable when the block entity is only being attached.
        GridHelper.onFirstTick(this, QuantumLoaderBlockEntity::onFirstTick);
    }

    private void onFirstTick() {
        // Only the server builds the grid node; the client never joins a grid.
        if (level != null && !level.isClientSide()) {
            // The stack is what AE2 shows for this node.
            mainNode.setVisualRepresentation(Ae2craftingmodules.QUANTUM_LOADER_ITEM.get().getDefaultInstance());
            mainNode.create(level, worldPosition);
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState state, QuantumLoaderBlockEntity blockEntity) {
        if (!level.isClientSide()) {
            // The ticker runs on both sides, but the client side does nothing.
            blockEntity.serverTick(level);
        }
    }

    // The tick does no loading; it only clears any leftover work progress.
    private void serverTick(Level level) {
        // The check happens before zeroing, so the chunk is marked dirty only on the tick that
        // actually clears something, not on every tick.
        boolean changed = lastWorkRate != 0 || workEnergy != 0;
        lastWorkRate = 0;
        workEnergy = 0;
        if (changed) {
            setChanged();
        }
    }

    private void legacyServerTick(Level level) {
        ItemStack drive = items.getStackInSlot(DRIVE_SLOT);
        DriveTier tier = DriveData.tier(drive).orElse(null);
        // A slot without a recognised drive tier, or a full drive, drops any partial progress.
        if (tier == null || DriveData.remainingUnits(drive) <= 0L) {
            lastWorkRate = 0;
            workEnergy = 0;
            return;
        }

        // The number of conversions this pass is the smallest of three values: the tier's per-tick
        // cap, the drive's free units and the loadable input items. For example, a cap of 4, 100
        // free units and 2 items gives 2.
        long possibleConversions = Math.min(tier.maxLoaderConversionsPerTick(),
                Math.min(DriveData.remainingUnits(drive), countLoadableInputItems(tier.maxLoaderConversionsPerTick())));
        if (possibleConversions <= 0L) {
            lastWorkRate = 0;
            return;
        }

        // Energy is only bought up to what the possible conversions can use. For example, with
        // 1000 FE per unit, 2 conversions, 500 FE already held and 800 FE per tick, the budget is
        // min(800, 2000 - 500) = 800. Once workEnergy reaches 2000 the budget is 0.
        long maxBufferedEnergy = possibleConversions * tier.fePerResourceUnit();
        int budget = workEnergy >= maxBufferedEnergy
                ? 0
                : (int) Math.min(tier.loaderFePerTick(), Math.min(Integer.MAX_VALUE, maxBufferedEnergy - workEnergy));
        int consumed = budget <= 0 ? 0 : consumeWorkEnergy(budget);
        // The pass stops only when nothing was drawn and the held energy cannot pay for a single
        // unit. Already buffered energy can still convert without new power.
        if (consumed <= 0 && workEnergy < tier.fePerResourceUnit()) {
            lastWorkRate = 0;
            return;
        }

        workEnergy += consumed;
        lastWorkRate = consumed;
        int conversions = 0;
        // Each iteration moves one item from the lowest loadable input slot, and ends on low
        // energy, a full drive or the per-tick cap.
        while (workEnergy >= tier.fePerResourceUnit() && DriveData.remainingUnits(drive) > 0L && conversions < tier.maxLoaderConversionsPerTick()) {
            int inputSlot = firstLoadableInput();
            if (inputSlot < 0) {
                break;
            }
            ItemStack input = items.getStackInSlot(inputSlot);
            ItemStack unit = input.copyWithCount(1);
            // If the drive refuses the unit, the held energy is discarded and the item stays in
            // its slot.
            if (!DriveData.addResourceUnit(drive, unit)) {
                workEnergy = 0;
                break;
            }
            input.shrink(1);
            // The shrunken stack is written back through the handler rather than only changed in
            // place.
            items.setStackInSlot(inputSlot, input);
            workEnergy -= tier.fePerResourceUnit();
            conversions++;
        }
        setChanged();
    }

    /**
     * Sums loadable items over the input slots and stops scanning once the limit is met; the
     * result never exceeds the limit. For example, a limit of 4 with 3 items and then 64 items
     * gives 67, capped to 4.
     */
    private long countLoadableInputItems(long limit) {
        long count = 0L;
        for (int slot = INPUT_START; slot < SLOT_COUNT && count < limit; slot++) {
            ItemStack stack = items.getStackInSlot(slot);
            if (!stack.isEmpty() && isLoadableResource(stack)) {
                count += stack.getCount();
            }
        }
        return Math.min(count, limit);
    }

    /**
     * Returns the lowest input slot holding a loadable stack, or -1 when none does.
     */
    private int firstLoadableInput() {
        for (int slot = INPUT_START; slot < SLOT_COUNT; slot++) {
            ItemStack stack = items.getStackInSlot(slot);
            if (!stack.isEmpty() && isLoadableResource(stack)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * The drive slot takes only drives; every other slot takes loadable resources.
     */
    private boolean isItemValid(int slot, ItemStack stack) {
        if (slot == DRIVE_SLOT) {
            return DriveData.isDrive(stack);
        }
        return isLoadableResource(stack);
    }

    private boolean isLoadableResource(ItemStack stack) {
        // Empty stacks, items the drive code marks as denied internal items, and items the config
        // disallows are all rejected.
        return !stack.isEmpty() && !DriveData.isDeniedInternalItem(stack) && Config.isQrdResourceAllowed(stack);
    }

    private int consumeWorkEnergy(int budget) {
        // The internal buffer pays first, and only the shortfall is requested from the network.
        // The returned total may still be below the budget.
        int consumed = energy.consume(budget);
        if (consumed < budget) {
            consumed += Ae2GridAdapter.consumeNetworkEnergy(mainNode, budget - consumed);
        }
        return consumed;
    }

    public RestrictedItemStackHandler items() {
        return items;
    }

    public QRDEnergyStorage energy() {
        return energy;
    }

    public int availableEnergy() {
        // The sum is taken in long and clamped, so a large network store cannot overflow the int
        // returned to the menu.
        long available = (long) energy.getEnergyStored() + Ae2GridAdapter.storedNetworkEnergy(mainNode);
        return (int) Math.min(Integer.MAX_VALUE, available);
    }

    public int maxAvailableEnergy() {
        int networkMax = Ae2GridAdapter.maxNetworkEnergy(mainNode);
        // When the network reports no maximum (zero or less), only the internal capacity counts.
        if (networkMax <= 0) {
            return energy.getMaxEnergyStored();
        }
        long max = (long) energy.getMaxEnergyStored() + networkMax;
        return (int) Math.min(Integer.MAX_VALUE, max);
    }

    public boolean networkPowered() {
        return Ae2GridAdapter.isNetworkPowered(mainNode);
    }

    public int workEnergy() {
        return workEnergy;
    }

    public int workTarget() {
        // With no drive the target defaults to 1, so the progress bar always has a positive
        // divisor.
        return DriveData.tier(items.getStackInSlot(DRIVE_SLOT)).map(DriveTier::fePerResourceUnit).orElse(1);
    }

    public int workRate() {
        return lastWorkRate;
    }

    public long loadedUnits() {
        return DriveData.totalUnits(items.getStackInSlot(DRIVE_SLOT));
    }

    public long capacity() {
        // Without a drive the capacity is 0.
        return DriveData.tier(items.getStackInSlot(DRIVE_SLOT)).map(DriveTier::capacity).orElse(0L);
    }

    public void dropContents(Level level, BlockPos pos) {
        // Each slot is dropped and then emptied, so a second call drops nothing again.
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(slot));
            items.setStackInSlot(slot, ItemStack.EMPTY);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The node restores its own data from the same tag it saved to.
        mainNode.loadFromNBT(tag);
        items.deserializeNBT(registries, tag.getCompound("items"));
        energy.setEnergy(tag.getInt("energy"));
        // Work progress and rate are restored as they were saved, and the next server tick clears
        // them.
        workEnergy = tag.getInt("work_energy");
        lastWorkRate = tag.getInt("work_rate");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        mainNode.saveToNBT(tag);
        tag.put("items", items.serializeNBT(registries));
        tag.putInt("energy", energy.getEnergyStored());
        tag.putInt("work_energy", workEnergy);
        tag.putInt("work_rate", lastWorkRate);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ae2craftingmodules.quantum_loader_computer");
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Both removal and chunk unload destroy the node, so the grid keeps no node for a block
        // that is gone.
        mainNode.destroy();
    }

    public void onChunkUnloaded() {
        mainNode.destroy();
    }

    @Nullable
    @Override
    public IGridNode getGridNode(Direction dir) {
        // The same node is returned for every direction, which matches its exposure on all sides.
        return mainNode.getNode();
    }

    @Override
    public AECableType getCableConnectionType(Direction dir) {
        // Cables attach to this block as smart cables.
        return AECableType.SMART;
    }

    @Nullable
    @Override
    public IGridNode getActionableNode() {
        return mainNode.getNode();
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new QuantumLoaderMenu(containerId, inventory, this);
    }
}
