/*
 * The three drive tiers, keyed by spatial cell dimension. Each tier has a fixed capacity, output
 * multiplier and speed multiplier. Its FE rates and decryptor unit requirements are read from
 * Config on each call, so config changes take effect without rebuilding anything.
 */
package com.selrevia.ae2craftingmodules.qrd.item;

import com.selrevia.ae2craftingmodules.Config;

public enum DriveTier {
    BASIC("basic", 8, 1),
    ADVANCED("advanced", 4096, 2),
    /**
     * Each capacity is 512 times the previous one: 8 × 512 = 4096, and 4096 × 512 = 2,097,152.
     */
    QUANTUM("quantum", 2_097_152, 4);

    private final String id;
    private final long capacity;
    private final int outputMultiplier;

    DriveTier(String id, long capacity, int outputMultiplier) {
        this.id = id;
        this.capacity = capacity;
        this.outputMultiplier = outputMultiplier;
    }

    public String id() {
        return this.id;
    }

    public long capacity() {
        return this.capacity;
    }

    public int outputMultiplier() {
        return this.outputMultiplier;
    }

    public int speedMultiplier() {
        // Speed is 1, 8 and 64, and the same value caps loader conversions per tick.
        return switch (this) {
            case BASIC -> 1;
            case ADVANCED -> 8;
            case QUANTUM -> 64;
        };
    }

    public int maxLoaderConversionsPerTick() {
        return this.speedMultiplier();
    }

    public int loaderFePerTick() {
        return switch (this) {
            case BASIC -> Config.qrdLoaderFeTickBasic;
            case ADVANCED -> Config.qrdLoaderFeTickAdvanced;
            case QUANTUM -> Config.qrdLoaderFeTickQuantum;
        };
    }

    public int fePerResourceUnit() {
        return switch (this) {
            case BASIC -> Config.qrdFePerUnitBasic;
            case ADVANCED -> Config.qrdFePerUnitAdvanced;
            case QUANTUM -> Config.qrdFePerUnitQuantum;
        };
    }

    public int decryptorRequiredUnits() {
        return switch (this) {
            case BASIC -> Config.qrdDecryptorRequiredUnitsBasic;
            case ADVANCED -> Config.qrdDecryptorRequiredUnitsAdvanced;
            case QUANTUM -> Config.qrdDecryptorRequiredUnitsQuantum;
        };
    }

    public int decryptorFePerTick() {
        // Multiplies in long to avoid int overflow: a config of 50,000,000 FE × 64 gives 3.2e9,
        // which clamps to 2,147,483,647.
        long scaled = (long) Config.qrdDecryptorFeTick * this.speedMultiplier();
        return (int) Math.min(Integer.MAX_VALUE, scaled);
    }

    public static DriveTier fromSpatialDimension(int dimension) {
        // Only dimensions 2, 16 and 128 map to a tier. Any other dimension returns null, which
        // DriveData.tier turns into an empty Optional.
        return switch (dimension) {
            case 2 -> BASIC;
            case 16 -> ADVANCED;
            case 128 -> QUANTUM;
            default -> null;
        };
    }
}
