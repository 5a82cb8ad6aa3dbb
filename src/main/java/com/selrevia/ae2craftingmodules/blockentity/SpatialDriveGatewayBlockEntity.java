/*
 * Holds one spatial cell and turns a rising redstone edge into a trip into that cell's pocket. On
 * that edge, serverTick calls enterPocket, which acquires an execution area, moves a stored
 * drive's contents into it, finds a safe entry and teleports the nearest player there. While the
 * pocket is active, each tick counts down a grace period; once it runs out and no player is
 * inside, the area is transitioned back into the cell and finishActiveState clears the active
 * fields. The transient activeArea is shared by these paths and is reacquired from activeSize when
 * it is missing, for example after a reload.
 */
package com.selrevia.ae2craftingmodules.blockentity;

import appeng.items.storage.SpatialPlotInfo;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.crafting.SpatialDriveGatewayIssue;
import com.selrevia.ae2craftingmodules.inventory.ModuleItemStorage;
import com.selrevia.ae2craftingmodules.menu.SpatialDriveGatewayMenu;
import com.selrevia.ae2craftingmodules.spatial.SpatialCellAdapter;
import com.selrevia.ae2craftingmodules.spatial.SpatialExecutionArea;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class SpatialDriveGatewayBlockEntity extends BlockEntity implements MenuProvider {
    public static final int DRIVE_SLOT = 0;
    public static final int DRIVE_SLOTS = 1;

    private static final int GATEWAY_LANE = 120;
    /**
     * Radius in blocks around the gateway for picking the player to send in; findNearestPlayer
     * compares against it squared, so 6 gives a limit of 36 in squared distance from the block
     * centre.
     */
    private static final int ENTRY_RADIUS = 6;
    /**
     * Ticks during which an active pocket is not saved, even when empty; it is set on entry and,
     * after a load, raised to at least this value.
     */
    private static final int ACTIVE_LOAD_GRACE_TICKS = 100;

    /**
     * A single slot that only accepts stacks passing SpatialCellAdapter.isSpatialCell, and marks
     * the entity changed on edits.
     */
    private final ModuleItemStorage driveInventory = new ModuleItemStorage(DRIVE_SLOTS, this::setChanged, SpatialCellAdapter::isSpatialCell, 1);
    private SpatialDriveGatewayIssue issue = SpatialDriveGatewayIssue.NONE;
    private boolean active;
    private boolean powered;
    private BlockPos activeSize = BlockPos.ZERO;
    @Nullable
    private UUID activePlayer;
    /**
     * Identity of the cell that was in the slot on entry; saveActivePocket skips the identity
     * check when this is blank.
     */
    private String activeDiskIdentity = "";
    private int activeGraceTicks;
    @Nullable
    private transient SpatialExecutionArea activeArea;

    public SpatialDriveGatewayBlockEntity(BlockPos pos, BlockState blockState) {
        super(Ae2craftingmodules.SPATIAL_DRIVE_GATEWAY_BE.get(), pos, blockState);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SpatialDriveGatewayBlockEntity blockEntity) {
        blockEntity.serverTick();
    }

    public ModuleItemStorage getDriveInventory() {
        return driveInventory;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Reports the slot as locked for exactly as long as a pocket is active.
     */
    public boolean isDriveSlotLocked() {
        return active;
    }

    public int getIssueId() {
        return issue.id();
    }

    public int getPlotIdForMenu() {
        return SpatialCellAdapter.getPlotId(driveInventory.getStack(DRIVE_SLOT));
    }

    private void serverTick() {
        if (!(level instanceof ServerLevel)) {
            return;
        }

        // Rising-edge detection: entry happens only when the signal is present now, was absent on
        // the previous tick and no pocket is open. Because powered is updated every tick, a held
        // signal triggers one entry.
        boolean hasSignal = level.hasNeighborSignal(worldPosition);
        if (hasSignal && !powered && !active) {
            enterPocket();
        }
        powered = hasSignal;

        if (active) {
            tickActivePocket();
        }
    }

    private void enterPocket() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // The checks run in a fixed order, each ending with its own issue: empty slot, then a
        // stack that is not a spatial cell, then no player in range, then a zero pocket size.
        ItemStack disk = driveInventory.getStack(DRIVE_SLOT);
        if (disk.isEmpty()) {
            setIssue(SpatialDriveGatewayIssue.MISSING_DRIVE);
            return;
        }
        if (!SpatialCellAdapter.isSpatialCell(disk)) {
            setIssue(SpatialDriveGatewayIssue.EMPTY_DRIVE);
            return;
        }

        ServerPlayer player = findNearestPlayer(serverLevel);
        if (player == null) {
            setIssue(SpatialDriveGatewayIssue.NO_PLAYER);
            return;
        }

        BlockPos pocketSize = getPocketSize(disk);
        if (pocketSize.equals(BlockPos.ZERO)) {
            setIssue(SpatialDriveGatewayIssue.EMPTY_DRIVE);
            return;
        }

        // Only a cell that already stores contents is transitioned into the area; an unstored cell
        // enters a cleared empty frame.
        boolean storedDrive = SpatialCellAdapter.isStoredSpatialCell(disk);
        SpatialExecutionArea area = null;
        boolean deployed = false;
        try {
            area = SpatialExecutionArea.acquire(worldPosition, pocketSize, GATEWAY_LANE);
            area.clearToEmptyFrame();

            if (storedDrive) {
                deployed = transitionDrive(area);
                if (!deployed) {
                    setIssue(SpatialDriveGatewayIssue.DEPLOY_FAILED);
                    return;
                }
            }

            // If no entry is found, deployed contents go back into the cell through
            // saveDeployedArea, which also closes the area. Otherwise the area is only closed. The
            // local is then nulled so the finally block does not close it a second time.
            BlockPos entry = findSafeEntry(area);
            if (entry == null) {
                if (storedDrive && deployed) {
                    saveDeployedArea(area, SpatialDriveGatewayIssue.NO_SAFE_ENTRY);
                } else {
                    setIssue(SpatialDriveGatewayIssue.NO_SAFE_ENTRY);
                    area.close();
                }
                area = null;
                return;
            }

            // The active state is committed before the teleport. Moving the area into activeArea
            // and nulling the local hands ownership to the entity, so the finally block leaves it
            // open.
            active = true;
            activeSize = pocketSize;
            activePlayer = player.getUUID();
            activeDiskIdentity = SpatialCellAdapter.getDiskIdentity(disk);
            activeGraceTicks = ACTIVE_LOAD_GRACE_TICKS;
            activeArea = area;
            area = null;
            setIssue(SpatialDriveGatewayIssue.NONE);
            player.teleportTo(activeArea.level(), entry.getX() + 0.5, entry.getY(), entry.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot());
            player.displayClientMessage(Component.translatable("message.ae2craftingmodules.gateway.entered"), true);
            setChanged();
        } catch (RuntimeException exception) {
            Ae2craftingmodules.LOGGER.warn("Failed to deploy spatial drive gateway at {}", worldPosition, exception);
            if (deployed && area != null) {
                saveDeployedArea(area, SpatialDriveGatewayIssue.SAVE_FAILED);
                area = null;
            } else {
                setIssue(SpatialDriveGatewayIssue.DEPLOY_FAILED);
            }
        } finally {
            if (area != null) {
                area.close();
            }
        }
    }

    /**
     * Prefers the plot size recorded on the cell. Otherwise it uses a cube of the largest stored
     * dimension, so a maxDim of 8 gives (8, 8, 8). Zero or negative gives ZERO, which enterPocket
     * reports as EMPTY_DRIVE.
     */
    private BlockPos getPocketSize(ItemStack disk) {
        SpatialPlotInfo plotInfo = SpatialCellAdapter.getPlotInfo(disk);
        if (plotInfo != null) {
            return plotInfo.size();
        }

        int maxDim = SpatialCellAdapter.getMaxStoredDim(disk);
        return maxDim <= 0 ? BlockPos.ZERO : new BlockPos(maxDim, maxDim, maxDim);
    }

    private void tickActivePocket() {
        // With no area available, the pocket cannot be saved, so the state ends with SAVE_FAILED.
        SpatialExecutionArea area = getOrAcquireActiveArea();
        if (area == null) {
            finishActiveState(SpatialDriveGatewayIssue.SAVE_FAILED);
            return;
        }

        // Starting from 100, the save check first runs on the 101st active tick.
        if (activeGraceTicks > 0) {
            activeGraceTicks--;
            setChanged();
            return;
        }

        // The tracked player is checked first by UUID; any other player inside also keeps the
        // pocket open.
        if (isTrackedPlayerInside(area) || hasAnyPlayerInside(area)) {
            return;
        }

        saveActivePocket(SpatialDriveGatewayIssue.NONE, false);
    }

    @Nullable
    private SpatialExecutionArea getOrAcquireActiveArea() {
        // Returns the cached area when present. A ZERO activeSize means there is nothing to
        // reacquire. An acquire failure is logged and returns null, which callers turn into
        // SAVE_FAILED.
        if (activeArea != null) {
            return activeArea;
        }
        if (activeSize.equals(BlockPos.ZERO)) {
            return null;
        }
        try {
            activeArea = SpatialExecutionArea.acquire(worldPosition, activeSize, GATEWAY_LANE);
            return activeArea;
        } catch (RuntimeException exception) {
            Ae2craftingmodules.LOGGER.warn("Failed to reacquire active gateway area at {}", worldPosition, exception);
            return null;
        }
    }

    private boolean saveActivePocket(SpatialDriveGatewayIssue finishIssue, boolean evacuatePlayers) {
        SpatialExecutionArea area = getOrAcquireActiveArea();
        if (area == null) {
            finishActiveState(SpatialDriveGatewayIssue.SAVE_FAILED);
            return false;
        }

        // Players are teleported out before the cell check and the transition back.
        if (evacuatePlayers) {
            evacuatePlayers(area);
        }

        // If a different cell is now in the slot, the area is closed without being written back,
        // and the state ends with DISK_CHANGED.
        if (!activeDiskIdentity.isBlank() && !activeDiskIdentity.equals(SpatialCellAdapter.getDiskIdentity(driveInventory.getStack(DRIVE_SLOT)))) {
            if (activeArea == area) {
                activeArea = null;
            }
            area.close();
            finishActiveState(SpatialDriveGatewayIssue.DISK_CHANGED);
            return false;
        }

        return saveDeployedArea(area, finishIssue);
    }

    /**
     * Transitions the area back into the cell, then clears activeArea if it is this area and
     * closes it in both outcomes. It returns true and finishes with finishIssue only when the
     * transition succeeded; otherwise it finishes with SAVE_FAILED.
     */
    private boolean saveDeployedArea(SpatialExecutionArea area, SpatialDriveGatewayIssue finishIssue) {
        if (!transitionDrive(area)) {
            if (activeArea == area) {
                activeArea = null;
            }
            area.close();
            finishActiveState(SpatialDriveGatewayIssue.SAVE_FAILED);
            return false;
        }

        if (activeArea == area) {
            activeArea = null;
        }
        area.close();
        finishActiveState(finishIssue);
        return true;
    }

    /**
     * Leaves powered and activeArea untouched. A signal that is still held therefore needs to drop
     * and rise again before the next entry, and callers clear activeArea themselves.
     */
    private void finishActiveState(SpatialDriveGatewayIssue finishIssue) {
        active = false;
        activeSize = BlockPos.ZERO;
        activePlayer = null;
        activeDiskIdentity = "";
        activeGraceTicks = 0;
        issue = finishIssue;
        setChanged();
    }

    private boolean transitionDrive(SpatialExecutionArea area) {
        ItemStack disk = driveInventory.getStack(DRIVE_SLOT);
        // The supplier hands the current slot stack to the transition. Afterwards the same stack
        // object is stored into the slot again.
        boolean result = area.transition(() -> disk, -1);
        driveInventory.setStack(DRIVE_SLOT, disk);
        return result;
    }

    @Nullable
    private ServerPlayer findNearestPlayer(ServerLevel serverLevel) {
        double maxDistance = ENTRY_RADIUS * ENTRY_RADIUS;
        ServerPlayer nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : serverLevel.players()) {
            double distance = player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5);
            // Uses squared distances to the block centre; the strict comparison keeps the first
            // player found when two are equally close.
            if (distance <= maxDistance && distance < nearestDistance) {
                nearest = player;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    @Nullable
    private BlockPos findSafeEntry(SpatialExecutionArea area) {
        // First looks for a spot with a collidable block underneath, then falls back to any
        // two-block-high passable spot.
        BlockPos supported = findSafeEntry(area, true);
        return supported != null ? supported : findSafeEntry(area, false);
    }

    @Nullable
    private BlockPos findSafeEntry(SpatialExecutionArea area, boolean requireSupport) {
        BlockPos innerMin = area.innerMin();
        BlockPos innerMax = area.innerMax();
        double centerX = (innerMin.getX() + innerMax.getX()) * 0.5;
        double centerZ = (innerMin.getZ() + innerMax.getZ()) * 0.5;
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // Y stops below innerMax because the head block at y + 1 must also be inside; x and z
        // include both ends.
        for (int y = innerMin.getY(); y < innerMax.getY(); y++) {
            for (int x = innerMin.getX(); x <= innerMax.getX(); x++) {
                for (int z = innerMin.getZ(); z <= innerMax.getZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!isSafePlayerSpace(area.level(), pos)) {
                        continue;
                    }
                    if (requireSupport && !hasStandableSupport(area.level(), pos.below())) {
                        continue;
                    }
                    // Distance is measured from the block centre to the centre column at floor
                    // level, so lower spots are favoured. On a tie, the first spot in y, x, z
                    // order wins.
                    double distance = pos.distToCenterSqr(centerX, innerMin.getY(), centerZ);
                    if (distance < bestDistance) {
                        best = pos.immutable();
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    private boolean isSafePlayerSpace(ServerLevel serverLevel, BlockPos pos) {
        // A spot is rejected at the top build layer or above, where the head block would be out of
        // range; otherwise both the feet block and the head block must have no collision shape.
        if (pos.getY() >= serverLevel.getMaxBuildHeight() - 1) {
            return false;
        }
        return isPassable(serverLevel, pos) && isPassable(serverLevel, pos.above());
    }

    private boolean isPassable(ServerLevel serverLevel, BlockPos pos) {
        BlockState state = serverLevel.getBlockState(pos);
        return state.getCollisionShape(serverLevel, pos).isEmpty();
    }

    private boolean hasStandableSupport(ServerLevel serverLevel, BlockPos pos) {
        BlockState state = serverLevel.getBlockState(pos);
        // Any non-empty collision shape counts as support, including partial blocks.
        return !state.getCollisionShape(serverLevel, pos).isEmpty();
    }

    private boolean isTrackedPlayerInside(SpatialExecutionArea area) {
        if (activePlayer == null) {
            return false;
        }
        // Returns false when the tracked player is offline, because the player list lookup gives
        // null.
        ServerPlayer player = area.level().getServer().getPlayerList().getPlayer(activePlayer);
        return player != null && isPlayerInside(area, player);
    }

    private boolean hasAnyPlayerInside(SpatialExecutionArea area) {
        for (ServerPlayer player : area.level().players()) {
            if (isPlayerInside(area, player)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPlayerInside(SpatialExecutionArea area, ServerPlayer player) {
        // A player counts as inside only when in the area's own level instance and within its
        // inner bounds.
        if (player.level() != area.level()) {
            return false;
        }
        return innerBounds(area).contains(player.getX(), player.getY(), player.getZ());
    }

    private AABB innerBounds(SpatialExecutionArea area) {
        BlockPos min = area.innerMin();
        BlockPos max = area.innerMax();
        // One is added to each max coordinate so the whole of the max blocks is covered; an
        // innerMax x of 4 gives an edge at 5.0.
        return new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1.0, max.getY() + 1.0, max.getZ() + 1.0);
    }

    private void evacuatePlayers(SpatialExecutionArea area) {
        // Players are sent back only when the gateway itself sits in a server level.
        if (!(level instanceof ServerLevel returnLevel)) {
            return;
        }
        BlockPos returnPos = findReturnPos(returnLevel);
        for (ServerPlayer player : area.level().players()) {
            if (isPlayerInside(area, player)) {
                player.teleportTo(returnLevel, returnPos.getX() + 0.5, returnPos.getY(), returnPos.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot());
            }
        }
    }

    /**
     * Tries the block above first, then scans a 5 by 4 by 5 box from the gateway's level up three
     * blocks and returns the first safe spot. It falls back to the block above even if that is
     * unsafe. The immutable copy is needed because betweenClosed reuses one mutable position.
     */
    private BlockPos findReturnPos(ServerLevel returnLevel) {
        BlockPos above = worldPosition.above();
        if (isSafePlayerSpace(returnLevel, above)) {
            return above;
        }
        for (BlockPos pos : BlockPos.betweenClosed(worldPosition.offset(-2, 0, -2), worldPosition.offset(2, 3, 2))) {
            if (isSafePlayerSpace(returnLevel, pos)) {
                return pos.immutable();
            }
        }
        return above;
    }

    private void setIssue(SpatialDriveGatewayIssue issue) {
        this.issue = issue;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("drive", driveInventory.serializeNBT(registries));
        // The issue is stored by enum name, and the player UUID only when one is tracked.
        tag.putString("issue", issue.name());
        tag.putBoolean("active", active);
        tag.putBoolean("powered", powered);
        tag.put("active_size", NbtUtils.writeBlockPos(activeSize));
        tag.putString("active_disk_identity", activeDiskIdentity);
        tag.putInt("active_grace_ticks", activeGraceTicks);
        if (activePlayer != null) {
            tag.putUUID("active_player", activePlayer);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("drive", Tag.TAG_COMPOUND)) {
            driveInventory.deserializeNBT(registries, tag.getCompound("drive"));
        }
        issue = enumIssue(tag.getString("issue"));
        active = tag.getBoolean("active");
        powered = tag.getBoolean("powered");
        // A missing size reads as ZERO, which leaves getOrAcquireActiveArea with nothing to
        // reacquire.
        activeSize = NbtUtils.readBlockPos(tag, "active_size").orElse(BlockPos.ZERO);
        activeDiskIdentity = tag.getString("active_disk_identity");
        activeGraceTicks = tag.getInt("active_grace_ticks");
        activePlayer = tag.hasUUID("active_player") ? tag.getUUID("active_player") : null;
        // A pocket that was active when saved is marked SERVER_LOADED_ACTIVE and gets at least the
        // full grace period before the empty-pocket save check.
        if (active) {
            issue = SpatialDriveGatewayIssue.SERVER_LOADED_ACTIVE;
            activeGraceTicks = Math.max(activeGraceTicks, ACTIVE_LOAD_GRACE_TICKS);
        }
    }

    /**
     * A blank or absent name maps to NONE, and a name that matches no constant maps to UNKNOWN.
     */
    private SpatialDriveGatewayIssue enumIssue(String name) {
        if (name == null || name.isBlank()) {
            return SpatialDriveGatewayIssue.NONE;
        }
        try {
            return SpatialDriveGatewayIssue.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return SpatialDriveGatewayIssue.UNKNOWN;
        }
    }

    @Override
    public void setRemoved() {
        // Only releases the held area; it does not transition its contents back into the cell.
        if (activeArea != null) {
            activeArea.close();
            activeArea = null;
        }
        super.setRemoved();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ae2craftingmodules.spatial_drive_gateway");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SpatialDriveGatewayMenu(containerId, inventory, this);
    }

    public void dropContentsOnRemove() {
        if (level == null || level.isClientSide()) {
            return;
        }
        // An open pocket is saved with players evacuated before the cell is dropped, so the
        // dropped cell carries the saved contents when the transition succeeds.
        if (active) {
            saveActivePocket(SpatialDriveGatewayIssue.NONE, true);
        }
        Containers.dropContents(level, worldPosition, driveInventory.copyToNonNullList());
        driveInventory.clear();
    }
}
