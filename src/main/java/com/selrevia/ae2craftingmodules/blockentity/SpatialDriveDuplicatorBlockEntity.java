/*
 * Copies the region stored in a filled spatial cell into an empty one, using two cell slots and
 * building materials pulled from neighbouring inventories. cloneDrive first checks both slots. It
 * then deploys the source cell into a work area and snapshots that area. Next it charges the
 * snapshot's cost from the item handlers on the six adjacent blocks, places the snapshot into a
 * second area, captures that area into the target cell, and finally captures the source back. The
 * outcome is kept in fields (issue code, cost preview, success flag) that are saved to NBT and
 * read through getters. dropContentsOnRemove spills both cells when the block goes away.
 */
package com.selrevia.ae2craftingmodules.blockentity;

import appeng.items.storage.SpatialPlotInfo;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.inventory.ModuleItemStorage;
import com.selrevia.ae2craftingmodules.menu.SpatialDriveDuplicatorMenu;
import com.selrevia.ae2craftingmodules.spatial.SpatialCellAdapter;
import com.selrevia.ae2craftingmodules.spatial.SpatialCloneException;
import com.selrevia.ae2craftingmodules.spatial.SpatialCloneIssue;
import com.selrevia.ae2craftingmodules.spatial.SpatialExecutionArea;
import com.selrevia.ae2craftingmodules.spatial.SpatialTemplateSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public class SpatialDriveDuplicatorBlockEntity extends BlockEntity implements MenuProvider {
    public static final int DRIVE_SLOTS = 2;
    public static final int SOURCE_SLOT = 0;
    public static final int TARGET_SLOT = 1;

    /**
     * Lane values handed to SpatialExecutionArea.acquire, one for the source work area and one for
     * the target; cloneDrive holds both areas at the same time.
     */
    private static final int SOURCE_LANE = 80;
    private static final int TARGET_LANE = 81;

    /**
     * Every change marks the block entity dirty through setChanged, and the filter rejects any
     * stack that is not a spatial cell.
     */
    private final ModuleItemStorage driveInventory = new ModuleItemStorage(
            DRIVE_SLOTS,
            this::setChanged,
            stack -> SpatialCellAdapter.isSpatialCell(stack),
            1
    );

    /**
     * Result of the latest clone attempt; it stays NONE only after a full success or when nothing
     * has run yet.
     */
    private SpatialCloneIssue issue = SpatialCloneIssue.NONE;
    private int costTotal;
    private int missingTotal;
    /**
     * Registry id of the first item the neighbours lack, or -1 when nothing is missing or no cost
     * has been computed.
     */
    private int firstMissingItemId = -1;
    private int firstMissingCount;
    private boolean lastCloneSuccessful;

    public SpatialDriveDuplicatorBlockEntity(BlockPos pos, BlockState state) {
        super(Ae2craftingmodules.SPATIAL_DRIVE_DUPLICATOR_BE.get(), pos, state);
    }

    public ModuleItemStorage getDriveInventory() {
        return driveInventory;
    }

    public int getIssueId() {
        return issue.id();
    }

    public int getCostTotal() {
        return costTotal;
    }

    public int getMissingTotal() {
        return missingTotal;
    }

    public int getFirstMissingItemId() {
        return firstMissingItemId;
    }

    public int getFirstMissingCount() {
        return firstMissingCount;
    }

    public boolean wasLastCloneSuccessful() {
        return lastCloneSuccessful;
    }

    /**
     * Steps run in a fixed order: deploy the source, snapshot it, check and take the materials,
     * build the copy, capture the target, then capture the source back. On any early return or
     * SpatialCloneException, the finally block refunds the materials (unless the target already
     * holds the copy) and recaptures the source.
     */
    public void cloneDrive() {
        // Cloning runs only on the server; on the client the call does nothing.
        if (level == null || level.isClientSide()) {
            return;
        }

        // Reset before validation, so a rejected attempt reports zero cost and no success instead
        // of the previous run's figures.
        lastCloneSuccessful = false;
        resetCostPreview();

        ItemStack source = driveInventory.getStack(SOURCE_SLOT);
        ItemStack target = driveInventory.getStack(TARGET_SLOT);
        // Source checks run before target checks, so with both slots empty the issue is
        // MISSING_SOURCE.
        if (source.isEmpty() || !SpatialCellAdapter.isSpatialCell(source)) {
            setIssue(SpatialCloneIssue.MISSING_SOURCE);
            return;
        }
        if (!SpatialCellAdapter.isStoredSpatialCell(source)) {
            setIssue(SpatialCloneIssue.SOURCE_EMPTY);
            return;
        }
        if (target.isEmpty() || !SpatialCellAdapter.isSpatialCell(target)) {
            setIssue(SpatialCloneIssue.MISSING_TARGET);
            return;
        }
        if (!SpatialCellAdapter.isEmptySpatialCell(target)) {
            setIssue(SpatialCloneIssue.TARGET_NOT_EMPTY);
            return;
        }

        // A stored cell without plot info is reported the same way as an empty source.
        SpatialPlotInfo plotInfo = SpatialCellAdapter.getPlotInfo(source);
        if (plotInfo == null) {
            setIssue(SpatialCloneIssue.SOURCE_EMPTY);
            return;
        }

        // Both areas take the source plot's size, so the copy is built in a region of matching
        // dimensions.
        SpatialExecutionArea sourceArea = SpatialExecutionArea.acquire(worldPosition, plotInfo.size(), SOURCE_LANE);
        SpatialExecutionArea targetArea = SpatialExecutionArea.acquire(worldPosition, plotInfo.size(), TARGET_LANE);
        // These flags tell the finally block how far the attempt got and therefore what it must
        // undo.
        boolean sourceDeployed = false;
        boolean sourceSaved = false;
        boolean materialsCommitted = false;
        List<ItemStack> reservedMaterials = List.of();
        try {
            // Both areas are cleared before anything is deployed or placed into them.
            sourceArea.clearToEmptyFrame();
            targetArea.clearToEmptyFrame();
            sourceDeployed = transitionDrive(SOURCE_SLOT, sourceArea);
            if (!sourceDeployed) {
                setIssue(SpatialCloneIssue.SOURCE_DEPLOY_FAILED);
                return;
            }

            SpatialTemplateSnapshot snapshot = SpatialTemplateSnapshot.capture(sourceArea, level.registryAccess());
            List<IItemHandler> adjacentInventories = adjacentInventories();
            // The preview is computed before the consume check, so a MISSING_MATERIALS result
            // still reports the total cost and the first missing item.
            updateCostPreview(snapshot, adjacentInventories);
            if (!snapshot.cost().canConsume(adjacentInventories)) {
                setIssue(SpatialCloneIssue.MISSING_MATERIALS);
                return;
            }
            reservedMaterials = snapshot.cost().extractFrom(adjacentInventories);
            // Extraction may still return less than required even after canConsume passed. For
            // example, if 64 stone are needed but only 60 come back, the 60 are returned and the
            // list is reset so the finally block does not refund them a second time.
            if (!containsAll(reservedMaterials, snapshot.cost().stacks())) {
                refundMaterials(reservedMaterials);
                reservedMaterials = List.of();
                setIssue(SpatialCloneIssue.MISSING_MATERIALS);
                return;
            }

            snapshot.placeInto(targetArea, level.registryAccess());
            if (!transitionDrive(TARGET_SLOT, targetArea)) {
                setIssue(SpatialCloneIssue.TARGET_CAPTURE_FAILED);
                return;
            }
            // The target cell now holds the copy, so its materials stay spent even if saving the
            // source back fails. A failed target capture still refunds them.
            materialsCommitted = true;
            if (!transitionDrive(SOURCE_SLOT, sourceArea)) {
                setIssue(SpatialCloneIssue.SOURCE_SAVE_FAILED);
                return;
            }

            // Set only after both captures succeed, so a failed one restores the source.
            sourceSaved = true;
            lastCloneSuccessful = true;
            setIssue(SpatialCloneIssue.NONE);
        } catch (SpatialCloneException exception) {
            setIssue(exception.issue());
        } finally {
            // Materials are refunded only if they were taken but the target capture never
            // succeeded.
            if (!materialsCommitted && !reservedMaterials.isEmpty()) {
                refundMaterials(reservedMaterials);
            }
            // Capture the deployed source region back into its cell if the clone did not finish
            if (sourceDeployed && !sourceSaved) {
                transitionDrive(SOURCE_SLOT, sourceArea);
            }
            // Both areas are closed on every path, including validation failures after acquisition
            // and exceptions.
            sourceArea.close();
            targetArea.close();
            setChanged();
        }
    }

    /**
     * The slot's own stack is handed to the area through the supplier and then set back into the
     * slot, so the storage records whatever the transition changed on it. The result is the area's
     * success flag.
     */
    private boolean transitionDrive(int slot, SpatialExecutionArea area) {
        ItemStack disk = driveInventory.getStack(slot);
        boolean result = area.transition(() -> disk, -1);
        driveInventory.setStack(slot, disk);
        return result;
    }

    private void updateCostPreview(SpatialTemplateSnapshot snapshot, List<IItemHandler> adjacentInventories) {
        // The cost figures are read straight from the snapshot; missingTotal and firstMissing are
        // measured against the given neighbours at this moment.
        costTotal = snapshot.cost().totalItems();
        missingTotal = snapshot.cost().missingItems(adjacentInventories);
        ItemStack firstMissing = snapshot.cost().firstMissing(adjacentInventories);
        if (firstMissing.isEmpty()) {
            firstMissingItemId = -1;
            firstMissingCount = 0;
            return;
        }
        // Stored as a numeric registry id so it fits the int fields that are saved to NBT.
        firstMissingItemId = BuiltInRegistries.ITEM.getId(firstMissing.getItem());
        firstMissingCount = firstMissing.getCount();
    }

    private void resetCostPreview() {
        costTotal = 0;
        missingTotal = 0;
        firstMissingItemId = -1;
        firstMissingCount = 0;
    }

    private void setIssue(SpatialCloneIssue issue) {
        this.issue = issue;
        setChanged();
    }

    /**
     * Asks each of the six neighbours for its block item handler on the side facing this block;
     * neighbours without one are skipped, and the list follows Direction.values() order.
     */
    private List<IItemHandler> adjacentInventories() {
        List<IItemHandler> inventories = new ArrayList<>();
        if (level == null) {
            return inventories;
        }
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = worldPosition.relative(direction);
            BlockState neighborState = level.getBlockState(neighborPos);
            BlockEntity neighborEntity = level.getBlockEntity(neighborPos);
            IItemHandler inventory = level.getCapability(
                    Capabilities.ItemHandler.BLOCK,
                    neighborPos,
                    neighborState,
                    neighborEntity,
                    direction.getOpposite()
            );
            if (inventory != null) {
                inventories.add(inventory);
            }
        }
        return inventories;
    }

    /**
     * Sums the counts of all actual stacks that match each required item and its components. For
     * example, required 64 stone and actual stacks of 40 and 20 give 60, so the result is false.
     * An empty required list gives true.
     */
    private boolean containsAll(List<ItemStack> actual, List<ItemStack> required) {
        for (ItemStack requiredStack : required) {
            int count = 0;
            for (ItemStack actualStack : actual) {
                if (ItemStack.isSameItemSameComponents(actualStack, requiredStack)) {
                    count += actualStack.getCount();
                }
            }
            if (count < requiredStack.getCount()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Neighbours are queried again at refund time. Each stack is offered slot by slot to every
     * handler in turn, and whatever no slot accepts is dropped centred one block above this block.
     */
    private void refundMaterials(List<ItemStack> reservedMaterials) {
        List<IItemHandler> inventories = adjacentInventories();
        for (ItemStack reservedMaterial : reservedMaterials) {
            ItemStack remaining = reservedMaterial.copy();
            for (IItemHandler inventory : inventories) {
                for (int slot = 0; slot < inventory.getSlots() && !remaining.isEmpty(); slot++) {
                    remaining = inventory.insertItem(slot, remaining, false);
                }
            }
            if (!remaining.isEmpty() && level != null) {
                Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1.0, worldPosition.getZ() + 0.5, remaining);
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("drives", driveInventory.serializeNBT(registries));
        tag.putString("issue", issue.name());
        tag.putInt("cost_total", costTotal);
        tag.putInt("missing_total", missingTotal);
        tag.putInt("first_missing_item", firstMissingItemId);
        tag.putInt("first_missing_count", firstMissingCount);
        tag.putBoolean("last_clone_successful", lastCloneSuccessful);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The drive inventory is only overwritten when a compound is present under this key.
        if (tag.contains("drives", Tag.TAG_COMPOUND)) {
            driveInventory.deserializeNBT(registries, tag.getCompound("drives"));
        }
        // A missing or blank name maps to NONE and an unrecognised one to UNKNOWN, so loading
        // never throws on a bad value.
        issue = enumIssue(tag.getString("issue"));
        costTotal = tag.getInt("cost_total");
        missingTotal = tag.getInt("missing_total");
        // Falls back to -1 because getInt returns 0 for an absent key, and -1 is the
        // no-missing-item marker.
        firstMissingItemId = tag.contains("first_missing_item", Tag.TAG_ANY_NUMERIC) ? tag.getInt("first_missing_item") : -1;
        firstMissingCount = tag.getInt("first_missing_count");
        lastCloneSuccessful = tag.getBoolean("last_clone_successful");
    }

    private SpatialCloneIssue enumIssue(String name) {
        if (name == null || name.isBlank()) {
            return SpatialCloneIssue.NONE;
        }
        try {
            return SpatialCloneIssue.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            // Unknown names, such as enum constants that no longer exist, become UNKNOWN instead
            // of failing the load.
            return SpatialCloneIssue.UNKNOWN;
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ae2craftingmodules.spatial_drive_duplicator");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SpatialDriveDuplicatorMenu(containerId, inventory, this);
    }

    /**
     * Server side only. The storage is cleared after dropping so the cells cannot be dropped
     * twice.
     */
    public void dropContentsOnRemove() {
        if (level == null || level.isClientSide()) {
            return;
        }
        Containers.dropContents(level, worldPosition, driveInventory.copyToNonNullList());
        driveInventory.clear();
    }
}
