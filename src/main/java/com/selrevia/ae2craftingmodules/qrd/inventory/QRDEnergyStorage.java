/*
 * Forge-energy buffer that accepts energy from outside but refuses all external extraction. The
 * owner draws energy internally through consume or sets it directly, and every real change runs
 * the supplied callback.
 */
package com.selrevia.ae2craftingmodules.qrd.inventory;

import net.neoforged.neoforge.energy.EnergyStorage;

public class QRDEnergyStorage extends EnergyStorage {
    private final Runnable onChanged;

    public QRDEnergyStorage(int capacity, int maxTransfer, Runnable onChanged) {
        // Passes the same limit for both receive and extract.
        super(capacity, maxTransfer, maxTransfer);
        this.onChanged = onChanged;
    }

    public int consume(int amount) {
        // Limits the draw to what is stored and treats negatives as 0: with 50 stored, a request
        // for 80 consumes 50.
        int consumed = Math.min(this.energy, Math.max(0, amount));
        if (consumed > 0) {
            this.energy -= consumed;
            this.onChanged.run();
        }
        return consumed;
    }

    public void setEnergy(int energy) {
        // Clamps into [0, capacity] and runs the callback even when the value does not change.
        this.energy = Math.max(0, Math.min(this.capacity, energy));
        this.onChanged.run();
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        int received = super.receiveEnergy(toReceive, simulate);
        // Simulated or zero receipts do not run the callback.
        if (received > 0 && !simulate) {
            this.onChanged.run();
        }
        return received;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        // Always returns 0, so other blocks cannot pull energy out.
        return 0;
    }
}
