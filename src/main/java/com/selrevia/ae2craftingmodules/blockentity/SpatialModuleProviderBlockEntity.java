/*
 * Runs an AE2 crafting provider that executes patterns inside the spatial storage plots held in
 * nine disk slots. Inserting or changing a disk queues a delayed scan. The scan deploys the plot
 * into a SpatialExecutionArea, records its input and output blocks as a SpatialModuleManifest and
 * writes the plot back. Every AVAILABLE manifest with a distinct template fingerprint is
 * advertised as a pattern. pushPattern deploys one or more matching plots, fills their input
 * blocks and registers an ActiveCraft per slot, and serverTick drains output blocks into the ME
 * network until the expected counts are met or a limit is hit, then saves each plot back. Running
 * crafts are not persisted: saving turns them into pending recoveries that the first tick after
 * loading writes back and marks STUCK.
 */
package com.selrevia.ae2craftingmodules.blockentity;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.util.AECableType;
import appeng.items.storage.SpatialPlotInfo;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.Config;
import com.selrevia.ae2craftingmodules.crafting.SpatialModuleIssue;
import com.selrevia.ae2craftingmodules.crafting.SpatialModuleManifest;
import com.selrevia.ae2craftingmodules.crafting.SpatialModuleStatus;
import com.selrevia.ae2craftingmodules.crafting.SpatialPatternDetails;
import com.selrevia.ae2craftingmodules.inventory.ModuleFluidStorage;
import com.selrevia.ae2craftingmodules.inventory.ModuleItemStorage;
import com.selrevia.ae2craftingmodules.menu.SpatialModuleProviderMenu;
import com.selrevia.ae2craftingmodules.spatial.SpatialCellAdapter;
import com.selrevia.ae2craftingmodules.spatial.SpatialExecutionArea;
import com.selrevia.ae2craftingmodules.spatial.SpatialTemplateSnapshot;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Besides being the block entity, it is its own grid node host, action host and crafting provider.
 * mainNode registers this instance as the ICraftingProvider service, so AE2 calls
 * getAvailablePatterns and pushPattern on it directly. manifests, activeCrafts and pendingScans
 * are all keyed by disk slot index, 0 to DISK_SLOTS - 1.
 */
public class SpatialModuleProviderBlockEntity extends BlockEntity implements MenuProvider, IInWorldGridNodeHost, IActionHost, ICraftingProvider {
    /**
     * Sizes pendingScans, every per-slot loop and the slot range checks in markSlotForScan and
     * loadAdditional.
     */
    public static final int DISK_SLOTS = 9;

    /**
     * Ticks a queued scan waits before running. markSlotForScan starts the countdown only when
     * none is running, so marking more slots during a countdown does not push the scan back.
     */
    private static final int AUTOSCAN_DELAY_TICKS = 10;

    /**
     * onStateChanged asks for pattern advertisement again on any node state change, and
     * onSaveChanges marks the block entity dirty so node data gets saved.
     */
    private static final IGridNodeListener<SpatialModuleProviderBlockEntity> NODE_LISTENER = new IGridNodeListener<>() {
        @Override
        public void onSaveChanges(SpatialModuleProviderBlockEntity nodeOwner, IGridNode node) {
            nodeOwner.setChanged();
        }

        @Override
        public void onStateChanged(SpatialModuleProviderBlockEntity nodeOwner, IGridNode node, State state) {
            nodeOwner.refreshPatterns();
        }
    };

    /**
     * Accepts only stacks that pass SpatialCellAdapter.isSpatialCell, and reports every slot
     * change to onDiskSlotChanged, which ignores changes made while suppressDiskChangeCallbacks is
     * set.
     */
    private final ModuleItemStorage diskInventory = new ModuleItemStorage(DISK_SLOTS, this::onDiskSlotChanged,
            SpatialCellAdapter::isSpatialCell, 1);
    /**
     * Latest scan result or runtime state per slot. reconcileDiskSlots queues a scan for any slot
     * that holds a disk but has no entry.
     */
    private final Map<Integer, SpatialModuleManifest> manifests = new HashMap<>();
    /**
     * A key here locks the slot through isSlotActive and forces its status to BUSY in getStatusId.
     */
    private final Map<Integer, ActiveCraft> activeCrafts = new HashMap<>();
    /**
     * Recoveries read from NBT. recoverInterruptedCraft handles them on the first tick and then
     * clears the list.
     */
    private final List<PendingRecovery> pendingRecoveries = new ArrayList<>();
    /**
     * Slots waiting for tickPendingScans. A flag is cleared just before its slot is scanned, or
     * when a craft starts in that slot.
     */
    private final boolean[] pendingScans = new boolean[DISK_SLOTS];

    /**
     * Needs a channel, draws 1.0 idle power, connects on every side and saves under the grid tag.
     * The node itself is created in onFirstTick.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, NODE_LISTENER)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setIdlePowerUsage(1.0)
            .setInWorldNode(true)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setTagName("grid")
            .addService(ICraftingProvider.class, this);

    /**
     * Countdown to the next scan pass; -1 means no countdown is running.
     */
    private int scanDelayTicks = -1;
    /**
     * Progress of the most recent craft, for the menu. failActive keeps it so the menu still shows
     * how far a failed craft got, and completeActive resets it to -1, 0 and 0.
     */
    private int lastProgressSlot = -1;
    private int lastProgressDone;
    private int lastProgressExpected;
    /**
     * Mirrors the last value passed to setProviderChunkForced and is saved and loaded with the
     * block.
     */
    private boolean providerChunkForced;
    /**
     * Set by transitionDisk while it rewrites a slot, so onDiskSlotChanged does not treat that
     * write as a newly inserted disk.
     */
    private boolean suppressDiskChangeCallbacks;
    /**
     * When set, pushPattern routes single-craft requests through pushFillPattern instead of the
     * parallel lane path.
     */
    private boolean batchInputMode;

    public SpatialModuleProviderBlockEntity(BlockPos pos, BlockState blockState) {
        super(Ae2craftingmodules.SPATIAL_MODULE_PROVIDER_BE.get(), pos, blockState);
    }

    /**
     * Static entry point for the block's ticker. All work happens in the instance serverTick,
     * which returns early on the client.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, SpatialModuleProviderBlockEntity blockEntity) {
        blockEntity.serverTick();
    }

    public ModuleItemStorage getDiskInventory() {
        return diskInventory;
    }

    /**
     * Status priority: BUSY for a running craft, then EMPTY, then SCANNING while a scan is queued,
     * then the manifest's own status. A disk with no manifest reports the status of an INVALID
     * NOT_SCANNED manifest that is built on the fly.
     */
    public int getStatusId(int slot) {
        if (isSlotActive(slot)) {
            return SpatialModuleStatus.BUSY.id();
        }

        ItemStack disk = diskInventory.getStack(slot);
        if (disk.isEmpty()) {
            return SpatialModuleStatus.EMPTY.id();
        }
        if (pendingScans[slot]) {
            return SpatialModuleStatus.SCANNING.id();
        }

        return manifests.getOrDefault(slot, invalid(slot, SpatialModuleIssue.NOT_SCANNED)).status().id();
    }

    /**
     * Returns NONE for slots without a manifest, so an empty slot and a healthy slot report the
     * same issue id.
     */
    public int getIssueId(int slot) {
        SpatialModuleManifest manifest = manifests.get(slot);
        return manifest == null ? SpatialModuleIssue.NONE.id() : manifest.issue().id();
    }

    /**
     * Prefers the plot id recorded at scan time. A missing or negative one falls back to reading
     * the disk, which covers slots that have not been scanned yet.
     */
    public int getPlotIdForMenu(int slot) {
        SpatialModuleManifest manifest = manifests.get(slot);
        if (manifest != null && manifest.plotId() >= 0) {
            return manifest.plotId();
        }
        return SpatialCellAdapter.getPlotId(diskInventory.getStack(slot));
    }

    public int getConfiguredInputCountForMenu(int slot) {
        SpatialModuleManifest manifest = manifests.get(slot);
        // Counts configured input stacks as the manifest totals them, across its input endpoints.
        return manifest == null ? 0 : manifest.totalConfiguredInputStacks();
    }

    public int getConfiguredOutputCountForMenu(int slot) {
        SpatialModuleManifest manifest = manifests.get(slot);
        return manifest == null ? 0 : manifest.outputEndpoints().size();
    }

    /**
     * Returns the numeric item registry id of the manifest's primary output. There is -1 when
     * there is no manifest or the output is empty, so the answer always fits in an int.
     */
    public int getFirstOutputItemIdForMenu(int slot) {
        SpatialModuleManifest manifest = manifests.get(slot);
        if (manifest == null) {
            return -1;
        }

        ItemStack stack = manifest.primaryOutput();
        return stack.isEmpty() ? -1 : BuiltInRegistries.ITEM.getId(stack.getItem());
    }

    public int getFirstOutputCountForMenu(int slot) {
        SpatialModuleManifest manifest = manifests.get(slot);
        if (manifest == null) {
            return 0;
        }

        ItemStack stack = manifest.primaryOutput();
        return stack.isEmpty() ? 0 : stack.getCount();
    }

    /**
     * A running craft reports its summed export progress. Any other slot reports the saved
     * last-progress values only if it was the last slot to make progress, and 0 otherwise.
     */
    public int getProgressDoneForMenu(int slot) {
        ActiveCraft craft = activeCrafts.get(slot);
        if (craft != null) {
            return activeOutputProgressDone(craft);
        }
        return slot == lastProgressSlot ? lastProgressDone : 0;
    }

    /**
     * Mirrors getProgressDoneForMenu. For a running craft the expected total can grow while it
     * runs, because pushFillPattern appends inputs to it.
     */
    public int getProgressExpectedForMenu(int slot) {
        ActiveCraft craft = activeCrafts.get(slot);
        if (craft != null) {
            return expectedOutputTotal(craft);
        }
        return slot == lastProgressSlot ? lastProgressExpected : 0;
    }

    /**
     * Server side only. Each occupied slot is queued and then shows SCANNING, unless a craft is
     * running in it.
     */
    public void rescanAll() {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (int slot = 0; slot < DISK_SLOTS; slot++) {
            if (!diskInventory.getStack(slot).isEmpty()) {
                markSlotForScan(slot);
            }
        }
    }

    public boolean isBatchInputMode() {
        return batchInputMode;
    }

    /**
     * Server side only, and saved through setChanged. pushPattern reads the mode on every call, so
     * a toggle affects only later pushes.
     */
    public void toggleInputMode() {
        if (level != null && !level.isClientSide()) {
            batchInputMode = !batchInputMode;
            setChanged();
        }
    }

    /**
     * An emptied slot is cleared at once instead of being queued. For an occupied slot the flag is
     * set, but the manifest becomes SCANNING only when no craft runs there, so a running craft
     * keeps its BUSY manifest until it ends. refreshPatterns follows because a SCANNING manifest
     * is no longer advertised.
     */
    private void markSlotForScan(int slot) {
        if (slot < 0 || slot >= DISK_SLOTS) {
            return;
        }

        if (diskInventory.getStack(slot).isEmpty()) {
            pendingScans[slot] = false;
            manifests.remove(slot);
            refreshPatterns();
            setChanged();
            return;
        }

        pendingScans[slot] = true;
        if (!isSlotActive(slot)) {
            manifests.put(slot, scanning(slot));
        }
        if (scanDelayTicks < 0) {
            scanDelayTicks = AUTOSCAN_DELAY_TICKS;
        }
        setChanged();
        refreshPatterns();
    }

    /**
     * Each failure exit stores an INVALID manifest that names the first check to fail. The checks
     * run in this order: spatial cell, stored plot, deployment, endpoint blocks present, endpoint
     * blocks configured. Only a deployed plot with at least one configured item or fluid input and
     * at least one configured output becomes AVAILABLE.
     */
    private void scanSlot(int slot) {
        ItemStack disk = diskInventory.getStack(slot);
        if (disk.isEmpty()) {
            manifests.remove(slot);
            return;
        }

        if (!SpatialCellAdapter.isSpatialCell(disk)) {
            manifests.put(slot, invalid(slot, SpatialModuleIssue.NOT_SPATIAL_CELL));
            return;
        }

        SpatialPlotInfo plotInfo = SpatialCellAdapter.getPlotInfo(disk);
        int plotId = SpatialCellAdapter.getPlotId(disk);
        String diskIdentity = SpatialCellAdapter.getDiskIdentity(disk);
        // A disk without plot info, or with a negative plot id, has nothing to deploy, so no area
        // is acquired.
        if (plotInfo == null || plotId < 0) {
            manifests.put(slot, invalid(slot, SpatialModuleIssue.EMPTY_DISK));
            return;
        }

        // This two-argument acquire is used only when scanning. prepareCraft and
        // recoverInterruptedCraft pass slot + 1 as a third argument.
        SpatialExecutionArea area = SpatialExecutionArea.acquire(worldPosition, plotInfo.size());
        boolean deployed = false;
        try {
            // Clearing the area first keeps blocks from an earlier deployment from being counted
            // as endpoints of this plot.
            area.clearToEmptyFrame();
            deployed = transitionDisk(slot, area);
            if (!deployed) {
                manifests.put(slot, invalid(slot, plotId, diskIdentity, plotInfo.size(),
                        SpatialModuleIssue.SCAN_TRANSITION_FAILED));
                return;
            }

            EndpointScan endpoints = scanEndpoints(area);
            // Block presence is checked before configuration, so a plot with no endpoint blocks
            // gets a different issue from a plot whose blocks are merely unconfigured.
            if (endpoints.inputs().isEmpty() && endpoints.fluidInputs().isEmpty()) {
                manifests.put(slot, invalid(slot, plotId, diskIdentity, plotInfo.size(), SpatialModuleIssue.NO_INPUT_BLOCKS));
                return;
            }
            if (endpoints.outputs().isEmpty()) {
                manifests.put(slot, invalid(slot, plotId, diskIdentity, plotInfo.size(), SpatialModuleIssue.NO_OUTPUT_BLOCKS));
                return;
            }

            List<SpatialModuleManifest.InputEndpoint> inputRoutes = buildInputEndpoints(endpoints);
            List<SpatialModuleManifest.FluidInputEndpoint> fluidInputRoutes = buildFluidInputEndpoints(endpoints);
            List<SpatialModuleManifest.OutputEndpoint> outputRoutes = buildOutputEndpoints(endpoints);

            // The build steps drop blocks with an empty configuration, so a plot can contain
            // endpoint blocks and still have no routes.
            if (inputRoutes.isEmpty() && fluidInputRoutes.isEmpty()) {
                manifests.put(slot, invalid(slot, plotId, diskIdentity, plotInfo.size(), SpatialModuleIssue.NO_CONFIGURED_INPUTS));
                return;
            }
            if (outputRoutes.isEmpty()) {
                manifests.put(slot, invalid(slot, plotId, diskIdentity, plotInfo.size(), SpatialModuleIssue.NO_CONFIGURED_OUTPUTS));
                return;
            }

            // The fingerprint is taken while the plot is still deployed. Slots whose plots give
            // the same fingerprint count as one template: they share a single advertised pattern
            // and split its crafts between them.
            String templateFingerprint = SpatialTemplateSnapshot.fingerprintOnly(area, level.registryAccess());
            manifests.put(slot, new SpatialModuleManifest(slot, plotId, diskIdentity,
                    templateFingerprint,
                    plotInfo.size(), inputRoutes, fluidInputRoutes, outputRoutes,
                    SpatialModuleStatus.AVAILABLE, SpatialModuleIssue.NONE));
        } finally {
            // Save back only what was actually deployed. The area is closed on every path,
            // including early returns. A failed save-back leaves the plot unwritten, so the slot
            // is INVALID whatever the scan found.
            if (deployed && !transitionDisk(slot, area)) {
                manifests.put(slot, invalid(slot, plotId, diskIdentity, plotInfo.size(), SpatialModuleIssue.SAVE_BACK_FAILED));
            }
            area.close();
        }
    }

    /**
     * Walks every position from innerMin to innerMax inclusive and keeps the three endpoint block
     * entity types, with positions relative to innerMin. Each list is sorted by compareBlockPos,
     * which fixes the endpoint order. That order makes index i of a manifest endpoint list line up
     * with index i of the CraftSlice lists and of the ActiveCraft output arrays.
     */
    private EndpointScan scanEndpoints(SpatialExecutionArea area) {
        List<LocatedInput> inputs = new ArrayList<>();
        List<LocatedFluidInput> fluidInputs = new ArrayList<>();
        List<LocatedOutput> outputs = new ArrayList<>();

        // betweenClosed reuses one mutable position across iterations. relativePos builds a new
        // BlockPos, so stored positions do not shift as the loop advances.
        for (BlockPos pos : BlockPos.betweenClosed(area.innerMin(), area.innerMax())) {
            BlockEntity blockEntity = area.level().getBlockEntity(pos);
            BlockPos relativePos = relativePos(pos, area.innerMin());

            if (blockEntity instanceof SpatialInputBlockEntity input) {
                inputs.add(new LocatedInput(relativePos, input));
            } else if (blockEntity instanceof SpatialFluidInputBlockEntity fluidInput) {
                fluidInputs.add(new LocatedFluidInput(relativePos, fluidInput));
            } else if (blockEntity instanceof SpatialOutputBlockEntity output) {
                outputs.add(new LocatedOutput(relativePos, output));
            }
        }

        inputs.sort(Comparator.comparing(LocatedInput::relativePos, SpatialModuleProviderBlockEntity::compareBlockPos));
        fluidInputs.sort(Comparator.comparing(LocatedFluidInput::relativePos, SpatialModuleProviderBlockEntity::compareBlockPos));
        outputs.sort(Comparator.comparing(LocatedOutput::relativePos, SpatialModuleProviderBlockEntity::compareBlockPos));
        return new EndpointScan(inputs, fluidInputs, outputs);
    }

    /**
     * Drops blocks that have nothing configured, so they become no route and are not checked later
     * by validateInputEndpoints.
     */
    private List<SpatialModuleManifest.InputEndpoint> buildInputEndpoints(EndpointScan endpoints) {
        List<SpatialModuleManifest.InputEndpoint> inputRoutes = new ArrayList<>();
        for (LocatedInput input : endpoints.inputs()) {
            List<ItemStack> stacks = input.blockEntity().getConfiguredInputStacks();
            if (!stacks.isEmpty()) {
                inputRoutes.add(new SpatialModuleManifest.InputEndpoint(input.relativePos(), stacks));
            }
        }
        return inputRoutes;
    }

    /**
     * Same rule as buildInputEndpoints, for fluid input blocks: a block with no configured fluid
     * stacks is left out.
     */
    private List<SpatialModuleManifest.FluidInputEndpoint> buildFluidInputEndpoints(EndpointScan endpoints) {
        List<SpatialModuleManifest.FluidInputEndpoint> inputRoutes = new ArrayList<>();
        for (LocatedFluidInput input : endpoints.fluidInputs()) {
            List<FluidStack> stacks = input.blockEntity().getConfiguredInputStacks();
            if (!stacks.isEmpty()) {
                inputRoutes.add(new SpatialModuleManifest.FluidInputEndpoint(input.relativePos(), stacks));
            }
        }
        return inputRoutes;
    }

    /**
     * Keeps only output blocks with a non-empty configured output. Their order sets the index used
     * by expectedOutputs and outputProgress.
     */
    private List<SpatialModuleManifest.OutputEndpoint> buildOutputEndpoints(EndpointScan endpoints) {
        List<SpatialModuleManifest.OutputEndpoint> outputRoutes = new ArrayList<>();
        for (LocatedOutput output : endpoints.outputs()) {
            ItemStack stack = output.blockEntity().getConfiguredOutput();
            if (!stack.isEmpty()) {
                outputRoutes.add(new SpatialModuleManifest.OutputEndpoint(output.relativePos(), stack));
            }
        }
        return outputRoutes;
    }

    /**
     * Inverse of absolutePos: with innerMin (100, 64, 200), world position (102, 65, 200) maps to
     * (2, 1, 0). Because positions are stored relative, a manifest built in the scan area still
     * applies to whatever area a craft later deploys into.
     */
    private static BlockPos relativePos(BlockPos pos, BlockPos origin) {
        return new BlockPos(pos.getX() - origin.getX(), pos.getY() - origin.getY(), pos.getZ() - origin.getZ());
    }

    /**
     * Rebases a stored relative position on this area's innerMin, so (2, 1, 0) lands two blocks
     * east and one block up from that corner.
     */
    private static BlockPos absolutePos(SpatialExecutionArea area, BlockPos relativePos) {
        return area.innerMin().offset(relativePos.getX(), relativePos.getY(), relativePos.getZ());
    }

    /**
     * Sorts by y, then z, then x, ascending. (5, 0, 0) comes before (0, 1, 0) because its y is
     * lower, and (0, 0, 1) comes before (3, 0, 2) because its z is lower.
     */
    private static int compareBlockPos(BlockPos left, BlockPos right) {
        int y = Integer.compare(left.getY(), right.getY());
        if (y != 0) {
            return y;
        }
        int z = Integer.compare(left.getZ(), right.getZ());
        if (z != 0) {
            return z;
        }
        return Integer.compare(left.getX(), right.getX());
    }

    /**
     * Builds an INVALID manifest from what the disk itself reports, with size BlockPos.ZERO and no
     * endpoints. getStatusId also uses it for its NOT_SCANNED default.
     */
    private SpatialModuleManifest invalid(int slot, SpatialModuleIssue issue) {
        ItemStack disk = diskInventory.getStack(slot);
        return invalid(slot, SpatialCellAdapter.getPlotId(disk), SpatialCellAdapter.getDiskIdentity(disk),
                BlockPos.ZERO, issue);
    }

    private SpatialModuleManifest invalid(int slot, int plotId, String diskIdentity, BlockPos size, SpatialModuleIssue issue) {
        return new SpatialModuleManifest(slot, plotId, diskIdentity, "", size,
                List.of(), List.of(), List.of(),
                SpatialModuleStatus.INVALID, issue);
    }

    /**
     * Placeholder manifest shown while a scan is queued. loadAdditional queues any slot saved with
     * this status again.
     */
    private SpatialModuleManifest scanning(int slot) {
        ItemStack disk = diskInventory.getStack(slot);
        return new SpatialModuleManifest(slot, SpatialCellAdapter.getPlotId(disk),
                SpatialCellAdapter.getDiskIdentity(disk), "", BlockPos.ZERO,
                List.of(), List.of(), List.of(), SpatialModuleStatus.SCANNING, SpatialModuleIssue.NONE);
    }

    /**
     * Runs area.transition with the slot's disk, then puts that same stack back into the slot. The
     * same call both deploys a plot into an area and later writes it back, so the calls are paired
     * per area in scanSlot, prepareCraft, completeActive and the failure paths. The slot write
     * happens with suppressDiskChangeCallbacks set, so onDiskSlotChanged only marks the block
     * dirty and queues no rescan. The finally block clears the flag even if setStack throws.
     */
    private boolean transitionDisk(int slot, SpatialExecutionArea area) {
        ItemStack disk = diskInventory.getStack(slot);
        boolean result = area.transition(() -> disk, -1);
        suppressDiskChangeCallbacks = true;
        try {
            diskInventory.setStack(slot, disk);
        } finally {
            suppressDiskChangeCallbacks = false;
        }
        return result;
    }

    /**
     * Each tick first reconciles the disk slots, so a removed or swapped disk fails its craft
     * before any outputs are drained from it. Active crafts are advanced next, and queued scans
     * run last; tickPendingScans itself waits while any craft is active.
     */
    private void serverTick() {
        if (level == null || level.isClientSide()) {
            return;
        }

        reconcileDiskSlots();
        if (!activeCrafts.isEmpty()) {
            tickActiveCrafts();
        }
        tickPendingScans();
    }

    /**
     * Compares each slot's disk with its manifest on every tick, which catches changes that did
     * not come through onDiskSlotChanged. Active slots fail with DISK_CHANGED when the disk is
     * gone, is not a spatial cell, or no longer matches the manifest. Those use failActive with no
     * save-back. Idle slots are cleared, queued or marked INVALID by the branches below.
     */
    private void reconcileDiskSlots() {
        for (int slot = 0; slot < DISK_SLOTS; slot++) {
            ItemStack disk = diskInventory.getStack(slot);
            if (isSlotActive(slot)) {
                SpatialModuleManifest manifest = manifests.get(slot);
                if (disk.isEmpty() || !SpatialCellAdapter.isSpatialCell(disk)
                        || (manifest != null && !manifest.matchesDisk(disk))) {
                    ActiveCraft craft = activeCrafts.get(slot);
                    if (craft != null) {
                        failActive(craft, SpatialModuleIssue.DISK_CHANGED);
                    }
                }
                continue;
            }

            SpatialModuleManifest manifest = manifests.get(slot);
            // An emptied idle slot drops both its manifest and any queued scan. Patterns are
            // refreshed only if there was something to drop.
            if (disk.isEmpty()) {
                if (manifest != null || pendingScans[slot]) {
                    pendingScans[slot] = false;
                    manifests.remove(slot);
                    setChanged();
                    refreshPatterns();
                }
            } else if (manifest == null && !pendingScans[slot]) {
                markSlotForScan(slot);
            } else if (manifest != null && manifest.status() != SpatialModuleStatus.SCANNING
                    && !pendingScans[slot] && !manifest.matchesDisk(disk)) {
                manifests.put(slot, manifest.withStatus(SpatialModuleStatus.INVALID, SpatialModuleIssue.DISK_CHANGED));
                setChanged();
                refreshPatterns();
            }
        }
    }

    /**
     * Scans wait while any craft is active. After markSlotForScan sets the delay to 10, the next
     * ten calls count it down to 0. The eleventh call scans every queued slot, resets the delay to
     * -1 and asks for pattern advertisement again.
     */
    private void tickPendingScans() {
        if (!activeCrafts.isEmpty() || !hasPendingScans()) {
            return;
        }

        if (scanDelayTicks > 0) {
            scanDelayTicks--;
            return;
        }

        // All queued slots are scanned in the same tick, in slot order. Each scan deploys and
        // writes back its own plot before the next one starts.
        for (int slot = 0; slot < DISK_SLOTS; slot++) {
            if (pendingScans[slot]) {
                pendingScans[slot] = false;
                scanSlot(slot);
            }
        }

        scanDelayTicks = -1;
        setChanged();
        refreshPatterns();
    }

    /**
     * Besides answering, it resets scanDelayTicks to -1 when nothing is queued. A countdown left
     * over from slots that were since emptied therefore does not carry into the next
     * markSlotForScan.
     */
    private boolean hasPendingScans() {
        for (boolean pendingScan : pendingScans) {
            if (pendingScan) {
                return true;
            }
        }
        scanDelayTicks = -1;
        return false;
    }

    /**
     * Iterates over a copy because ticking a craft can complete or fail it, which removes it from
     * activeCrafts. The containsKey check skips a craft removed earlier in the same pass.
     */
    private void tickActiveCrafts() {
        for (ActiveCraft craft : new ArrayList<>(activeCrafts.values())) {
            if (!activeCrafts.containsKey(craft.slot())) {
                continue;
            }
            tickActiveCraft(craft);
        }
    }

    /**
     * ticks counts every tick since the craft started, and idleTicks counts ticks since the last
     * export progress. Both rise before any check, so a craft's first tick already counts as 1.
     */
    private void tickActiveCraft(ActiveCraft craft) {
        craft.ticks++;
        craft.idleTicks++;

        SpatialModuleManifest manifest = manifests.get(craft.slot());
        if (manifest == null) {
            failActiveWithSaveBack(craft, SpatialModuleIssue.ACTIVE_MANIFEST_MISSING);
            return;
        }

        // ActiveCraft starts with an empty progress array, so the first tick allocates one entry
        // per expected output. After that the lengths stay equal, because addExpectedOutputs keeps
        // the array length.
        if (craft.outputProgress.length != craft.expectedOutputs().length) {
            craft.outputProgress = new int[craft.expectedOutputs().length];
        }
        // The manifest may have been replaced while the craft ran. A different output count means
        // the endpoint indices no longer line up with the progress array.
        if (craft.expectedOutputs().length != manifest.outputEndpoints().size()) {
            failActiveWithSaveBack(craft, SpatialModuleIssue.ENDPOINT_LAYOUT_CHANGED);
            return;
        }

        // Progress is compared before and after draining, so only ticks that actually export items
        // reset idleTicks and update the menu progress.
        int progressBefore = activeOutputProgressDone(craft);
        OutputDrainState state = drainAvailableOutputs(craft, manifest);
        if (activeOutputProgressDone(craft) > progressBefore) {
            craft.idleTicks = 0;
            updateLastProgress(craft, manifest);
        }

        if (state == OutputDrainState.MISSING_ENDPOINT) {
            failActiveWithSaveBack(craft, SpatialModuleIssue.MISSING_OUTPUT_ENDPOINT);
            return;
        }

        // Runs after the missing-endpoint test, and drainAvailableOutputs looks up each endpoint
        // before checking its remaining count. A vanished or reconfigured output block therefore
        // fails the craft even when every expected item was already exported.
        if (allOutputsExported(craft, manifest)) {
            completeActive(craft, manifest);
            return;
        }

        // Two limits apply. Config.maxExecutionTicks caps the total ticks since the craft started,
        // and Config.executionTimeoutTicks caps the ticks without export progress. An idle timeout
        // reports OUTPUT_INSERT_BLOCKED only when the network refused items on this same tick.
        if (craft.ticks >= Config.maxExecutionTicks) {
            failActiveWithSaveBack(craft, SpatialModuleIssue.TIMEOUT);
        } else if (craft.idleTicks >= Config.executionTimeoutTicks) {
            failActiveWithSaveBack(craft, state == OutputDrainState.INSERT_BLOCKED
                    ? SpatialModuleIssue.OUTPUT_INSERT_BLOCKED
                    : SpatialModuleIssue.TIMEOUT);
        }
    }

    /**
     * Works through the output endpoints in manifest order. For each, it moves up to the remaining
     * expected count of the configured item from the output block's runtime inventory into the ME
     * network, in three steps: simulate, extract, then insert for real. Endpoints that are already
     * satisfied or hold nothing are skipped. The returned state tells tickActiveCraft whether to
     * fail with MISSING_ENDPOINT and which issue an idle timeout reports.
     */
    private OutputDrainState drainAvailableOutputs(ActiveCraft craft, SpatialModuleManifest manifest) {
        OutputDrainState state = OutputDrainState.WAITING;
        List<SpatialModuleManifest.OutputEndpoint> endpoints = manifest.outputEndpoints();
        for (int i = 0; i < endpoints.size(); i++) {
            SpatialModuleManifest.OutputEndpoint endpoint = endpoints.get(i);
            SpatialOutputBlockEntity output = getOutputEndpoint(craft.area(), endpoint);
            if (output == null) {
                return OutputDrainState.MISSING_ENDPOINT;
            }

            // With 8 expected and 5 already exported, 3 remain, so only 3 are exported even when
            // the block holds 10.
            int remaining = expectedOutputCount(craft, i) - craft.outputProgress[i];
            if (remaining <= 0) {
                continue;
            }

            int available = output.getRuntimeInventory().countMatching(endpoint.stack());
            int amountToExport = Math.min(available, remaining);
            if (amountToExport <= 0) {
                continue;
            }

            ItemStack toExport = endpoint.stack().copyWithCount(amountToExport);
            // The simulated insert comes first, so items are taken out of the output block only
            // when the network has room for all of them.
            if (!insertOutputIntoNetwork(toExport, true)) {
                state = OutputDrainState.INSERT_BLOCKED;
                continue;
            }

            ItemStack extracted = output.getRuntimeInventory().extractMatching(endpoint.stack(), amountToExport);
            // A short or empty extraction counts as nothing exported on this pass. The state only
            // falls back to WAITING and never replaces an earlier INSERT_BLOCKED.
            if (extracted.isEmpty() || extracted.getCount() != amountToExport) {
                if (state != OutputDrainState.INSERT_BLOCKED) {
                    state = OutputDrainState.WAITING;
                }
                continue;
            }

            // If the real insert fails after the simulation passed, a copy of the extracted stack
            // goes back into the output block, so the items stay in the plot.
            if (!insertOutputIntoNetwork(extracted, false)) {
                output.getRuntimeInventory().insertStack(extracted.copy());
                state = OutputDrainState.INSERT_BLOCKED;
                continue;
            }

            craft.outputProgress[i] += extracted.getCount();
            if (state != OutputDrainState.INSERT_BLOCKED) {
                state = OutputDrainState.EXPORTED;
            }
            setChanged();
        }
        return state;
    }

    /**
     * Every output index must have reached its expected count. Progress cannot pass that count,
     * because each export is capped at the remaining amount.
     */
    private boolean allOutputsExported(ActiveCraft craft, SpatialModuleManifest manifest) {
        List<SpatialModuleManifest.OutputEndpoint> endpoints = manifest.outputEndpoints();
        if (craft.outputProgress.length != endpoints.size()) {
            return false;
        }
        for (int i = 0; i < endpoints.size(); i++) {
            if (craft.outputProgress[i] < expectedOutputCount(craft, i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums exported counts across all output endpoints: progress {3, 5} gives 8.
     */
    private int activeOutputProgressDone(ActiveCraft craft) {
        int total = 0;
        for (int progress : craft.outputProgress) {
            total += progress;
        }
        return total;
    }

    private int expectedOutputTotal(ActiveCraft craft) {
        int total = 0;
        for (int index = 0; index < craft.expectedOutputs().length; index++) {
            total += expectedOutputCount(craft, index);
        }
        return total;
    }

    private void updateLastProgress(ActiveCraft craft, SpatialModuleManifest manifest) {
        lastProgressSlot = manifest.slot();
        lastProgressDone = activeOutputProgressDone(craft);
        lastProgressExpected = expectedOutputTotal(craft);
    }

    /**
     * An index out of range counts as 0 expected, so callers can index by the manifest's endpoint
     * list without first checking the length of the craft's array.
     */
    private int expectedOutputCount(ActiveCraft craft, int outputIndex) {
        if (outputIndex < 0 || outputIndex >= craft.expectedOutputs().length) {
            return 0;
        }
        return craft.expectedOutputs()[outputIndex];
    }

    /**
     * Writes the plot back first, and only after a successful write does the slot return to
     * AVAILABLE. A failed write goes straight to failActive, with no second attempt. The chunk
     * stays forced while other crafts are still running.
     */
    private void completeActive(ActiveCraft craft, SpatialModuleManifest manifest) {
        if (!transitionDisk(craft.slot(), craft.area())) {
            failActive(craft, SpatialModuleIssue.SAVE_BACK_FAILED);
            return;
        }

        manifests.put(craft.slot(), manifest.withStatus(SpatialModuleStatus.AVAILABLE, SpatialModuleIssue.NONE));
        lastProgressSlot = -1;
        lastProgressDone = 0;
        lastProgressExpected = 0;
        activeCrafts.remove(craft.slot());
        craft.close();
        setProviderChunkForced(!activeCrafts.isEmpty());
        setChanged();
        refreshPatterns();
    }

    /**
     * Returns null both when the block is gone and when its configured output no longer matches
     * the manifest. Reconfiguring an output block during a craft is therefore handled as a missing
     * endpoint.
     */
    private SpatialOutputBlockEntity getOutputEndpoint(SpatialExecutionArea area, SpatialModuleManifest.OutputEndpoint endpoint) {
        BlockEntity blockEntity = area.level().getBlockEntity(absolutePos(area, endpoint.relativePos()));
        if (blockEntity instanceof SpatialOutputBlockEntity output && outputConfigMatches(output, endpoint)) {
            return output;
        }
        return null;
    }

    /**
     * Same rule as getOutputEndpoint: an input block whose configured stacks changed since the
     * scan counts as missing.
     */
    private SpatialInputBlockEntity getInputEndpoint(SpatialExecutionArea area, SpatialModuleManifest.InputEndpoint endpoint) {
        BlockEntity blockEntity = area.level().getBlockEntity(absolutePos(area, endpoint.relativePos()));
        if (blockEntity instanceof SpatialInputBlockEntity input && inputConfigMatches(input, endpoint)) {
            return input;
        }
        return null;
    }

    /**
     * Fluid counterpart of getInputEndpoint. The tank configuration must still match the scanned
     * stacks in order.
     */
    private SpatialFluidInputBlockEntity getFluidInputEndpoint(SpatialExecutionArea area, SpatialModuleManifest.FluidInputEndpoint endpoint) {
        BlockEntity blockEntity = area.level().getBlockEntity(absolutePos(area, endpoint.relativePos()));
        if (blockEntity instanceof SpatialFluidInputBlockEntity input && fluidInputConfigMatches(input, endpoint)) {
            return input;
        }
        return null;
    }

    /**
     * ItemStack.matches compares item, count and components, so changing only the configured count
     * also breaks the match.
     */
    private boolean outputConfigMatches(SpatialOutputBlockEntity output, SpatialModuleManifest.OutputEndpoint endpoint) {
        return ItemStack.matches(output.getConfiguredOutput(), endpoint.stack());
    }

    /**
     * Stacks are compared in pairs by position, so the same stacks in a different order do not
     * match.
     */
    private boolean inputConfigMatches(SpatialInputBlockEntity input, SpatialModuleManifest.InputEndpoint endpoint) {
        List<ItemStack> current = input.getConfiguredInputStacks();
        if (current.size() != endpoint.stacks().size()) {
            return false;
        }
        for (int i = 0; i < current.size(); i++) {
            if (!ItemStack.matches(current.get(i), endpoint.stacks().get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same ordered, pairwise rule as inputConfigMatches, with FluidStack.matches comparing fluid,
     * amount and components.
     */
    private boolean fluidInputConfigMatches(SpatialFluidInputBlockEntity input, SpatialModuleManifest.FluidInputEndpoint endpoint) {
        List<FluidStack> current = input.getConfiguredInputStacks();
        if (current.size() != endpoint.stacks().size()) {
            return false;
        }
        for (int i = 0; i < current.size(); i++) {
            if (!FluidStack.matches(current.get(i), endpoint.stacks().get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Succeeds only when the network accepts the whole stack. A partial acceptance returns false,
     * in either mode. A missing grid, or an item with no AE key, also returns false. Inserts are
     * attributed to this block as a machine source.
     */
    private boolean insertOutputIntoNetwork(ItemStack stack, boolean simulate) {
        AEItemKey key = AEItemKey.of(stack);
        if (key == null || mainNode.getGrid() == null) {
            return false;
        }

        MEStorage storage = mainNode.getGrid().getStorageService().getInventory();
        long inserted = storage.insert(key, stack.getCount(),
                simulate ? Actionable.SIMULATE : Actionable.MODULATE,
                IActionSource.ofMachine(this));
        return inserted == stack.getCount();
    }

    /**
     * Writes the plot back before failing the craft. If the write fails, SAVE_BACK_FAILED replaces
     * the given issue, so the STUCK slot shows the save-back problem rather than the original
     * cause.
     */
    private void failActiveWithSaveBack(ActiveCraft craft, SpatialModuleIssue issue) {
        boolean saved = transitionDisk(craft.slot(), craft.area());
        failActive(craft, saved ? issue : SpatialModuleIssue.SAVE_BACK_FAILED);
    }

    /**
     * Ends a craft without touching the plot. It records the craft's progress for the menu, marks
     * the manifest STUCK with the issue, closes the area, releases the chunk once no crafts
     * remain, and asks for pattern advertisement. Callers that need the plot written back first
     * use failActiveWithSaveBack.
     */
    private void failActive(ActiveCraft craft, SpatialModuleIssue issue) {
        SpatialModuleManifest manifest = manifests.get(craft.slot());
        if (manifest != null) {
            updateLastProgress(craft, manifest);
            manifests.put(craft.slot(), manifest.withStatus(SpatialModuleStatus.STUCK, issue));
        }
        activeCrafts.remove(craft.slot());
        craft.close();
        setProviderChunkForced(!activeCrafts.isEmpty());
        setChanged();
        refreshPatterns();
    }

    /**
     * Advertises one SpatialPatternDetails per distinct template fingerprint, taken from
     * AVAILABLE, idle manifests whose slot still holds the scanned disk. If slots 0 and 3 hold the
     * same template, only the first one iterated is advertised, and pushPattern then spreads work
     * over both through availableTemplateManifests.
     */
    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        List<IPatternDetails> patterns = new ArrayList<>();
        List<String> advertisedTemplates = new ArrayList<>();
        for (SpatialModuleManifest manifest : manifests.values()) {
            if (isAdvertisablePattern(manifest) && manifest.matchesDisk(diskInventory.getStack(manifest.slot()))
                    && !advertisedTemplates.contains(manifest.templateFingerprint())) {
                advertisedTemplates.add(manifest.templateFingerprint());
                patterns.add(new SpatialPatternDetails(worldPosition, manifest));
            }
        }
        return patterns;
    }

    private boolean isAdvertisablePattern(SpatialModuleManifest manifest) {
        return manifest.status() == SpatialModuleStatus.AVAILABLE
                && !isSlotActive(manifest.slot());
    }

    /**
     * Works out the number of crafts from the inputs AE2 hands over, then finds every idle slot
     * holding the pushed pattern's template. In batch input mode a single craft goes through
     * pushFillPattern. Otherwise the crafts are split over as many slots as parallelLaneCount
     * allows, and all of them start together. Returning false tells AE2 the push was not accepted.
     */
    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        if (!(patternDetails instanceof SpatialPatternDetails spatialPattern) || level == null || level.isClientSide()) {
            return false;
        }

        SpatialModuleManifest patternManifest = spatialPattern.manifest();
        int multiplier = computeCraftMultiplier(patternManifest, inputHolder);
        if (multiplier <= 0) {
            return false;
        }

        List<SpatialModuleManifest> candidates = availableTemplateManifests(patternManifest.templateFingerprint());
        // The batch branch runs before the empty-candidate check, because pushFillPattern can
        // still add to running crafts of this template when no slot is idle.
        if (batchInputMode && multiplier == 1) {
            return pushFillPattern(patternManifest, candidates);
        }
        if (candidates.isEmpty()) {
            return false;
        }

        List<PreparedCraft> prepared = prepareCrafts(candidates, multiplier);
        if (prepared.isEmpty()) {
            return false;
        }

        // Inputs go in only after every lane has been prepared, so a lane that cannot be deployed
        // or validated stops the push before any lane receives items.
        for (PreparedCraft preparedCraft : prepared) {
            if (!insertCraftingInputs(preparedCraft.manifest(), preparedCraft.area(), preparedCraft.slice())) {
                cleanupPreparedCrafts(prepared);
                return false;
            }
        }

        // Each lane becomes its own ActiveCraft, holding its share of the expected outputs. The
        // chunk is forced as soon as one craft is registered.
        for (PreparedCraft preparedCraft : prepared) {
            ActiveCraft craft = new ActiveCraft(preparedCraft.manifest().slot(), preparedCraft.manifest().size(),
                    preparedCraft.area(), preparedCraft.slice().expectedOutputs(),
                    preparedCraft.manifest().templateFingerprint());
            activeCrafts.put(craft.slot(), craft);
            updateLastProgress(craft, preparedCraft.manifest());
            setProviderChunkForced(true);
            manifests.put(craft.slot(), preparedCraft.manifest().withStatus(SpatialModuleStatus.BUSY, SpatialModuleIssue.NONE));
            // Clearing the queued scan keeps tickPendingScans from deploying this slot's plot
            // again. reconcileDiskSlots still watches the disk while the craft runs.
            pendingScans[craft.slot()] = false;
        }
        setChanged();
        refreshPatterns();
        return true;
    }

    /**
     * Used after a successful deployment when a later check fails. It writes the plot back, then
     * marks the slot STUCK with the given issue, or with SAVE_BACK_FAILED if the write failed. The
     * caller still closes the area.
     */
    private void markSlotStuckAfterSaveAttempt(int slot, SpatialModuleManifest manifest, SpatialExecutionArea area,
                                               SpatialModuleIssue issue) {
        boolean saved = transitionDisk(slot, area);
        manifests.put(slot, manifest.withStatus(SpatialModuleStatus.STUCK,
                saved ? issue : SpatialModuleIssue.SAVE_BACK_FAILED));
        setChanged();
        refreshPatterns();
    }

    /**
     * Candidates must be AVAILABLE and idle, must share the fingerprint, and must still hold their
     * scanned disk. Sorting by slot makes lane 0 the lowest slot, whose manifest also sets the
     * lane count in prepareCrafts.
     */
    private List<SpatialModuleManifest> availableTemplateManifests(String templateFingerprint) {
        return manifests.values().stream()
                .filter(manifest -> manifest.status() == SpatialModuleStatus.AVAILABLE)
                .filter(manifest -> !isSlotActive(manifest.slot()))
                .filter(manifest -> manifest.templateFingerprint().equals(templateFingerprint))
                .filter(manifest -> manifest.matchesDisk(diskInventory.getStack(manifest.slot())))
                .sorted(Comparator.comparingInt(SpatialModuleManifest::slot))
                .toList();
    }

    /**
     * Places one craft in the least loaded lane of this template. A running craft's load is its
     * expected output total, and an idle slot's load is 0. A running lane takes the craft by
     * having inputs appended, while an idle lane is deployed and started like a parallel lane.
     * Lanes that cannot take the craft are skipped, and false comes back only when none can.
     */
    private boolean pushFillPattern(SpatialModuleManifest patternManifest, List<SpatialModuleManifest> candidates) {
        List<LaneChoice> lanes = new ArrayList<>();
        for (ActiveCraft craft : activeCrafts.values()) {
            if (!craft.templateFingerprint().equals(patternManifest.templateFingerprint())) {
                continue;
            }
            SpatialModuleManifest manifest = manifests.get(craft.slot());
            if (manifest != null) {
                lanes.add(new LaneChoice(manifest, craft, expectedOutputTotal(craft)));
            }
        }
        for (SpatialModuleManifest candidate : candidates) {
            lanes.add(new LaneChoice(candidate, null, 0));
        }
        // Running slot 2 expecting 4 items, running slot 5 expecting 2 and idle slot 7 give the
        // order 7, 5, 2. Lanes with equal load are taken by slot number.
        lanes.sort(Comparator.comparingInt(LaneChoice::load)
                .thenComparingInt(choice -> choice.manifest().slot()));

        for (LaneChoice lane : lanes) {
            // A fill request is one craft on one lane, so the slice carries the full per-craft
            // amounts.
            CraftSlice slice = craftSlice(lane.manifest(), 1, 0, 1);
            if (slice == null) {
                continue;
            }
            if (lane.activeCraft() != null) {
                if (appendCraftingInputs(lane.manifest(), lane.activeCraft(), slice)) {
                    return true;
                }
                continue;
            }

            PreparedCraft prepared = prepareCraft(lane.manifest(), slice);
            if (prepared == null) {
                continue;
            }
            if (!insertCraftingInputs(prepared.manifest(), prepared.area(), prepared.slice())) {
                cleanupPreparedCrafts(List.of(prepared));
                continue;
            }

            ActiveCraft craft = new ActiveCraft(prepared.manifest().slot(), prepared.manifest().size(),
                    prepared.area(), prepared.slice().expectedOutputs(),
                    prepared.manifest().templateFingerprint());
            activeCrafts.put(craft.slot(), craft);
            updateLastProgress(craft, prepared.manifest());
            setProviderChunkForced(true);
            manifests.put(craft.slot(), prepared.manifest().withStatus(SpatialModuleStatus.BUSY, SpatialModuleIssue.NONE));
            pendingScans[craft.slot()] = false;
            setChanged();
            refreshPatterns();
            return true;
        }

        return false;
    }

    /**
     * Adds one more craft to a running lane. It checks for room, inserts the inputs into the
     * lane's deployed area and raises its expected output counts, so the same ActiveCraft later
     * drains both batches.
     */
    private boolean appendCraftingInputs(SpatialModuleManifest manifest, ActiveCraft craft, CraftSlice slice) {
        if (!canAcceptCraftingInputs(manifest, craft.area(), slice)) {
            return false;
        }
        if (!insertCraftingInputs(manifest, craft.area(), slice)) {
            return false;
        }
        craft.addExpectedOutputs(slice.expectedOutputs());
        updateLastProgress(craft, manifest);
        setChanged();
        return true;
    }

    /**
     * Deploys and validates the first laneCount candidates, and gives lane i the i-th share of the
     * request. It is all or nothing: if any lane fails, every lane prepared so far is written back
     * and an empty list is returned.
     */
    private List<PreparedCraft> prepareCrafts(List<SpatialModuleManifest> candidates, int multiplier) {
        int laneCount = parallelLaneCount(candidates.getFirst(), multiplier, candidates.size());
        if (laneCount <= 0) {
            return List.of();
        }

        List<PreparedCraft> prepared = new ArrayList<>();
        for (int index = 0; index < laneCount; index++) {
            SpatialModuleManifest manifest = candidates.get(index);
            CraftSlice slice = craftSlice(manifest, multiplier, index, laneCount);
            if (slice == null) {
                // Lanes already prepared are written back and become AVAILABLE again. A lane that
                // fails inside prepareCraft has already been marked STUCK there.
                cleanupPreparedCrafts(prepared);
                return List.of();
            }

            PreparedCraft craft = prepareCraft(manifest, slice);
            if (craft == null) {
                cleanupPreparedCrafts(prepared);
                return List.of();
            }
            prepared.add(craft);
        }
        return prepared;
    }

    @Nullable
    private PreparedCraft prepareCraft(SpatialModuleManifest manifest, CraftSlice slice) {
        int slot = manifest.slot();
        // Uses the same arguments that recoverInterruptedCraft later passes for this slot and
        // size.
        SpatialExecutionArea area = SpatialExecutionArea.acquire(worldPosition, manifest.size(), slot + 1);
        area.clearToEmptyFrame();
        if (!transitionDisk(slot, area)) {
            // No save-back is tried here, because the deploying transition itself failed.
            manifests.put(slot, manifest.withStatus(SpatialModuleStatus.STUCK, SpatialModuleIssue.DEPLOYMENT_FAILED));
            area.close();
            return null;
        }

        if (!validateInputEndpoints(manifest, area) || !validateOutputEndpoints(manifest, area)) {
            markSlotStuckAfterSaveAttempt(slot, manifest, area, SpatialModuleIssue.ENDPOINT_LAYOUT_CHANGED);
            area.close();
            return null;
        }

        if (!canAcceptCraftingInputs(manifest, area, slice)) {
            markSlotStuckAfterSaveAttempt(slot, manifest, area, SpatialModuleIssue.INPUT_INSERT_FAILED);
            area.close();
            return null;
        }

        return new PreparedCraft(manifest, slice, area);
    }

    /**
     * Caps the lane count so that every lane receives at least one unit of every input and every
     * output. The cap is the smallest per-craft amount times the multiplier. With 1 ingot in, 4
     * plates out and multiplier 2, the smallest amount is 2, so five idle slots still give only 2
     * lanes. No endpoints, or a non-positive amount, gives 0, which prepareCrafts treats as
     * failure.
     */
    private int parallelLaneCount(SpatialModuleManifest manifest, int multiplier, int candidateCount) {
        long smallestRequiredAmount = Long.MAX_VALUE;
        for (SpatialModuleManifest.InputEndpoint endpoint : manifest.inputEndpoints()) {
            for (ItemStack stack : endpoint.stacks()) {
                smallestRequiredAmount = Math.min(smallestRequiredAmount, (long) stack.getCount() * multiplier);
            }
        }
        for (SpatialModuleManifest.FluidInputEndpoint endpoint : manifest.fluidInputEndpoints()) {
            for (FluidStack stack : endpoint.stacks()) {
                smallestRequiredAmount = Math.min(smallestRequiredAmount, (long) stack.getAmount() * multiplier);
            }
        }
        for (SpatialModuleManifest.OutputEndpoint endpoint : manifest.outputEndpoints()) {
            smallestRequiredAmount = Math.min(smallestRequiredAmount, (long) endpoint.stack().getCount() * multiplier);
        }
        if (smallestRequiredAmount <= 0L || smallestRequiredAmount == Long.MAX_VALUE) {
            return 0;
        }
        return (int) Math.min(candidateCount, Math.min(Integer.MAX_VALUE, smallestRequiredAmount));
    }

    @Nullable
    private CraftSlice craftSlice(SpatialModuleManifest manifest, int multiplier, int laneIndex, int laneCount) {
        List<List<ItemStack>> itemInputs = new ArrayList<>();
        for (SpatialModuleManifest.InputEndpoint endpoint : manifest.inputEndpoints()) {
            List<ItemStack> stacks = new ArrayList<>();
            for (ItemStack stack : endpoint.stacks()) {
                int share = splitAmount((long) stack.getCount() * multiplier, laneIndex, laneCount);
                if (share <= 0) {
                    return null;
                }
                stacks.add(stack.copyWithCount(share));
            }
            itemInputs.add(stacks);
        }

        List<List<FluidStack>> fluidInputs = new ArrayList<>();
        for (SpatialModuleManifest.FluidInputEndpoint endpoint : manifest.fluidInputEndpoints()) {
            List<FluidStack> stacks = new ArrayList<>();
            for (FluidStack stack : endpoint.stacks()) {
                int share = splitAmount((long) stack.getAmount() * multiplier, laneIndex, laneCount);
                if (share <= 0) {
                    return null;
                }
                stacks.add(stack.copyWithAmount(share));
            }
            fluidInputs.add(stacks);
        }

        int[] expectedOutputs = new int[manifest.outputEndpoints().size()];
        for (int index = 0; index < manifest.outputEndpoints().size(); index++) {
            SpatialModuleManifest.OutputEndpoint endpoint = manifest.outputEndpoints().get(index);
            int share = splitAmount((long) endpoint.stack().getCount() * multiplier, laneIndex, laneCount);
            if (share <= 0) {
                return null;
            }
            expectedOutputs[index] = share;
        }

        return new CraftSlice(itemInputs, fluidInputs, expectedOutputs);
    }

    /**
     * Spreads a total evenly over the lanes and gives the remainder to the lowest lane indices. A
     * total of 10 over 3 lanes gives 4, 3 and 3, which sum back to 10. When there are more lanes
     * than units, the extra lanes get 0; for example, lane 2 of 3 gets 0 from a total of 2.
     */
    private int splitAmount(long totalAmount, int laneIndex, int laneCount) {
        if (totalAmount <= 0 || laneCount <= 0) {
            return 0;
        }
        long share = totalAmount / laneCount;
        if (laneIndex < totalAmount % laneCount) {
            share++;
        }
        // Both a zero share and a share above int range become -1, and craftSlice rejects either.
        return share <= 0 || share > Integer.MAX_VALUE ? -1 : (int) share;
    }

    /**
     * Undoes prepared lanes that never started. Each plot is written back, and the slot becomes
     * AVAILABLE on success or STUCK with SAVE_BACK_FAILED otherwise. The area is then closed.
     */
    private void cleanupPreparedCrafts(List<PreparedCraft> prepared) {
        for (PreparedCraft preparedCraft : prepared) {
            SpatialModuleManifest manifest = preparedCraft.manifest();
            boolean saved = transitionDisk(manifest.slot(), preparedCraft.area());
            manifests.put(manifest.slot(), manifest.withStatus(
                    saved ? SpatialModuleStatus.AVAILABLE : SpatialModuleStatus.STUCK,
                    saved ? SpatialModuleIssue.NONE : SpatialModuleIssue.SAVE_BACK_FAILED));
            preparedCraft.area().close();
        }
        setChanged();
        refreshPatterns();
    }

    /**
     * Finds the single whole number of crafts that the handed-over inputs represent. Every
     * requested key must be a configured input, and every configured input must be requested in an
     * exact multiple of its per-craft total, all with the same factor. Per craft 2 iron and 1000
     * water, with 6 iron and 3000 water requested, gives 3. A request of 6 iron and 2000 water
     * gives factors 3 and 2, so the result is -1.
     */
    private int computeCraftMultiplier(SpatialModuleManifest manifest, KeyCounter[] inputHolder) {
        Map<AEKey, Long> perCraft = keyCounts(manifest.inputTotals(), manifest.fluidInputTotals());
        Map<AEKey, Long> requested = keyCounts(inputHolder);
        if (perCraft.isEmpty() || requested == null) {
            return -1;
        }
        if (requested.isEmpty()) {
            return -1;
        }

        for (AEKey requestedKey : requested.keySet()) {
            if (!perCraft.containsKey(requestedKey)) {
                return -1;
            }
        }

        long multiplier = -1;
        for (Map.Entry<AEKey, Long> entry : perCraft.entrySet()) {
            long requestedAmount = requested.getOrDefault(entry.getKey(), 0L);
            long perCraftAmount = entry.getValue();
            // A zero request, or one that is not a whole multiple, rejects the push: 4 iron per
            // craft against 6 requested leaves 6 % 4 = 2.
            if (requestedAmount <= 0 || requestedAmount % perCraftAmount != 0) {
                return -1;
            }

            long candidate = requestedAmount / perCraftAmount;
            if (multiplier < 0) {
                multiplier = candidate;
            } else if (multiplier != candidate) {
                return -1;
            }
        }

        // The final factor must fit in an int; a larger one rejects the push.
        return multiplier > 0 && multiplier <= Integer.MAX_VALUE ? (int) multiplier : -1;
    }

    /**
     * Sums amounts per AE key, so the same item configured on two input blocks counts once, with
     * its total. Stacks without a key are skipped.
     */
    private Map<AEKey, Long> keyCounts(List<ItemStack> itemStacks, List<FluidStack> fluidStacks) {
        Map<AEKey, Long> counts = new HashMap<>();
        for (ItemStack stack : itemStacks) {
            AEItemKey key = AEItemKey.of(stack);
            if (key != null) {
                counts.merge(key, (long) stack.getCount(), Long::sum);
            }
        }
        for (FluidStack stack : fluidStacks) {
            AEFluidKey key = AEFluidKey.of(stack);
            if (key != null) {
                counts.merge(key, (long) stack.getAmount(), Long::sum);
            }
        }
        return counts;
    }

    @Nullable
    private Map<AEKey, Long> keyCounts(KeyCounter[] inputHolder) {
        Map<AEKey, Long> counts = new HashMap<>();
        for (KeyCounter counter : inputHolder) {
            for (Object2LongMap.Entry<AEKey> entry : counter) {
                AEKey key = entry.getKey();
                if (!(key instanceof AEItemKey) && !(key instanceof AEFluidKey)) {
                    return null;
                }
                counts.merge(key, entry.getLongValue(), Long::sum);
            }
        }
        return counts;
    }

    /**
     * Every item and fluid route in the manifest must resolve to a block with an unchanged
     * configuration.
     */
    private boolean validateInputEndpoints(SpatialModuleManifest manifest, SpatialExecutionArea area) {
        for (SpatialModuleManifest.InputEndpoint endpoint : manifest.inputEndpoints()) {
            if (getInputEndpoint(area, endpoint) == null) {
                return false;
            }
        }
        for (SpatialModuleManifest.FluidInputEndpoint endpoint : manifest.fluidInputEndpoints()) {
            if (getFluidInputEndpoint(area, endpoint) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every output route must still resolve. An output block with a changed configuration fails
     * here, just as it would while draining.
     */
    private boolean validateOutputEndpoints(SpatialModuleManifest manifest, SpatialExecutionArea area) {
        for (SpatialModuleManifest.OutputEndpoint endpoint : manifest.outputEndpoints()) {
            if (getOutputEndpoint(area, endpoint) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works in two phases. First it resolves every item and fluid endpoint and uses
     * canInsertStacks or canInsertFluids to check that the whole slice fits. Only then does it
     * insert anything. A missing endpoint, an empty slice list or a full endpoint therefore ends
     * the call before any insert. Index i of the slice lists belongs to endpoint i of the
     * manifest.
     */
    private boolean insertCraftingInputs(SpatialModuleManifest manifest, SpatialExecutionArea area, CraftSlice slice) {
        List<PendingInput> pendingInputs = new ArrayList<>();
        List<PendingFluidInput> pendingFluidInputs = new ArrayList<>();
        for (int index = 0; index < manifest.inputEndpoints().size(); index++) {
            SpatialModuleManifest.InputEndpoint endpoint = manifest.inputEndpoints().get(index);
            SpatialInputBlockEntity input = getInputEndpoint(area, endpoint);
            if (input == null) {
                return false;
            }
            List<ItemStack> stacks = slice.itemInputs().get(index);
            if (stacks.isEmpty() || !input.getRuntimeInventory().canInsertStacks(stacks)) {
                return false;
            }
            pendingInputs.add(new PendingInput(input, stacks));
        }

        for (int index = 0; index < manifest.fluidInputEndpoints().size(); index++) {
            SpatialModuleManifest.FluidInputEndpoint endpoint = manifest.fluidInputEndpoints().get(index);
            SpatialFluidInputBlockEntity input = getFluidInputEndpoint(area, endpoint);
            if (input == null) {
                return false;
            }
            List<FluidStack> stacks = slice.fluidInputs().get(index);
            if (stacks.isEmpty() || !input.getRuntimeTanks().canInsertFluids(stacks)) {
                return false;
            }
            pendingFluidInputs.add(new PendingFluidInput(input, stacks));
        }

        for (PendingInput pendingInput : pendingInputs) {
            for (ItemStack stack : pendingInput.stacks()) {
                if (!insertStackAmount(pendingInput.input().getRuntimeInventory(), stack, stack.getCount())) {
                    return false;
                }
            }
        }
        for (PendingFluidInput pendingInput : pendingFluidInputs) {
            for (FluidStack stack : pendingInput.stacks()) {
                if (!insertFluidAmount(pendingInput.input().getRuntimeTanks(), stack, stack.getAmount())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs the check phase of insertCraftingInputs on its own, without inserting. prepareCraft
     * uses it right after deployment, and appendCraftingInputs uses it before adding to a running
     * craft.
     */
    private boolean canAcceptCraftingInputs(SpatialModuleManifest manifest, SpatialExecutionArea area, CraftSlice slice) {
        for (int index = 0; index < manifest.inputEndpoints().size(); index++) {
            SpatialModuleManifest.InputEndpoint endpoint = manifest.inputEndpoints().get(index);
            SpatialInputBlockEntity input = getInputEndpoint(area, endpoint);
            if (input == null) {
                return false;
            }
            List<ItemStack> stacks = slice.itemInputs().get(index);
            if (stacks.isEmpty() || !input.getRuntimeInventory().canInsertStacks(stacks)) {
                return false;
            }
        }

        for (int index = 0; index < manifest.fluidInputEndpoints().size(); index++) {
            SpatialModuleManifest.FluidInputEndpoint endpoint = manifest.fluidInputEndpoints().get(index);
            SpatialFluidInputBlockEntity input = getFluidInputEndpoint(area, endpoint);
            if (input == null) {
                return false;
            }
            List<FluidStack> stacks = slice.fluidInputs().get(index);
            if (stacks.isEmpty() || !input.getRuntimeTanks().canInsertFluids(stacks)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits the amount into stacks no larger than the item's max stack size: 130 cobblestone with
     * a max of 64 goes in as 64, 64 and 2.
     */
    private boolean insertStackAmount(ModuleItemStorage inventory, ItemStack template, long amount) {
        long remaining = amount;
        while (remaining > 0) {
            int chunk = (int) Math.min(remaining, template.getMaxStackSize());
            if (!inventory.insertStack(template.copyWithCount(chunk))) {
                return false;
            }
            remaining -= chunk;
        }
        return true;
    }

    /**
     * Fluid amounts are split only at Integer.MAX_VALUE, so any int amount goes in with a single
     * insertFluid call.
     */
    private boolean insertFluidAmount(ModuleFluidStorage tanks, FluidStack template, long amount) {
        long remaining = amount;
        while (remaining > 0) {
            int chunk = (int) Math.min(remaining, Integer.MAX_VALUE);
            if (!tanks.insertFluid(template.copyWithAmount(chunk))) {
                return false;
            }
            remaining -= chunk;
        }
        return true;
    }

    /**
     * Pairs a resolved endpoint with the stacks it is to receive, gathered during the check phase
     * of insertCraftingInputs.
     */
    private record PendingInput(SpatialInputBlockEntity input, List<ItemStack> stacks) {}

    private record PendingFluidInput(SpatialFluidInputBlockEntity input, List<FluidStack> stacks) {}

    /**
     * Reports true whenever the managed node is offline. It does not consult activeCrafts;
     * isSlotActive covers that per slot.
     */
    public boolean isBusy() {
        return !this.mainNode.isOnline();
    }

    /**
     * A disk slot is locked exactly while a craft runs in it.
     */
    public boolean isDiskSlotLocked(int slot) {
        return isSlotActive(slot);
    }

    private boolean isSlotActive(int slot) {
        return activeCrafts.containsKey(slot);
    }

    @Override
    @Nullable
    public IGridNode getGridNode(Direction dir) {
        return this.mainNode.getNode();
    }

    @Override
    public AECableType getCableConnectionType(Direction dir) {
        // Reports smart cable connections on every side.
        return AECableType.SMART;
    }

    @Override
    public @Nullable IGridNode getActionableNode() {
        return this.mainNode.getNode();
    }

    /**
     * Writes node data, disks, menu progress, flags, recoveries and per-slot manifests. Running
     * crafts are not stored as such. Each becomes a pending recovery with SERVER_LOADED_BUSY, next
     * to any recoveries still waiting from the last load, so after a reload the plot is written
     * back and the slot reported STUCK.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        this.mainNode.saveToNBT(tag);
        tag.put("disks", this.diskInventory.serializeNBT(registries));
        tag.putInt("last_progress_slot", this.lastProgressSlot);
        tag.putInt("last_progress_done", this.lastProgressDone);
        tag.putInt("last_progress_expected", this.lastProgressExpected);
        tag.putBoolean("provider_chunk_forced", this.providerChunkForced);
        tag.putBoolean("batch_input_mode", this.batchInputMode);

        List<PendingRecovery> recoveries = new ArrayList<>(pendingRecoveries);
        for (ActiveCraft craft : activeCrafts.values()) {
            recoveries.add(new PendingRecovery(craft.slot(), craft.size(), SpatialModuleIssue.SERVER_LOADED_BUSY));
        }
        // Recoveries are stored as a count plus keys pending_recovery_0 onward, which
        // loadAdditional reads back by index.
        tag.putInt("pending_recovery_count", recoveries.size());
        for (int index = 0; index < recoveries.size(); index++) {
            PendingRecovery recovery = recoveries.get(index);
            CompoundTag recoveryTag = new CompoundTag();
            recoveryTag.putInt("slot", recovery.slot());
            recoveryTag.put("size", NbtUtils.writeBlockPos(recovery.size()));
            recoveryTag.putString("issue", recovery.issue().name());
            tag.put("pending_recovery_" + index, recoveryTag);
        }

        for (int slot = 0; slot < DISK_SLOTS; slot++) {
            SpatialModuleManifest manifest = manifests.get(slot);
            // Only slots with a manifest get a manifest_N key, and loadAdditional treats a missing
            // key as no manifest.
            if (manifest != null) {
                CompoundTag manifestTag = new CompoundTag();
                manifest.save(manifestTag, registries);
                tag.put("manifest_" + slot, manifestTag);
            }
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.mainNode.loadFromNBT(tag);
        if (tag.contains("disks", Tag.TAG_COMPOUND)) {
            this.diskInventory.deserializeNBT(registries, tag.getCompound("disks"));
        }

        // Manifests are rebuilt from the tag on each load. A slot saved as SCANNING is queued
        // again with a fresh delay.
        manifests.clear();
        for (int slot = 0; slot < DISK_SLOTS; slot++) {
            if (tag.contains("manifest_" + slot, Tag.TAG_COMPOUND)) {
                manifests.put(slot, SpatialModuleManifest.load(tag.getCompound("manifest_" + slot), registries));
            }
            SpatialModuleManifest manifest = manifests.get(slot);
            if (manifest != null && manifest.status() == SpatialModuleStatus.SCANNING) {
                pendingScans[slot] = true;
                scanDelayTicks = AUTOSCAN_DELAY_TICKS;
            }
        }

        // Without a stored value the slot defaults to -1 rather than getInt's 0, so no slot shows
        // leftover progress.
        lastProgressSlot = tag.contains("last_progress_slot", Tag.TAG_ANY_NUMERIC) ? tag.getInt("last_progress_slot") : -1;
        lastProgressDone = tag.getInt("last_progress_done");
        lastProgressExpected = tag.getInt("last_progress_expected");
        providerChunkForced = tag.getBoolean("provider_chunk_forced");
        batchInputMode = tag.getBoolean("batch_input_mode");

        // Recoveries with a slot out of range are skipped, and an unreadable size becomes
        // BlockPos.ZERO.
        pendingRecoveries.clear();
        int recoveryCount = tag.getInt("pending_recovery_count");
        for (int index = 0; index < recoveryCount; index++) {
            CompoundTag recoveryTag = tag.getCompound("pending_recovery_" + index);
            int slot = recoveryTag.getInt("slot");
            if (slot < 0 || slot >= DISK_SLOTS) {
                continue;
            }

            BlockPos size = NbtUtils.readBlockPos(recoveryTag, "size").orElse(BlockPos.ZERO);
            SpatialModuleIssue issue = enumIssue(recoveryTag.getString("issue"), SpatialModuleIssue.SERVER_LOADED_BUSY);
            pendingRecoveries.add(new PendingRecovery(slot, size, issue));

            SpatialModuleManifest manifest = manifests.get(slot);
            if (manifest != null) {
                // The slot is marked STUCK at once, so it is not advertised before
                // recoverInterruptedCraft writes the plot back on the first tick.
                manifests.put(slot, manifest.withStatus(SpatialModuleStatus.STUCK, issue));
            }
        }

        // A numeric active_slot key in range adds one more recovery, with its size read from
        // active_size or else BlockPos.ZERO. A zero size later makes recoverInterruptedCraft skip
        // the write-back and report DISK_CHANGED.
        int legacyActiveSlot = tag.contains("active_slot", Tag.TAG_ANY_NUMERIC) ? tag.getInt("active_slot") : -1;
        if (legacyActiveSlot >= 0 && legacyActiveSlot < DISK_SLOTS) {
            BlockPos legacySize = NbtUtils.readBlockPos(tag, "active_size").orElse(BlockPos.ZERO);
            pendingRecoveries.add(new PendingRecovery(legacyActiveSlot, legacySize, SpatialModuleIssue.SERVER_LOADED_BUSY));
        }
    }

    /**
     * Maps a stored name back to the enum. A missing, blank or unknown name gets the fallback
     * instead of throwing.
     */
    private SpatialModuleIssue enumIssue(String name, SpatialModuleIssue fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }
        try {
            return SpatialModuleIssue.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * clearRemoved runs when the block entity is added to a level, so node setup waits for AE2's
     * first-tick hook instead of running here.
     */
    @Override
    public void clearRemoved() {
        super.clearRemoved();
        GridHelper.onFirstTick(this, SpatialModuleProviderBlockEntity::onFirstTick);
    }

    /**
     * Creates the grid node once the level is available. It then writes back plots from
     * interrupted crafts before queuing scans for disks that have no manifest, and finally asks
     * for pattern advertisement.
     */
    private void onFirstTick() {
        if (level == null || level.isClientSide()) {
            return;
        }
        this.mainNode.setVisualRepresentation(Ae2craftingmodules.SPATIAL_MODULE_PROVIDER_ITEM.get().getDefaultInstance());
        this.mainNode.create(level, worldPosition);
        recoverInterruptedCraft();
        for (int slot = 0; slot < DISK_SLOTS; slot++) {
            if (!diskInventory.getStack(slot).isEmpty() && !manifests.containsKey(slot)) {
                markSlotForScan(slot);
            }
        }
        refreshPatterns();
    }

    /**
     * Handles each recovery in turn. If the slot still holds a disk that matches its manifest, or
     * has no manifest, and a size is known, the area is acquired with the same arguments
     * prepareCraft used and the plot is written back. Otherwise the issue becomes DISK_CHANGED. A
     * slot with a manifest ends up STUCK either way, and NONE is replaced by SERVER_LOADED_BUSY so
     * the status carries an issue.
     */
    private void recoverInterruptedCraft() {
        if (pendingRecoveries.isEmpty()) {
            return;
        }

        for (PendingRecovery recovery : new ArrayList<>(pendingRecoveries)) {
            int slot = recovery.slot();
            SpatialModuleIssue issue = recovery.issue() == SpatialModuleIssue.NONE
                    ? SpatialModuleIssue.SERVER_LOADED_BUSY
                    : recovery.issue();

            ItemStack disk = diskInventory.getStack(slot);
            SpatialModuleManifest manifest = manifests.get(slot);
            if (!disk.isEmpty() && !recovery.size().equals(BlockPos.ZERO) && (manifest == null || manifest.matchesDisk(disk))) {
                SpatialExecutionArea area = SpatialExecutionArea.acquire(worldPosition, recovery.size(), slot + 1);
                try {
                    if (!transitionDisk(slot, area)) {
                        issue = SpatialModuleIssue.SAVE_BACK_FAILED;
                    }
                } finally {
                    area.close();
                }
            } else {
                issue = SpatialModuleIssue.DISK_CHANGED;
            }

            if (manifest != null) {
                manifests.put(slot, manifest.withStatus(SpatialModuleStatus.STUCK, issue));
            }
        }

        pendingRecoveries.clear();
        // Chunk forcing is released without condition, because activeCrafts is never restored from
        // NBT and so holds no crafts at this point.
        setProviderChunkForced(false);
        setChanged();
        refreshPatterns();
    }

    @Override
    public void setRemoved() {
        // Destroying the node on removal and on chunk unload takes the provider off the grid;
        // onFirstTick creates it again.
        super.setRemoved();
        this.mainNode.destroy();
    }

    public void onChunkUnloaded() {
        this.mainNode.destroy();
    }

    /**
     * Inventory callback for any slot change. It always marks the block dirty, but it only acts on
     * the server and only when the change did not come from transitionDisk. An emptied slot then
     * drops its manifest and queued scan, and an occupied one is queued for scanning.
     */
    private void onDiskSlotChanged(int slot) {
        setChanged();
        if (suppressDiskChangeCallbacks || level == null || level.isClientSide()) {
            return;
        }

        ItemStack disk = diskInventory.getStack(slot);
        if (disk.isEmpty()) {
            pendingScans[slot] = false;
            manifests.remove(slot);
            refreshPatterns();
        } else {
            markSlotForScan(slot);
        }
    }

    private void refreshPatterns() {
        // Asks AE2 to call getAvailablePatterns again. Every change to manifests or activeCrafts
        // that alters what is advertised is followed by this call.
        ICraftingProvider.requestUpdate(this.mainNode);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ae2craftingmodules.spatial_module_provider");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SpatialModuleProviderMenu(containerId, inventory, this);
    }

    /**
     * Before the disks drop, every running craft is failed with a save-back, so each plot is
     * written to its disk first. The inventory is cleared after the drop.
     */
    public void dropContentsOnRemove() {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (ActiveCraft craft : new ArrayList<>(activeCrafts.values())) {
            failActiveWithSaveBack(craft, SpatialModuleIssue.PROVIDER_REMOVED);
        }
        Containers.dropContents(level, worldPosition, diskInventory.copyToNonNullList());
        diskInventory.clear();
    }

    /**
     * Forces or releases the chunk that holds the provider. Chunk coordinates come from shifting
     * the block coordinates right by 4, so x = -17 lies in chunk x -2. Away from a server level
     * only the field is updated.
     */
    private void setProviderChunkForced(boolean forced) {
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.setChunkForced(worldPosition.getX() >> 4, worldPosition.getZ() >> 4, forced);
            providerChunkForced = forced;
        } else {
            providerChunkForced = forced;
        }
    }

    /**
     * Sorted endpoint block entities from one scan, before unconfigured blocks are dropped.
     */
    private record EndpointScan(List<LocatedInput> inputs, List<LocatedFluidInput> fluidInputs,
                                List<LocatedOutput> outputs) {
    }

    private record LocatedInput(BlockPos relativePos, SpatialInputBlockEntity blockEntity) {
    }

    private record LocatedFluidInput(BlockPos relativePos, SpatialFluidInputBlockEntity blockEntity) {
    }

    private record LocatedOutput(BlockPos relativePos, SpatialOutputBlockEntity blockEntity) {
    }

    /**
     * A lane whose plot is deployed and validated but whose inputs are not yet inserted. It owns
     * its area until it becomes an ActiveCraft or cleanupPreparedCrafts closes it.
     */
    private record PreparedCraft(SpatialModuleManifest manifest, CraftSlice slice, SpatialExecutionArea area) {
    }

    /**
     * activeCraft is null for an idle slot. load is the craft's current expected output total, or
     * 0 for an idle slot.
     */
    private record LaneChoice(SpatialModuleManifest manifest, @Nullable ActiveCraft activeCraft, int load) {
    }

    /**
     * One lane's share: the stacks to insert for each item endpoint and each fluid endpoint,
     * indexed like the manifest's endpoint lists, plus an expected count per output endpoint.
     */
    private record CraftSlice(List<List<ItemStack>> itemInputs, List<List<FluidStack>> fluidInputs,
                              int[] expectedOutputs) {
        /**
         * Copies every stack and the array, so later changes by the caller cannot alter a slice
         * already handed to a lane.
         */
        private CraftSlice {
            itemInputs = itemInputs.stream()
                    .map(stacks -> stacks.stream().map(ItemStack::copy).toList())
                    .toList();
            fluidInputs = fluidInputs.stream()
                    .map(stacks -> stacks.stream().map(FluidStack::copy).toList())
                    .toList();
            expectedOutputs = expectedOutputs.clone();
        }
    }

    private record PendingRecovery(int slot, BlockPos size, SpatialModuleIssue issue) {
        /**
         * Keeps an immutable copy of size, so a mutable position passed in cannot change
         * afterwards.
         */
        private PendingRecovery {
            size = size.immutable();
        }
    }

    /**
     * Runtime state of one craft in one slot: the open execution area it owns, the expected count
     * per output endpoint and the export progress against those counts. Instances live only in
     * activeCrafts and are never saved.
     */
    private static class ActiveCraft {
        private final int slot;
        private final BlockPos size;
        private final SpatialExecutionArea area;
        private final String templateFingerprint;
        /**
         * Grows when pushFillPattern appends a craft, so the constructor clones it rather than
         * sharing the slice's array.
         */
        private final int[] expectedOutputs;
        private int ticks;
        private int idleTicks;
        /**
         * Exported count per output endpoint. It stays empty until tickActiveCraft sizes it to
         * match expectedOutputs.
         */
        private int[] outputProgress = new int[0];

        ActiveCraft(int slot, BlockPos size, SpatialExecutionArea area, int[] expectedOutputs,
                    String templateFingerprint) {
            this.slot = slot;
            this.size = size.immutable();
            this.area = area;
            this.expectedOutputs = expectedOutputs.clone();
            this.templateFingerprint = templateFingerprint;
        }

        int slot() {
            return slot;
        }

        BlockPos size() {
            return size;
        }

        SpatialExecutionArea area() {
            return area;
        }

        String templateFingerprint() {
            return templateFingerprint;
        }

        int[] expectedOutputs() {
            return expectedOutputs;
        }

        /**
         * Ignores an array of a different length. Each sum is done in long and clamped, so
         * 2,147,483,000 plus 1,000 stays at Integer.MAX_VALUE.
         */
        void addExpectedOutputs(int[] additional) {
            if (additional.length != expectedOutputs.length) {
                return;
            }
            for (int index = 0; index < expectedOutputs.length; index++) {
                long next = (long) expectedOutputs[index] + additional[index];
                expectedOutputs[index] = (int) Math.min(Integer.MAX_VALUE, next);
            }
        }

        /**
         * Closes the execution area. completeActive and failActive, the only places that remove a
         * craft from activeCrafts, both call this.
         */
        void close() {
            area.close();
        }
    }

    /**
     * Result of one drain pass. MISSING_ENDPOINT ends the pass at once; otherwise INSERT_BLOCKED
     * outranks EXPORTED, which outranks WAITING.
     */
    private enum OutputDrainState {
        WAITING,
        EXPORTED,
        INSERT_BLOCKED,
        MISSING_ENDPOINT
    }
}
