/*
 * Holds up to four spatial storage cells in its drive slots and scans each one into a manifest by
 * deploying the cell into a temporary execution area. Each distinct scanned recipe is advertised
 * to the AE2 grid as a crafting pattern. Each server tick first rescans flagged slots that have no
 * running job, then advances running jobs. A job draws energy from the local buffer and then the
 * grid until it reaches the per-copy target, then inserts its outputs into the network. Parallel
 * per-slot arrays hold the shared state, and refreshPatterns signals each change that affects what
 * is advertised.
 */
package com.selrevia.ae2craftingmodules.qrd.blockentity;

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
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.util.AECableType;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.Config;
import com.selrevia.ae2craftingmodules.qrd.integration.Ae2GridAdapter;
import com.selrevia.ae2craftingmodules.qrd.integration.QuantumResourcePatternDetails;
import com.selrevia.ae2craftingmodules.qrd.inventory.QRDEnergyStorage;
import com.selrevia.ae2craftingmodules.qrd.inventory.RestrictedItemStackHandler;
import com.selrevia.ae2craftingmodules.qrd.menu.QuantumDecryptorMenu;
import com.selrevia.ae2craftingmodules.qrd.rig.QuantumRigData;
import com.selrevia.ae2craftingmodules.qrd.rig.QuantumRigIssue;
import com.selrevia.ae2craftingmodules.qrd.rig.QuantumRigManifest;
import com.selrevia.ae2craftingmodules.qrd.rig.QuantumRigScanResult;
import com.selrevia.ae2craftingmodules.qrd.rig.QuantumRigScanner;
import com.selrevia.ae2craftingmodules.spatial.SpatialCellAdapter;
import com.selrevia.ae2craftingmodules.spatial.SpatialExecutionArea;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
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
 * Plays the grid-node host, action host and crafting provider roles itself, and the managed node
 * registers this object as its crafting service.
 */
public class QuantumDecryptorBlockEntity extends BlockEntity implements MenuProvider, IInWorldGridNodeHost, IActionHost, ICraftingProvider {

    /**
     * Slots 0 to 3 hold cells and slots 4 to 12 are outputs, so 4 + 9 gives SLOT_COUNT 13;
     * isItemValid returns false for slots 4 to 12.
     */
    public static final int DRIVE_START = 0;
    public static final int DRIVE_SLOTS = 4;
    public static final int OUTPUT_START = 4;
    public static final int OUTPUT_SLOTS = 9;
    public static final int SLOT_COUNT = 13;

    /**
     * Added to the slot index to give each drive slot its own lane in
     * SpatialExecutionArea.acquire, so slot 2 scans in lane 322.
     */
    private static final int SCAN_LANE_BASE = 320;

    /**
     * Codes returned by slotStatus, which tests for them in a fixed precedence rather than in
     * numeric order.
     */
    public static final int STATUS_EMPTY = 0;
    public static final int STATUS_INVALID = 1;
    public static final int STATUS_READY = 2;
    public static final int STATUS_RUNNING = 3;
    public static final int STATUS_BLOCKED = 4;
    public static final int STATUS_SCANNING = 5;

    /**
     * Node saves mark the block entity dirty, and any node state change re-announces the pattern
     * list, since advertised patterns depend on the node.
     */
    private static final IGridNodeListener<QuantumDecryptorBlockEntity> NODE_LISTENER = new IGridNodeListener<>() {
        @Override
        public void onSaveChanges(QuantumDecryptorBlockEntity nodeOwner, IGridNode node) {
            nodeOwner.setChanged();
        }

        @Override
        public void onStateChanged(QuantumDecryptorBlockEntity nodeOwner, IGridNode node, IGridNodeListener.State state) {
            nodeOwner.refreshPatterns();
        }
    };

    /**
     * The validity callback restricts what each slot takes, and the change callback drives
     * rescans.
     */
    private final RestrictedItemStackHandler items = new RestrictedItemStackHandler(SLOT_COUNT, this::isItemValid, this::onItemsChanged);

    /**
     * Local buffer that consumeWorkEnergy drains before falling back to grid energy; each change
     * marks the block entity dirty.
     */
    private final QRDEnergyStorage energy = new QRDEnergyStorage(4_000_000, 262_144, this::setChanged);

    /**
     * The node needs a channel, idles at 2.0, connects on every side, persists under the "grid"
     * key and exposes this object as an ICraftingProvider.
     */
    private final IManagedGridNode mainNode = GridHelper.createManagedNode(this, NODE_LISTENER)
            .setFlags(GridFlags.REQUIRE_CHANNEL)
            .setIdlePowerUsage(2.0)
            .setInWorldNode(true)
            .setExposedOnSides(EnumSet.allOf(Direction.class))
            .setTagName("grid")
            .addService(ICraftingProvider.class, this);

    private final IActionSource actionSource;

    /**
     * Null means the slot has no valid scan; a slot with an active job keeps the manifest the job
     * was started from.
     */
    private final QuantumRigManifest[] manifests = new QuantumRigManifest[DRIVE_SLOTS];
    private final QuantumRigIssue[] issues = new QuantumRigIssue[DRIVE_SLOTS];
    /**
     * A true flag means the slot is rescanned on the next server tick unless a job is running in
     * it.
     */
    private final boolean[] scanDirty = new boolean[DRIVE_SLOTS];
    /**
     * Cell identity recorded after a successful scan, empty otherwise.
     */
    private final String[] scannedIdentities = new String[DRIVE_SLOTS];

    /**
     * At most one running job per drive slot; a non-null entry locks the slot and hides its
     * pattern.
     */
    private final ActiveRigJob[] activeJobs = new ActiveRigJob[DRIVE_SLOTS];

    /**
     * Set while setCellStack writes a cell back, so the write does not re-flag every idle slot and
     * trigger another scan on the next tick.
     */
    private boolean suppressItemCallbacks;
    /**
     * Output summary of the highest-index active job seen in the last tick, empty when none ran.
     */
    private String activeResource = "";

    /**
     * Every slot starts flagged, so the first server tick scans all installed cells.
     */
    public QuantumDecryptorBlockEntity(BlockPos pos, BlockState blockState) {
        super(Ae2craftingmodules.QUANTUM_DECRYPTOR_BE.get(), pos, blockState);
        this.actionSource = IActionSource.ofMachine(this);
        Arrays.fill(issues, QuantumRigIssue.NONE);
        Arrays.fill(scanDirty, true);
        Arrays.fill(scannedIdentities, "");
    }

    /**
     * Node creation is deferred to the first tick through GridHelper.onFirstTick rather than done
     * here.
     */
    @Override
    public void clearRemoved() {
        super.clearRemoved();
        GridHelper.onFirstTick(this, QuantumDecryptorBlockEntity::onFirstTick);
    }

    /**
     * Server only: the visual representation is set before the node is created, then every idle
     * slot is flagged and patterns are announced.
     */
    private void onFirstTick() {
        if (level == null || level.isClientSide()) {
            return;
        }
        mainNode.setVisualRepresentation(Ae2craftingmodules.QUANTUM_DECRYPTOR_ITEM.get().getDefaultInstance());
        mainNode.create(level, worldPosition);
        markAllSlotsDirty();
        refreshPatterns();
    }

    /**
     * Ticker entry point; client ticks do nothing.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, QuantumDecryptorBlockEntity blockEntity) {
        if (!level.isClientSide()) {
            blockEntity.serverTick();
        }
    }

    /**
     * Scanning runs before jobs, so a slot freed by a job that finishes this tick is rescanned on
     * the next tick.
     */
    private void serverTick() {
        scanDirtySlots();
        tickActiveJobs();
    }

    /**
     * The flag is cleared before scanning, so a failed scan is not retried until something flags
     * the slot again.
     */
    private void scanDirtySlots() {
        for (int slot = 0; slot < DRIVE_SLOTS; slot++) {
            if (!scanDirty[slot] || activeJobs[slot] != null) {
                continue;
            }
            scanDirty[slot] = false;
            scanSlot(slot);
        }
    }

    /**
     * Per-slot results are reset first, so each early return leaves the slot without a manifest.
     */
    private void scanSlot(int slot) {
        manifests[slot] = null;
        issues[slot] = QuantumRigIssue.NONE;
        scannedIdentities[slot] = "";

        ItemStack cell = items.getStackInSlot(slot);
        if (cell.isEmpty()) {
            refreshPatterns();
            setChanged();
            return;
        }
        // A foreign item gets an invalid marker with NOT_STORED_SPATIAL_CELL and is written back
        // without firing item callbacks.
        if (!QuantumRigData.isDecryptorCell(cell)) {
            issues[slot] = QuantumRigIssue.NOT_STORED_SPATIAL_CELL;
            QuantumRigData.setInvalid(cell, issues[slot]);
            setCellStack(slot, cell);
            refreshPatterns();
            setChanged();
            return;
        }

        // A missing plot, or a plot of size zero, means the cell holds nothing to scan.
        var plot = SpatialCellAdapter.getPlotInfo(cell);
        BlockPos plotSize = plot == null ? BlockPos.ZERO : plot.size();
        if (plotSize.equals(BlockPos.ZERO)) {
            issues[slot] = QuantumRigIssue.NOT_STORED_SPATIAL_CELL;
            QuantumRigData.setInvalid(cell, issues[slot]);
            setCellStack(slot, cell);
            refreshPatterns();
            setChanged();
            return;
        }

        // deployed records whether the cell's contents reached the area, so the finally block only
        // transitions them back in that case; a non-NONE finishIssue overrides whatever the
        // scanner reported.
        boolean deployed = false;
        QuantumRigIssue finishIssue = QuantumRigIssue.NONE;
        SpatialExecutionArea area = null;
        try {
            area = SpatialExecutionArea.acquire(worldPosition, plotSize, SCAN_LANE_BASE + slot);
            area.clearToEmptyFrame();
            // If deployment fails, the slot gets DEPLOY_FAILED; the return still runs the finally
            // block, which closes the area and marks the cell.
            if (!area.transition(() -> cell, -1)) {
                finishIssue = QuantumRigIssue.DEPLOY_FAILED;
                return;
            }
            deployed = true;

            QuantumRigScanResult result = QuantumRigScanner.scan(cell, area);
            if (result.valid()) {
                manifests[slot] = result.manifest();
                issues[slot] = QuantumRigIssue.NONE;
            } else {
                issues[slot] = result.issue();
            }
        } catch (RuntimeException exception) {
            Ae2craftingmodules.LOGGER.warn("Failed to scan quantum rig cell in decryptor at {}", worldPosition, exception);
            finishIssue = QuantumRigIssue.UNKNOWN;
            return;
        } finally {
            // Transitioning again stores the area back into the cell; if that fails, the manifest
            // is dropped as SAVE_FAILED. An acquired area is closed on every path.
            if (area != null) {
                if (deployed && !area.transition(() -> cell, -1)) {
                    manifests[slot] = null;
                    finishIssue = QuantumRigIssue.SAVE_FAILED;
                }
                area.close();
            }

            if (finishIssue != QuantumRigIssue.NONE) {
                issues[slot] = finishIssue;
                manifests[slot] = null;
            }

            // On success the manifest and identity are stamped onto the cell; otherwise the cell
            // carries the slot's issue, for example the scanner's own issue when its result is
            // invalid.
            if (manifests[slot] != null) {
                QuantumRigData.setManifest(cell, manifests[slot], level.registryAccess());
                scannedIdentities[slot] = QuantumRigData.cellIdentity(cell);
            } else if (!cell.isEmpty()) {
                QuantumRigData.setInvalid(cell, issues[slot]);
            }
            // The cell is written back with callbacks suppressed, then the pattern list and save
            // state are refreshed on every path.
            setCellStack(slot, cell);
            refreshPatterns();
            setChanged();
        }
    }

    /**
     * activeResource is rebuilt each tick, so it is empty once no job runs.
     */
    private void tickActiveJobs() {
        activeResource = "";
        for (int slot = 0; slot < DRIVE_SLOTS; slot++) {
            ActiveRigJob job = activeJobs[slot];
            if (job == null) {
                continue;
            }
            activeResource = job.manifest().outputSummary();

            // A removed or swapped cell ends the job without output, loses its accumulated energy,
            // records DISK_CHANGED and flags a rescan.
            if (!diskStillMatches(slot, job.manifest())) {
                activeJobs[slot] = null;
                issues[slot] = QuantumRigIssue.DISK_CHANGED;
                scanDirty[slot] = true;
                continue;
            }

            tickActiveJob(slot, job);
        }
    }

    /**
     * A job that already holds the full target, for example one waiting for output space, skips
     * energy draw and retries completion each tick.
     */
    private void tickActiveJob(int slot, ActiveRigJob job) {
        if (job.energy() >= Config.qrdDecryptorEnergyPerCopy) {
            tryCompleteJob(slot, job);
            return;
        }

        // Draw is capped by both the manifest's per-tick limit and the remainder: with a target of
        // 1000, 900 stored and a limit of 250, the budget is 100.
        int budget = Math.min(job.manifest().maxEnergyPerTick(), Config.qrdDecryptorEnergyPerCopy - job.energy());
        int consumed = consumeWorkEnergy(budget);
        // When nothing could be drawn, the job and its blocked flag stay as they were.
        if (consumed <= 0) {
            return;
        }

        // Any energy drawn clears the blocked flag; completion is tried in the same tick the
        // target is reached.
        job.addEnergy(consumed);
        job.setBlocked(false);

        if (job.energy() >= Config.qrdDecryptorEnergyPerCopy) {
            tryCompleteJob(slot, job);
        }
        setChanged();
    }

    private void tryCompleteJob(int slot, ActiveRigJob job) {
        List<ItemStack> outputs = job.manifest().outputs();
        // Outputs not yet emitted are checked against the network before any are inserted, and
        // the job stays active and blocked until they fit.
        if (!canAcceptAllOutputs(outputs.subList(job.emitted(), outputs.size()))) {
            job.setBlocked(true);
            issues[slot] = QuantumRigIssue.OUTPUT_BLOCKED;
            setChanged();
            return;
        }
        // Insertion can still be refused if the network changes between the check and the insert;
        // outputs already inserted stay counted on the job.
        if (!emitAllOutputs(job)) {
            job.setBlocked(true);
            issues[slot] = QuantumRigIssue.OUTPUT_BLOCKED;
            setChanged();
            return;
        }
        // On success the slot is freed and flagged for rescan, so its pattern is advertised again
        // after the cell is scanned.
        activeJobs[slot] = null;
        issues[slot] = QuantumRigIssue.NONE;
        scanDirty[slot] = true;
        setChanged();
        refreshPatterns();
    }

    /**
     * True only while the slot holds a decryptor cell whose identity equals the one the job's
     * manifest was scanned from.
     */
    private boolean diskStillMatches(int slot, QuantumRigManifest manifest) {
        ItemStack cell = items.getStackInSlot(slot);
        return !cell.isEmpty() && QuantumRigData.isDecryptorCell(cell) && manifest.diskIdentity().equals(QuantumRigData.cellIdentity(cell));
    }

    /**
     * The local buffer pays first and the grid covers the shortfall: with a budget of 100 and 40
     * in the buffer, 60 is requested from the grid. The result can be below the budget.
     */
    private int consumeWorkEnergy(int budget) {
        int consumed = energy.consume(budget);
        if (consumed < budget) {
            consumed += Ae2GridAdapter.consumeNetworkEnergy(mainNode, budget - consumed);
        }
        return consumed;
    }

    /**
     * Each stack is checked on its own; an empty list yields true.
     */
    private boolean canAcceptAllOutputs(List<ItemStack> outputs) {
        for (ItemStack output : outputs) {
            if (!Ae2GridAdapter.canInsertIntoNetwork(mainNode, actionSource, output)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each output is simulated before it is inserted, so none goes in only in part, and is counted
     * on the job once inserted, so a retry after a later output is refused inserts only the rest.
     */
    private boolean emitAllOutputs(ActiveRigJob job) {
        List<ItemStack> outputs = job.manifest().outputs();
        for (ItemStack output : outputs.subList(job.emitted(), outputs.size())) {
            if (!Ae2GridAdapter.canInsertIntoNetwork(mainNode, actionSource, output)
                    || !Ae2GridAdapter.insertIntoNetwork(mainNode, actionSource, output, false)) {
                return false;
            }
            job.markEmitted();
        }
        return true;
    }

    /**
     * Only drive slots accept items, and only decryptor cells.
     */
    private boolean isItemValid(int slot, ItemStack stack) {
        if (slot < DRIVE_START || slot >= DRIVE_START + DRIVE_SLOTS) {
            return false;
        }
        return QuantumRigData.isDecryptorCell(stack);
    }

    /**
     * Any change not made by setCellStack flags every idle slot, not only the one that changed;
     * patterns are refreshed only on the server.
     */
    private void onItemsChanged() {
        setChanged();
        if (suppressItemCallbacks) {
            return;
        }
        markAllSlotsDirty();
        if (level != null && !level.isClientSide()) {
            refreshPatterns();
        }
    }

    /**
     * The finally block resets the flag even if the write throws, so later item changes are not
     * silently ignored.
     */
    private void setCellStack(int slot, ItemStack stack) {
        suppressItemCallbacks = true;
        try {
            items.setStackInSlot(slot, stack);
        } finally {
            suppressItemCallbacks = false;
        }
    }

    /**
     * Slots with a running job keep their state and are left unflagged.
     */
    private void markAllSlotsDirty() {
        for (int slot = 0; slot < DRIVE_SLOTS; slot++) {
            if (activeJobs[slot] == null) {
                scanDirty[slot] = true;
            }
        }
    }

    /**
     * Public entry point to force a rescan of all idle slots.
     */
    public void rescanAll() {
        markAllSlotsDirty();
        refreshPatterns();
        setChanged();
    }

    // ---------- accessors ----------

    public RestrictedItemStackHandler items() {
        return items;
    }

    public QRDEnergyStorage energy() {
        return energy;
    }

    /**
     * Summed as a long and clamped: 4,000,000 local plus 3,000,000,000 on the grid yields
     * 2,147,483,647.
     */
    public int availableEnergy() {
        long available = (long) energy.getEnergyStored() + Ae2GridAdapter.storedNetworkEnergy(mainNode);
        return (int) Math.min(Integer.MAX_VALUE, available);
    }

    /**
     * With no grid capacity reported, only the local buffer's capacity counts.
     */
    public int maxAvailableEnergy() {
        int networkMax = Ae2GridAdapter.maxNetworkEnergy(mainNode);
        if (networkMax <= 0) {
            return energy.getMaxEnergyStored();
        }
        long max = (long) energy.getMaxEnergyStored() + networkMax;
        return (int) Math.min(Integer.MAX_VALUE, max);
    }

    /**
     * Energy of the lowest-index active job, or 0 when none runs.
     */
    public int duplicationEnergy() {
        ActiveRigJob job = firstActiveJob();
        return job == null ? 0 : job.energy();
    }

    public int duplicationTarget() {
        return Config.qrdDecryptorEnergyPerCopy;
    }

    public String activeResource() {
        return activeResource;
    }

    /**
     * Counts every slot with a manifest, running or idle, and divides by HASH_SCALE once after
     * summing, so fractional parts add up before truncation.
     */
    public long totalResourceUnits() {
        long total = 0;
        for (QuantumRigManifest manifest : manifests) {
            if (manifest != null) {
                total += manifest.effectiveHashScaled();
            }
        }
        return total / QuantumRigManifest.HASH_SCALE;
    }

    /**
     * Precedence: empty or out-of-range slot, then running or blocked job, then pending scan, then
     * ready, otherwise invalid.
     */
    public int slotStatus(int slot) {
        if (slot < DRIVE_START || slot >= DRIVE_START + DRIVE_SLOTS) {
            return STATUS_EMPTY;
        }
        if (items.getStackInSlot(slot).isEmpty()) {
            return STATUS_EMPTY;
        }
        ActiveRigJob job = activeJobs[slot];
        if (job != null) {
            return job.blocked() ? STATUS_BLOCKED : STATUS_RUNNING;
        }
        if (scanDirty[slot]) {
            return STATUS_SCANNING;
        }
        if (manifests[slot] != null) {
            return STATUS_READY;
        }
        return STATUS_INVALID;
    }

    /**
     * Out-of-range slots report the NONE issue.
     */
    public int slotIssueId(int slot) {
        return slot >= DRIVE_START && slot < DRIVE_START + DRIVE_SLOTS
                ? issues[slot].id()
                : QuantumRigIssue.NONE.id();
    }

    /**
     * Out-of-range slots and slots without a manifest report 0.
     */
    public int slotHashScaled(int slot) {
        return slot >= DRIVE_START && slot < DRIVE_START + DRIVE_SLOTS && manifests[slot] != null
                ? manifests[slot].effectiveHashScaled()
                : 0;
    }

    /**
     * A slot is locked exactly while it has an active job.
     */
    public boolean isDriveSlotLocked(int slot) {
        return slot >= DRIVE_START && slot < DRIVE_START + DRIVE_SLOTS && activeJobs[slot] != null;
    }

    // ---------- ICraftingProvider ----------

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        // One pattern per distinct recipe fingerprint: if slots 0 and 2 share one, slot 0 supplies
        // it, and slot 2 takes over while slot 0 runs a job. Slots without pattern outputs are
        // skipped.
        List<IPatternDetails> patterns = new ArrayList<>();
        Set<String> advertised = new HashSet<>();
        for (int slot = 0; slot < DRIVE_SLOTS; slot++) {
            QuantumRigManifest manifest = manifests[slot];
            if (manifest == null || activeJobs[slot] != null || manifest.patternOutputs().isEmpty()) {
                continue;
            }
            if (advertised.contains(manifest.recipeFingerprint())) {
                continue;
            }
            advertised.add(manifest.recipeFingerprint());
            patterns.add(new QuantumResourcePatternDetails(worldPosition, manifest));
        }
        return patterns;
    }

    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        if (!(patternDetails instanceof QuantumResourcePatternDetails resourcePattern)) {
            return false;
        }
        if (level == null || level.isClientSide()) {
            return false;
        }
        if (!inputsMatch(resourcePattern.manifest(), inputHolder)) {
            return false;
        }

        int slot = bestAvailableSlot(resourcePattern.recipeFingerprint());
        // No idle slot means the grid holds a stale pattern, so the list is re-announced before
        // refusing.
        if (slot < 0) {
            refreshPatterns();
            return false;
        }

        QuantumRigManifest manifest = manifests[slot];
        // Outputs must fit when the job starts as well as when it completes; the job begins with
        // zero energy.
        if (manifest == null || !canAcceptAllOutputs(manifest.outputs())) {
            return false;
        }

        activeJobs[slot] = new ActiveRigJob(manifest);
        issues[slot] = QuantumRigIssue.NONE;
        setChanged();
        // The chosen slot now has a job, so its pattern is withdrawn from the advertised list.
        refreshPatterns();
        return true;
    }

    /**
     * Among idle slots whose manifest has this fingerprint, returns the one with the largest
     * effective hash, or -1 when none qualifies.
     */
    private int bestAvailableSlot(String recipeFingerprint) {
        return IntStream.range(0, DRIVE_SLOTS)
                .filter(slot -> activeJobs[slot] == null)
                .filter(slot -> manifests[slot] != null)
                .filter(slot -> manifests[slot].recipeFingerprint().equals(recipeFingerprint))
                .boxed()
                .max(Comparator.comparingInt(slot -> manifests[slot].effectiveHashScaled()))
                .orElse(-1);
    }

    /**
     * Compares total amounts per key, so order and how amounts are split across stacks or counters
     * do not matter; an extra or missing key fails.
     */
    private boolean inputsMatch(QuantumRigManifest manifest, KeyCounter[] inputHolder) {
        Map<AEKey, Long> expected = keyCounts(manifest.patternInputs());
        Map<AEKey, Long> actual = keyCounts(inputHolder);
        return expected.equals(actual);
    }

    /**
     * Stacks that yield no key are skipped, and counts for the same key are summed.
     */
    private Map<AEKey, Long> keyCounts(List<ItemStack> stacks) {
        Map<AEKey, Long> counts = new HashMap<>();
        for (ItemStack stack : stacks) {
            AEItemKey key = AEItemKey.of(stack);
            if (key != null) {
                counts.merge(key, (long) stack.getCount(), Long::sum);
            }
        }
        return counts;
    }

    /**
     * Amounts for the same key across all counters are summed into one entry.
     */
    private Map<AEKey, Long> keyCounts(KeyCounter[] inputHolder) {
        Map<AEKey, Long> counts = new HashMap<>();
        for (KeyCounter counter : inputHolder) {
            for (Object2LongMap.Entry<AEKey> entry : counter) {
                counts.merge(entry.getKey(), entry.getLongValue(), Long::sum);
            }
        }
        return counts;
    }

    @Override
    public boolean isBusy() {
        // Each drive slot runs its own job, so busy only reflects the node being offline.
        return !mainNode.isOnline();
    }

    /**
     * The same node is returned for every side.
     */
    @Nullable
    @Override
    public IGridNode getGridNode(Direction dir) {
        return mainNode.getNode();
    }

    @Override
    public AECableType getCableConnectionType(Direction dir) {
        return AECableType.SMART;
    }

    @Override
    @Nullable
    public IGridNode getActionableNode() {
        return mainNode.getNode();
    }

    /**
     * Drops every slot's stack at the block position and empties the slot.
     */
    public void dropContents(Level level, BlockPos pos) {
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), items.getStackInSlot(slot));
            items.setStackInSlot(slot, ItemStack.EMPTY);
        }
    }

    // ---------- persistence ----------

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Running jobs are restored along with their manifests; idle slots lose their manifest and
        // are rebuilt by the rescan flagged below.
        super.loadAdditional(tag, registries);
        mainNode.loadFromNBT(tag);
        items.deserializeNBT(registries, tag.getCompound("items"));
        energy.setEnergy(tag.getInt("energy"));
        activeResource = tag.getString("active_resource");

        // Both arrays are cleared before reading, so any slot absent from the saved list ends up
        // idle.
        Arrays.fill(activeJobs, null);
        Arrays.fill(manifests, null);
        ListTag active = tag.getList("active_jobs", Tag.TAG_COMPOUND);
        for (int i = 0; i < active.size(); i++) {
            CompoundTag jobTag = active.getCompound(i);
            int slot = jobTag.getInt("slot");
            // Entries with an out-of-range slot or without a manifest compound are ignored.
            if (slot >= 0 && slot < DRIVE_SLOTS && jobTag.contains("manifest", Tag.TAG_COMPOUND)) {
                ActiveRigJob job = ActiveRigJob.load(jobTag, registries);
                activeJobs[slot] = job;
                manifests[slot] = job.manifest();
            }
        }

        // Flag every slot for a rescan against the cells now installed.
        Arrays.fill(scanDirty, true);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Only active jobs are saved with their manifests; idle slots are rebuilt by scanning
        // after load.
        super.saveAdditional(tag, registries);
        mainNode.saveToNBT(tag);
        tag.put("items", items.serializeNBT(registries));
        tag.putInt("energy", energy.getEnergyStored());
        tag.putString("active_resource", activeResource);

        ListTag active = new ListTag();
        for (int slot = 0; slot < DRIVE_SLOTS; slot++) {
            ActiveRigJob job = activeJobs[slot];
            if (job != null) {
                active.add(job.save(slot, registries));
            }
        }
        tag.put("active_jobs", active);
    }

    @Override
    public void setRemoved() {
        // The node is destroyed both on removal and on chunk unload.
        super.setRemoved();
        mainNode.destroy();
    }

    public void onChunkUnloaded() {
        mainNode.destroy();
    }

    // ---------- helpers ----------

    private void refreshPatterns() {
        // Delegates to the grid adapter to flag this node's patterns as changed.
        Ae2GridAdapter.markPatternsChanged(mainNode);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ae2craftingmodules.quantum_decryptor");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new QuantumDecryptorMenu(containerId, inventory, this);
    }

    @Nullable
    private ActiveRigJob firstActiveJob() {
        // Returns the job in the lowest-index slot, or null.
        for (ActiveRigJob job : activeJobs) {
            if (job != null) {
                return job;
            }
        }
        return null;
    }

    /**
     * Per-slot job progress: energy accumulated toward the per-copy target, whether output was
     * refused, and how many outputs are already inserted.
     */
    private static class ActiveRigJob {
        private final QuantumRigManifest manifest;
        private int energy;
        private boolean blocked;
        private int emitted;

        ActiveRigJob(QuantumRigManifest manifest) {
            this.manifest = manifest;
        }

        ActiveRigJob(QuantumRigManifest manifest, int energy, boolean blocked, int emitted) {
            this.manifest = manifest;
            // Loaded energy is floored at 0.
            this.energy = Math.max(0, energy);
            this.blocked = blocked;
            this.emitted = emitted;
        }

        QuantumRigManifest manifest() {
            return manifest;
        }

        int energy() {
            return energy;
        }

        void addEnergy(int energy) {
            // Negative amounts are ignored and the total is capped at the target: with a target of
            // 1000, adding 100 to 950 leaves 1000.
            this.energy = Math.min(Config.qrdDecryptorEnergyPerCopy, this.energy + Math.max(0, energy));
        }

        boolean blocked() {
            return blocked;
        }

        void setBlocked(boolean blocked) {
            this.blocked = blocked;
        }

        /**
         * How many of the manifest's outputs are already in the network.
         */
        int emitted() {
            return emitted;
        }

        void markEmitted() {
            emitted++;
        }

        /**
         * The slot index is stored so loading can put the job back in the same drive slot.
         */
        CompoundTag save(int slot, HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            CompoundTag manifestTag = new CompoundTag();
            manifest.save(manifestTag, registries);
            tag.putInt("slot", slot);
            tag.put("manifest", manifestTag);
            tag.putInt("energy", energy);
            tag.putBoolean("blocked", blocked);
            tag.putInt("emitted", emitted);
            return tag;
        }

        /**
         * Rebuilds the manifest through QuantumRigManifest.load and restores energy, blocked state
         * and emitted count.
         */
        static ActiveRigJob load(CompoundTag tag, HolderLookup.Provider registries) {
            return new ActiveRigJob(
                    QuantumRigManifest.load(tag.getCompound("manifest"), registries),
                    tag.getInt("energy"),
                    tag.getBoolean("blocked"),
                    tag.getInt("emitted")
            );
        }
    }
}
