/*
 * Static helpers that let a block reach its AE2 grid through a managed grid node: they signal
 * pattern changes, read and draw grid energy, and insert items into network storage. Each energy
 * or storage helper first checks that the node is online and has a grid. If either check fails, or
 * a grid service is missing, it returns 0 or false instead of throwing. Energy draws are simulated
 * or performed through one private path, so the read-only and consuming variants use identical
 * rules.
 */
package com.selrevia.ae2craftingmodules.qrd.integration;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.StorageHelper;

import net.minecraft.world.item.ItemStack;

public final class Ae2GridAdapter {
    private Ae2GridAdapter() {
    }

    public static void markPatternsChanged(IManagedGridNode gridNode) {
        // Asks AE2 to query this node's crafting providers again, so a changed pattern list
        // becomes visible to the network.
        ICraftingProvider.requestUpdate(gridNode);
    }

    public static boolean canInsertIntoNetwork(IManagedGridNode gridNode, IActionSource source, ItemStack stack) {
        // Runs in simulate mode, so nothing is moved. It reports whether the whole stack would
        // fit.
        return insertIntoNetwork(gridNode, source, stack, true);
    }

    public static int consumeNetworkEnergy(IManagedGridNode gridNode, int amount) {
        // Performs the extraction, so the returned amount is removed from the grid.
        return extractNetworkEnergy(gridNode, amount, Actionable.MODULATE);
    }

    public static int availableNetworkEnergy(IManagedGridNode gridNode, int amount) {
        // Simulates the draw, so it returns how much of the requested amount could be taken,
        // capped at the amount, not the grid's total.
        return extractNetworkEnergy(gridNode, amount, Actionable.SIMULATE);
    }

    public static int storedNetworkEnergy(IManagedGridNode gridNode) {
        IEnergyService energyService = energyService(gridNode);
        if (energyService == null) {
            return 0;
        }

        // Clamps the double into int range and truncates any fraction: 3.0e9 stored becomes
        // Integer.MAX_VALUE, a negative reading becomes 0, and 12.7 becomes 12.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, energyService.getStoredPower()));
    }

    public static int maxNetworkEnergy(IManagedGridNode gridNode) {
        IEnergyService energyService = energyService(gridNode);
        if (energyService == null) {
            return 0;
        }

        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, energyService.getMaxStoredPower()));
    }

    public static boolean isNetworkPowered(IManagedGridNode gridNode) {
        IEnergyService energyService = energyService(gridNode);
        return energyService != null && energyService.isNetworkPowered();
    }

    public static boolean insertIntoNetwork(IManagedGridNode gridNode, IActionSource source, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !gridNode.isOnline()) {
            return false;
        }

        IGrid grid = gridNode.getGrid();
        if (grid == null) {
            return false;
        }

        IStorageService storageService = grid.getService(IStorageService.class);
        IEnergyService energyService = grid.getService(IEnergyService.class);
        if (storageService == null || energyService == null) {
            return false;
        }

        var inserted = StorageHelper.poweredInsert(
                energyService,
                storageService.getInventory(),
                AEItemKey.of(stack),
                stack.getCount(),
                source,
                simulate ? Actionable.SIMULATE : Actionable.MODULATE
        );

        // The result is all-or-nothing: inserting 63 of a 64-item stack returns false.
        return inserted == stack.getCount();
    }

    private static int extractNetworkEnergy(IManagedGridNode gridNode, int amount, Actionable mode) {
        // A zero or negative request returns 0 before the grid is looked up.
        if (amount <= 0) {
            return 0;
        }

        IEnergyService energyService = energyService(gridNode);
        // An unpowered network yields 0 even if it still holds buffered energy.
        if (energyService == null || !energyService.isNetworkPowered()) {
            return 0;
        }

        double extracted = energyService.extractAEPower(amount, mode, PowerMultiplier.CONFIG);
        // Rounds down and caps at the request, so the caller never gets more than it asked for:
        // asking 100 and getting 99.6 back returns 99.
        return (int) Math.min(amount, Math.max(0, Math.floor(extracted)));
    }

    private static IEnergyService energyService(IManagedGridNode gridNode) {
        if (!gridNode.isOnline()) {
            return null;
        }

        IGrid grid = gridNode.getGrid();
        return grid == null ? null : grid.getService(IEnergyService.class);
    }
}
