/*
 * Describes a scanned rig: plot, disk identity, size, tier, catalyst and output stacks, structure
 * counts, a scaled hash rate and a recipe fingerprint. The compact constructor normalises the
 * input by merging duplicate stacks and computing the fingerprint when none is given. The derived
 * methods turn a manifest into pattern inputs and outputs, an energy rate and display summaries.
 * save and load round-trip it through NBT. Equality uses only plot, disk identity, fingerprint and
 * hash.
 */
package com.selrevia.ae2craftingmodules.qrd.rig;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.selrevia.ae2craftingmodules.Config;
import com.selrevia.ae2craftingmodules.crafting.SpatialPatternInput;
import com.selrevia.ae2craftingmodules.qrd.item.DriveTier;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public record QuantumRigManifest(
        int plotId,
        String diskIdentity,
        BlockPos size,
        DriveTier tier,
        List<ItemStack> catalysts,
        List<ItemStack> outputs,
        int hashingFrames,
        int coolingUnits,
        int powerCouplers,
        int effectiveHashScaled,
        String recipeFingerprint) {
    /**
     * The hash is stored as an int in hundredths, so 1.5 units is 150.
     */
    public static final int HASH_SCALE = 100;

    public QuantumRigManifest {
        // Takes an immutable copy, so a mutable position passed in cannot change later.
        size = size.immutable();
        catalysts = aggregateStacks(catalysts);
        outputs = aggregateStacks(outputs);
        // A null or blank fingerprint, as when loading data without one, is rebuilt from the
        // merged lists.
        recipeFingerprint = recipeFingerprint == null || recipeFingerprint.isBlank()
                ? recipeFingerprint(catalysts, outputs)
                : recipeFingerprint;
    }

    public double effectiveHashUnits() {
        return effectiveHashScaled / (double) HASH_SCALE;
    }

    public int maxEnergyPerTick() {
        // Example: 250 scaled with 40 FE per unit gives 2.5 * 40 = 100. The result is clamped to
        // between 1 and Integer.MAX_VALUE.
        long scaled = Math.round(effectiveHashUnits() * Config.qrdDecryptorFeTick);
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, scaled));
    }

    public List<ItemStack> patternInputs() {
        // The maintenance stack is appended and then merged. For example, 4 X as a catalyst plus 1
        // X for maintenance gives 5 X.
        List<ItemStack> inputs = new ArrayList<>(copyStacks(catalysts));
        ItemStack maintenance = Config.qrdMaintenanceStack();
        if (!maintenance.isEmpty()) inputs.add(maintenance);
        return aggregateStacks(inputs);
    }

    public List<GenericStack> patternOutputs() {
        return outputs.stream()
                .filter(stack -> !stack.isEmpty())
                .map(stack -> new GenericStack(AEItemKey.of(stack), stack.getCount()))
                .toList();
    }

    public SpatialPatternInput[] aeInputs() {
        return patternInputs().stream()
                .filter(stack -> !stack.isEmpty())
                .map(SpatialPatternInput::new)
                .toArray(SpatialPatternInput[]::new);
    }

    public String patternId(BlockPos decryptorPos) {
        // toShortString gives "x, y, z", so the id is, for example, "10, 64, -3|" followed by the
        // fingerprint.
        return decryptorPos.toShortString() + "|" + recipeFingerprint;
    }

    public String catalystSummary() {
        return stackSummary(catalysts);
    }

    public String outputSummary() {
        return stackSummary(outputs);
    }

    /**
     * Summaries are saved too, so tooltips can show them without loading stacks.
     */
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("plot_id", plotId);
        tag.putString("disk_identity", diskIdentity);
        tag.putInt("size_x", size.getX());
        tag.putInt("size_y", size.getY());
        tag.putInt("size_z", size.getZ());
        tag.putString("tier", tier.name());
        tag.put("catalysts", saveStacks(catalysts, registries));
        tag.put("outputs", saveStacks(outputs, registries));
        tag.putInt("hashing_frames", hashingFrames);
        tag.putInt("cooling_units", coolingUnits);
        tag.putInt("power_couplers", powerCouplers);
        tag.putInt("effective_hash_scaled", effectiveHashScaled);
        tag.putString("recipe_fingerprint", recipeFingerprint);
        tag.putString("catalyst_summary", catalystSummary());
        tag.putString("output_summary", outputSummary());
    }

    public static QuantumRigManifest load(CompoundTag tag, HolderLookup.Provider registries) {
        int plotId = tag.getInt("plot_id");
        String diskIdentity = tag.getString("disk_identity");
        BlockPos size = new BlockPos(tag.getInt("size_x"), tag.getInt("size_y"), tag.getInt("size_z"));
        // An unknown or missing tier falls back to BASIC. Missing integers read as 0.
        DriveTier tier = enumValue(tag.getString("tier"), DriveTier.BASIC);
        List<ItemStack> catalysts = loadStacks(tag.getList("catalysts", Tag.TAG_COMPOUND), registries);
        List<ItemStack> outputs = loadStacks(tag.getList("outputs", Tag.TAG_COMPOUND), registries);
        return new QuantumRigManifest(plotId, diskIdentity, size, tier, catalysts, outputs,
                tag.getInt("hashing_frames"), tag.getInt("cooling_units"), tag.getInt("power_couplers"),
                tag.getInt("effective_hash_scaled"), tag.getString("recipe_fingerprint"));
    }

    public static String recipeFingerprint(List<ItemStack> catalysts, List<ItemStack> outputs) {
        // reduce starts from "", so each id gets a leading ";". Two catalysts and one output give
        // ";A;B->;C". The fingerprint depends on stack order.
        return stableStackListId(aggregateStacks(catalysts)) + "->" + stableStackListId(aggregateStacks(outputs));
    }

    /**
     * Skips empty stacks and merges stacks with the same item and components by summing counts,
     * keeping first-seen order. Stacks are copied before growing, so the inputs are not changed.
     * Counts may exceed a normal stack size.
     */
    public static List<ItemStack> aggregateStacks(List<ItemStack> stacks) {
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;
            boolean merged = false;
            for (ItemStack existing : result) {
                if (ItemStack.isSameItemSameComponents(existing, stack)) {
                    existing.grow(stack.getCount());
                    merged = true;
                    break;
                }
            }
            if (!merged) result.add(stack.copy());
        }
        return result;
    }

    private static ListTag saveStacks(List<ItemStack> stacks, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) {
            Tag saved = stack.saveOptional(registries);
            // Empty stacks save as a non-compound or empty tag and are skipped.
            if (saved instanceof CompoundTag stackTag && !stackTag.isEmpty()) list.add(stackTag);
        }
        return list;
    }

    private static List<ItemStack> loadStacks(ListTag list, HolderLookup.Provider registries) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(registries, list.getCompound(i));
            if (!stack.isEmpty()) stacks.add(stack);
        }
        // Merges again in case the saved list held duplicates.
        return aggregateStacks(stacks);
    }

    private static List<ItemStack> copyStacks(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::copy).toList();
    }

    private static String stableStackListId(List<ItemStack> stacks) {
        return stacks.stream()
                .map(QuantumRigManifest::stableStackId)
                .reduce("", (left, right) -> left + ";" + right);
    }

    private static String stableStackId(ItemStack stack) {
        // Count and component patch are included, so stacks that differ only in data or amount get
        // different ids.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + "x" + stack.getCount() + ":" + stack.getComponentsPatch();
    }

    private static String stackSummary(List<ItemStack> stacks) {
        List<ItemStack> aggregated = aggregateStacks(stacks);
        // An empty list shows as "-".
        if (aggregated.isEmpty()) return "-";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < aggregated.size(); i++) {
            ItemStack stack = aggregated.get(i);
            if (i > 0) builder.append(", ");
            builder.append(stack.getHoverName().getString()).append(" x").append(stack.getCount());
        }
        return builder.toString();
    }

    private static <T extends Enum<T>> T enumValue(String name, T fallback) {
        try {
            // Enum.valueOf throws for unknown names, including an empty string, and that is caught
            // below.
            return Enum.valueOf(fallback.getDeclaringClass(), name);
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof QuantumRigManifest other) {
            return plotId == other.plotId
                    && Objects.equals(diskIdentity, other.diskIdentity)
                    && Objects.equals(recipeFingerprint, other.recipeFingerprint)
                    && effectiveHashScaled == other.effectiveHashScaled;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(plotId, diskIdentity, recipeFingerprint, effectiveHashScaled);
    }
}
