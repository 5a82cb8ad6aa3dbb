/*
 * Describes one spatial module slot: its slot and plot numbers, the disk it belongs to, a template
 * fingerprint, a size, and the item inputs, fluid inputs and item outputs found at relative
 * positions. The constructor and the nested endpoint records copy incoming stacks, so later
 * changes to the caller's stacks never reach a manifest. The totals and outputs methods merge
 * equal items or fluids for use as a crafting pattern, and patternId builds a deterministic key
 * from the ordered endpoints. save and load round-trip the manifest through NBT; load also accepts
 * an older flat input/output layout and rebuilds a blank fingerprint.
 */
package com.selrevia.ae2craftingmodules.crafting;

import com.selrevia.ae2craftingmodules.spatial.SpatialCellAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public record SpatialModuleManifest(
        int slot,
        int plotId,
        String diskIdentity,
        String templateFingerprint,
        BlockPos size,
        List<InputEndpoint> inputEndpoints,
        List<FluidInputEndpoint> fluidInputEndpoints,
        List<OutputEndpoint> outputEndpoints,
        SpatialModuleStatus status,
        SpatialModuleIssue issue
) {
    /**
     * Null identity and fingerprint become empty strings, but size and the three lists must be
     * non-null because immutable() and the copy helpers dereference them. The lists end up
     * unmodifiable, since Stream.toList returns unmodifiable lists.
     */
    public SpatialModuleManifest {
        diskIdentity = diskIdentity == null ? "" : diskIdentity;
        templateFingerprint = templateFingerprint == null ? "" : templateFingerprint;
        size = size.immutable();
        inputEndpoints = copyInputEndpoints(inputEndpoints);
        fluidInputEndpoints = copyFluidInputEndpoints(fluidInputEndpoints);
        outputEndpoints = copyOutputEndpoints(outputEndpoints);
    }

    /**
     * Only status and issue change; the endpoints pass through the constructor and are copied
     * again. Because equals ignores status and issue, the result still equals this manifest.
     */
    public SpatialModuleManifest withStatus(SpatialModuleStatus newStatus, SpatialModuleIssue newIssue) {
        return new SpatialModuleManifest(
                slot,
                plotId,
                diskIdentity,
                templateFingerprint,
                size,
                inputEndpoints,
                fluidInputEndpoints,
                outputEndpoints,
                newStatus,
                newIssue
        );
    }

    /**
     * The plot id must match first. A blank diskIdentity, which is also what load produces when
     * the key is missing, then accepts any disk on that plot; otherwise the disk's identity must
     * equal it exactly.
     */
    public boolean matchesDisk(ItemStack disk) {
        if (SpatialCellAdapter.getPlotId(disk) != plotId) {
            return false;
        }
        return diskIdentity.isBlank() || diskIdentity.equals(SpatialCellAdapter.getDiskIdentity(disk));
    }

    /**
     * Flattens the stacks of every endpoint in endpoint order and then merges them. The same item
     * spread over several endpoints therefore appears once, with the summed count.
     */
    public List<ItemStack> inputTotals() {
        List<ItemStack> stacks = new ArrayList<>();
        for (InputEndpoint endpoint : inputEndpoints) {
            stacks.addAll(endpoint.stacks());
        }
        return aggregateStacks(stacks);
    }

    /**
     * Fluid counterpart of inputTotals: amounts of the same fluid and components are summed across
     * endpoints.
     */
    public List<FluidStack> fluidInputTotals() {
        List<FluidStack> stacks = new ArrayList<>();
        for (FluidInputEndpoint endpoint : fluidInputEndpoints) {
            stacks.addAll(endpoint.stacks());
        }
        return aggregateFluids(stacks);
    }

    /**
     * Unlike primaryOutput, equal outputs at different endpoints are merged. For example, 2 and 3
     * of the same item give one stack of 5.
     */
    public List<ItemStack> outputs() {
        List<ItemStack> stacks = new ArrayList<>();
        for (OutputEndpoint endpoint : outputEndpoints) {
            stacks.add(endpoint.stack());
        }
        return aggregateStacks(stacks);
    }

    /**
     * Takes the first endpoint's stack as stored, unmerged. With endpoints holding 2 and 3 of one
     * item, this returns 2 while outputs() reports 5. The copy keeps callers from changing the
     * stored stack.
     */
    public ItemStack primaryOutput() {
        return outputEndpoints.isEmpty() ? ItemStack.EMPTY : outputEndpoints.getFirst().stack().copy();
    }

    /**
     * Counts stack entries, not item counts or fluid amounts. One endpoint holding 64 iron plus
     * one holding 1000 mB of water gives 2.
     */
    public int totalConfiguredInputStacks() {
        int total = 0;
        for (InputEndpoint endpoint : inputEndpoints) {
            total += endpoint.stacks().size();
        }
        for (FluidInputEndpoint endpoint : fluidInputEndpoints) {
            total += endpoint.stacks().size();
        }
        return total;
    }

    /**
     * Joins the provider position, the fingerprint and the ordered endpoint ids. Each id holds a
     * position, a registry key, a count and a component patch, so reordering endpoints or changing
     * any count yields a different pattern id. For a provider at 1,2,3 the id starts with "1, 2,
     * 3|".
     */
    public String patternId(BlockPos providerPos) {
        return providerPos.toShortString() + "|" + templateFingerprint + "|" + stableInputEndpointListId(inputEndpoints) + "|" + stableFluidInputEndpointListId(fluidInputEndpoints) + "->" + stableOutputEndpointListId(outputEndpoints);
    }

    /**
     * Each field goes under a fixed key that load reads back. Status and issue are stored by enum
     * name, so a renamed constant makes older saves fall back to INVALID or UNKNOWN on load.
     */
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("slot", slot);
        tag.putInt("plot_id", plotId);
        tag.putString("disk_identity", diskIdentity);
        tag.putString("template_fingerprint", templateFingerprint);
        tag.put("size", NbtUtils.writeBlockPos(size));
        tag.putString("status", status.name());
        tag.putString("issue", issue.name());
        ListTag inputEndpointTags = new ListTag();
        for (InputEndpoint endpoint : inputEndpoints) {
            CompoundTag endpointTag = new CompoundTag();
            endpointTag.put("relative_pos", NbtUtils.writeBlockPos(endpoint.relativePos()));
            ListTag stackList = new ListTag();
            for (ItemStack stack : endpoint.stacks()) {
                // saveOptional gives an empty compound for an empty stack, and such entries are
                // left out of the list.
                Tag savedStack = stack.saveOptional(registries);
                if (savedStack instanceof CompoundTag savedStackTag && !savedStackTag.isEmpty()) {
                    stackList.add(savedStackTag);
                }
            }
            endpointTag.put("stacks", stackList);
            inputEndpointTags.add(endpointTag);
        }
        tag.put("input_endpoints", inputEndpointTags);
        ListTag fluidInputEndpointTags = new ListTag();
        for (FluidInputEndpoint endpoint : fluidInputEndpoints) {
            CompoundTag endpointTag = new CompoundTag();
            endpointTag.put("relative_pos", NbtUtils.writeBlockPos(endpoint.relativePos()));
            ListTag stackList = new ListTag();
            for (FluidStack stack : endpoint.stacks()) {
                Tag savedStack = stack.saveOptional(registries);
                if (savedStack instanceof CompoundTag savedStackTag && !savedStackTag.isEmpty()) {
                    stackList.add(savedStackTag);
                }
            }
            endpointTag.put("stacks", stackList);
            fluidInputEndpointTags.add(endpointTag);
        }
        tag.put("fluid_input_endpoints", fluidInputEndpointTags);
        ListTag outputEndpointTags = new ListTag();
        for (OutputEndpoint endpoint : outputEndpoints) {
            CompoundTag endpointTag = new CompoundTag();
            endpointTag.put("relative_pos", NbtUtils.writeBlockPos(endpoint.relativePos()));
            Tag savedStack = endpoint.stack().saveOptional(registries);
            if (savedStack instanceof CompoundTag savedStackTag && !savedStackTag.isEmpty()) {
                // When the stack is empty, no "stack" key is written. Load then reads an empty
                // compound, parses an empty stack and drops the endpoint.
                endpointTag.put("stack", savedStackTag);
            }
            outputEndpointTags.add(endpointTag);
        }
        tag.put("output_endpoints", outputEndpointTags);
    }

    public static SpatialModuleManifest load(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing slot or plot id loads as -1 and a missing size as the origin. Blank or unknown
        // status and issue names become INVALID and UNKNOWN.
        int slot = tag.contains("slot", Tag.TAG_ANY_NUMERIC) ? tag.getInt("slot") : -1;
        int plotId = tag.contains("plot_id", Tag.TAG_ANY_NUMERIC) ? tag.getInt("plot_id") : -1;
        String diskIdentity = tag.getString("disk_identity");
        String templateFingerprint = tag.getString("template_fingerprint");
        BlockPos size = NbtUtils.readBlockPos(tag, "size").orElse(BlockPos.ZERO);
        SpatialModuleStatus status = enumValue(tag.getString("status"), SpatialModuleStatus.INVALID);
        SpatialModuleIssue issue = enumValue(tag.getString("issue"), SpatialModuleIssue.UNKNOWN);

        List<InputEndpoint> inputs = loadInputEndpoints(tag, registries);
        List<FluidInputEndpoint> fluidInputs = loadFluidInputEndpoints(tag, registries);
        List<OutputEndpoint> outputs = loadOutputEndpoints(tag, registries);
        // The older layout is tried only when no endpoint of any kind was read, so a tag that
        // carries both layouts uses the endpoint lists alone.
        if (inputs.isEmpty() && fluidInputs.isEmpty() && outputs.isEmpty()) {
            loadLegacy(tag, registries, inputs, outputs);
        }

        // A blank fingerprint is rebuilt from size and endpoints, so the same saved data yields
        // the same patternId on every load.
        if (templateFingerprint.isBlank()) {
            templateFingerprint = fallbackTemplateFingerprint(size, inputs, fluidInputs, outputs);
        }

        return new SpatialModuleManifest(slot, plotId, diskIdentity, templateFingerprint, size, inputs, fluidInputs, outputs, status, issue);
    }

    /**
     * Entries that parse to empty stacks are skipped. An endpoint left with no stacks is dropped
     * entirely, so an endpoint saved with an empty stack list does not survive a reload.
     */
    private static List<InputEndpoint> loadInputEndpoints(CompoundTag tag, HolderLookup.Provider registries) {
        List<InputEndpoint> endpoints = new ArrayList<>();
        ListTag endpointTags = tag.getList("input_endpoints", Tag.TAG_COMPOUND);
        for (int i = 0; i < endpointTags.size(); i++) {
            CompoundTag endpointTag = endpointTags.getCompound(i);
            BlockPos relativePos = NbtUtils.readBlockPos(endpointTag, "relative_pos").orElse(BlockPos.ZERO);
            List<ItemStack> stacks = new ArrayList<>();
            ListTag stackTags = endpointTag.getList("stacks", Tag.TAG_COMPOUND);
            for (int stackIndex = 0; stackIndex < stackTags.size(); stackIndex++) {
                ItemStack stack = ItemStack.parseOptional(registries, stackTags.getCompound(stackIndex));
                if (!stack.isEmpty()) stacks.add(stack.copy());
            }
            if (!stacks.isEmpty()) endpoints.add(new InputEndpoint(relativePos, stacks));
        }
        return endpoints;
    }

    private static List<FluidInputEndpoint> loadFluidInputEndpoints(CompoundTag tag, HolderLookup.Provider registries) {
        List<FluidInputEndpoint> endpoints = new ArrayList<>();
        ListTag endpointTags = tag.getList("fluid_input_endpoints", Tag.TAG_COMPOUND);
        for (int i = 0; i < endpointTags.size(); i++) {
            CompoundTag endpointTag = endpointTags.getCompound(i);
            BlockPos relativePos = NbtUtils.readBlockPos(endpointTag, "relative_pos").orElse(BlockPos.ZERO);
            List<FluidStack> stacks = new ArrayList<>();
            ListTag stackTags = endpointTag.getList("stacks", Tag.TAG_COMPOUND);
            for (int stackIndex = 0; stackIndex < stackTags.size(); stackIndex++) {
                FluidStack stack = FluidStack.parseOptional(registries, stackTags.getCompound(stackIndex));
                if (!stack.isEmpty()) stacks.add(stack.copy());
            }
            if (!stacks.isEmpty()) endpoints.add(new FluidInputEndpoint(relativePos, stacks));
        }
        return endpoints;
    }

    /**
     * Each endpoint holds a single stack under "stack"; endpoints whose stack is missing or empty
     * are dropped.
     */
    private static List<OutputEndpoint> loadOutputEndpoints(CompoundTag tag, HolderLookup.Provider registries) {
        List<OutputEndpoint> endpoints = new ArrayList<>();
        ListTag endpointTags = tag.getList("output_endpoints", Tag.TAG_COMPOUND);
        for (int i = 0; i < endpointTags.size(); i++) {
            CompoundTag endpointTag = endpointTags.getCompound(i);
            BlockPos relativePos = NbtUtils.readBlockPos(endpointTag, "relative_pos").orElse(BlockPos.ZERO);
            ItemStack stack = ItemStack.parseOptional(registries, endpointTag.getCompound("stack"));
            if (!stack.isEmpty()) endpoints.add(new OutputEndpoint(relativePos, stack));
        }
        return endpoints;
    }

    /**
     * Appends into the lists that load passes in. The flat "inputs" list becomes one input
     * endpoint at the origin, and "output" becomes one output endpoint at the origin. This layout
     * has no fluids.
     */
    private static void loadLegacy(CompoundTag tag, HolderLookup.Provider registries, List<InputEndpoint> inputs, List<OutputEndpoint> outputs) {
        List<ItemStack> legacyInputs = new ArrayList<>();
        ListTag inputStacks = tag.getList("inputs", Tag.TAG_COMPOUND);
        for (int i = 0; i < inputStacks.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(registries, inputStacks.getCompound(i));
            if (!stack.isEmpty()) legacyInputs.add(stack.copy());
        }
        if (!legacyInputs.isEmpty()) inputs.add(new InputEndpoint(BlockPos.ZERO, legacyInputs));

        ItemStack legacyOutput = ItemStack.parseOptional(registries, tag.getCompound("output"));
        if (!legacyOutput.isEmpty()) outputs.add(new OutputEndpoint(BlockPos.ZERO, legacyOutput));
    }

    /**
     * The fallback supplies the enum class, so it must be non-null. Names are matched
     * case-sensitively against the constant names.
     */
    private static <T extends Enum<T>> T enumValue(String name, T fallback) {
        if (name == null || name.isBlank()) return fallback;
        try {
            return Enum.valueOf(fallback.getDeclaringClass(), name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    /**
     * Each endpoint's stacks are copied here, and the InputEndpoint constructor copies them once
     * more.
     */
    private static List<InputEndpoint> copyInputEndpoints(List<InputEndpoint> endpoints) {
        return endpoints.stream().map(endpoint -> new InputEndpoint(endpoint.relativePos(), copyStacks(endpoint.stacks()))).toList();
    }

    private static List<FluidInputEndpoint> copyFluidInputEndpoints(List<FluidInputEndpoint> endpoints) {
        return endpoints.stream().map(endpoint -> new FluidInputEndpoint(endpoint.relativePos(), copyFluidStacks(endpoint.stacks()))).toList();
    }

    /**
     * The stack is passed through as is, because the OutputEndpoint constructor copies it.
     */
    private static List<OutputEndpoint> copyOutputEndpoints(List<OutputEndpoint> endpoints) {
        return endpoints.stream().map(endpoint -> new OutputEndpoint(endpoint.relativePos(), endpoint.stack())).toList();
    }

    private static List<ItemStack> copyStacks(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::copy).toList();
    }

    private static List<FluidStack> copyFluidStacks(List<FluidStack> stacks) {
        return stacks.stream().map(FluidStack::copy).toList();
    }

    /**
     * Merges stacks with the same item and components by summing their counts, keeping first-seen
     * order and skipping empty stacks. Only the copies in the result are grown, so the input
     * stacks stay untouched. Example: 4 iron, 2 gold, 3 iron gives 7 iron, 2 gold.
     */
    private static List<ItemStack> aggregateStacks(List<ItemStack> stacks) {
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

    /**
     * Same merge as aggregateStacks, summing fluid amounts for the same fluid and components.
     */
    private static List<FluidStack> aggregateFluids(List<FluidStack> stacks) {
        List<FluidStack> result = new ArrayList<>();
        for (FluidStack stack : stacks) {
            if (stack.isEmpty()) continue;
            boolean merged = false;
            for (FluidStack existing : result) {
                if (FluidStack.isSameFluidSameComponents(existing, stack)) {
                    existing.grow(stack.getAmount());
                    merged = true;
                    break;
                }
            }
            if (!merged) result.add(stack.copy());
        }
        return result;
    }

    /**
     * Reducing from an empty string puts ";" before every entry. Endpoints at 0,1,0 and 2,0,0 give
     * ";0,1,0[...];2,0,0[...]", and an empty list gives "".
     */
    private static String stableInputEndpointListId(List<InputEndpoint> endpoints) {
        return endpoints.stream()
                .map(endpoint -> stablePosId(endpoint.relativePos()) + "[" + stableStackListId(endpoint.stacks()) + "]")
                .reduce("", (left, right) -> left + ";" + right);
    }

    private static String stableOutputEndpointListId(List<OutputEndpoint> endpoints) {
        return endpoints.stream()
                .map(endpoint -> stablePosId(endpoint.relativePos()) + "[" + stableStackId(endpoint.stack()) + "]")
                .reduce("", (left, right) -> left + ";" + right);
    }

    private static String stableFluidInputEndpointListId(List<FluidInputEndpoint> endpoints) {
        return endpoints.stream()
                .map(endpoint -> stablePosId(endpoint.relativePos()) + "[" + stableFluidStackListId(endpoint.stacks()) + "]")
                .reduce("", (left, right) -> left + ";" + right);
    }

    private static String stableStackListId(List<ItemStack> stacks) {
        // Stack order is kept, so the same stacks listed in another order inside one endpoint give
        // a different id.
        return stacks.stream().map(SpatialModuleManifest::stableStackId).reduce("", (left, right) -> left + ";" + right);
    }

    private static String stableFluidStackListId(List<FluidStack> stacks) {
        return stacks.stream().map(SpatialModuleManifest::stableFluidStackId).reduce("", (left, right) -> left + ";" + right);
    }

    /**
     * Combines the registry key, the count and the string form of the component patch, so stacks
     * that differ only in count get different ids.
     */
    private static String stableStackId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + "x" + stack.getCount() + ":" + stack.getComponentsPatch();
    }

    private static String stableFluidStackId(FluidStack stack) {
        return BuiltInRegistries.FLUID.getKey(stack.getFluid()) + "x" + stack.getAmount() + ":" + stack.getComponentsPatch();
    }

    /**
     * Uses commas without spaces, unlike the toShortString form that patternId uses for the
     * provider position.
     */
    private static String stablePosId(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /**
     * Status and issue are left out, so manifests that differ only in state are equal. Endpoints
     * compare in order through ItemStack.matches and FluidStack.matches, which check counts and
     * components.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SpatialModuleManifest that)) return false;
        return slot == that.slot
                && plotId == that.plotId
                && Objects.equals(diskIdentity, that.diskIdentity)
                && Objects.equals(templateFingerprint, that.templateFingerprint)
                && Objects.equals(size, that.size)
                && inputEndpointsMatch(inputEndpoints, that.inputEndpoints)
                && fluidInputEndpointsMatch(fluidInputEndpoints, that.fluidInputEndpoints)
                && outputEndpointsMatch(outputEndpoints, that.outputEndpoints);
    }

    /**
     * Hashes the same fields that equals reads, with the endpoints hashed through their stable id
     * strings rather than the lists themselves.
     */
    @Override
    public int hashCode() {
        return Objects.hash(slot, plotId, diskIdentity, templateFingerprint, size, stableInputEndpointListId(inputEndpoints), stableFluidInputEndpointListId(fluidInputEndpoints), stableOutputEndpointListId(outputEndpoints));
    }

    /**
     * Built like patternId but with the size in place of the provider position. For example, size
     * 3,3,3 with no endpoints gives "3, 3, 3||->".
     */
    private static String fallbackTemplateFingerprint(BlockPos size, List<InputEndpoint> inputs, List<FluidInputEndpoint> fluidInputs, List<OutputEndpoint> outputs) {
        return size.toShortString() + "|" + stableInputEndpointListId(inputs) + "|" + stableFluidInputEndpointListId(fluidInputs) + "->" + stableOutputEndpointListId(outputs);
    }

    /**
     * Compares position and stacks pairwise by index, so the same endpoints in another order do
     * not match.
     */
    private static boolean inputEndpointsMatch(List<InputEndpoint> left, List<InputEndpoint> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            InputEndpoint leftEndpoint = left.get(i);
            InputEndpoint rightEndpoint = right.get(i);
            if (!Objects.equals(leftEndpoint.relativePos(), rightEndpoint.relativePos()) || !stacksMatch(leftEndpoint.stacks(), rightEndpoint.stacks())) {
                return false;
            }
        }
        return true;
    }

    private static boolean fluidInputEndpointsMatch(List<FluidInputEndpoint> left, List<FluidInputEndpoint> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            FluidInputEndpoint leftEndpoint = left.get(i);
            FluidInputEndpoint rightEndpoint = right.get(i);
            if (!Objects.equals(leftEndpoint.relativePos(), rightEndpoint.relativePos()) || !fluidStacksMatch(leftEndpoint.stacks(), rightEndpoint.stacks())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Output endpoints match only when their positions are equal and ItemStack.matches agrees on
     * item, count and components.
     */
    private static boolean outputEndpointsMatch(List<OutputEndpoint> left, List<OutputEndpoint> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            OutputEndpoint leftEndpoint = left.get(i);
            OutputEndpoint rightEndpoint = right.get(i);
            if (!Objects.equals(leftEndpoint.relativePos(), rightEndpoint.relativePos()) || !ItemStack.matches(leftEndpoint.stack(), rightEndpoint.stack())) {
                return false;
            }
        }
        return true;
    }

    private static boolean fluidStacksMatch(List<FluidStack> left, List<FluidStack> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            if (!FluidStack.matches(left.get(i), right.get(i))) return false;
        }
        return true;
    }

    private static boolean stacksMatch(List<ItemStack> left, List<ItemStack> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            if (!ItemStack.matches(left.get(i), right.get(i))) return false;
        }
        return true;
    }

    /**
     * Stores an immutable position and a new list of copied stacks, so later changes to the
     * caller's position or stacks do not reach the endpoint.
     */
    public record InputEndpoint(BlockPos relativePos, List<ItemStack> stacks) {
        public InputEndpoint {
            relativePos = relativePos.immutable();
            stacks = copyStacks(stacks);
        }
    }

    public record FluidInputEndpoint(BlockPos relativePos, List<FluidStack> stacks) {
        public FluidInputEndpoint {
            relativePos = relativePos.immutable();
            stacks = copyFluidStacks(stacks);
        }
    }

    /**
     * The stack is copied on construction, which is why copyOutputEndpoints does not copy it.
     */
    public record OutputEndpoint(BlockPos relativePos, ItemStack stack) {
        public OutputEndpoint {
            relativePos = relativePos.immutable();
            stack = stack.copy();
        }
    }
}
