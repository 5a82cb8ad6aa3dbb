/*
 * Exposes one spatial module manifest as an AE2 crafting pattern bound to a provider position. The
 * constructor works out everything up front: a definition item carrying the manifest's pattern id,
 * one input per merged item or fluid total, and the merged item outputs. Equality uses only the
 * provider position and that definition. Two patterns whose manifests share fingerprint and
 * endpoints at the same provider are therefore equal, whatever their slot or status.
 */
package com.selrevia.ae2craftingmodules.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class SpatialPatternDetails implements IPatternDetails {
    private final BlockPos providerPos;
    private final SpatialModuleManifest manifest;
    private final AEItemKey definition;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;

    /**
     * Item inputs come before fluid inputs, both built from merged totals. A module that needs one
     * item at two endpoints thus asks for it once, with the summed count.
     */
    public SpatialPatternDetails(BlockPos providerPos, SpatialModuleManifest manifest) {
        this.providerPos = providerPos.immutable();
        this.manifest = manifest;
        this.definition = AEItemKey.of(createDefinitionStack(providerPos, manifest));

        List<IInput> patternInputs = new ArrayList<>();
        manifest.inputTotals().stream()
                .filter(stack -> !stack.isEmpty())
                .map(SpatialPatternInput::new)
                .forEach(patternInputs::add);
        manifest.fluidInputTotals().stream()
                .filter(stack -> !stack.isEmpty())
                .map(SpatialPatternInput::new)
                .forEach(patternInputs::add);
        this.inputs = patternInputs.toArray(IInput[]::new);

        // Outputs are merged the same way, and each stack's item count becomes the GenericStack
        // amount.
        this.outputs = manifest.outputs().stream()
                .filter(stack -> !stack.isEmpty())
                .map(stack -> new GenericStack(AEItemKey.of(stack), stack.getCount()))
                .toList();
    }

    /**
     * Builds the provider item's default stack carrying only a pattern_id string in custom data.
     * AEItemKey compares components, so manifests with different pattern ids give distinct keys.
     */
    private static ItemStack createDefinitionStack(BlockPos providerPos, SpatialModuleManifest manifest) {
        ItemStack stack = Ae2craftingmodules.SPATIAL_MODULE_PROVIDER_ITEM.get().getDefaultInstance();
        CompoundTag tag = new CompoundTag();
        tag.putString("pattern_id", manifest.patternId(providerPos));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Returns the manifest this pattern was built from, not a copy; inputs and outputs were
     * derived from it at construction.
     */
    public SpatialModuleManifest manifest() {
        return manifest;
    }

    public int slot() {
        return manifest.slot();
    }

    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public IInput[] getInputs() {
        return inputs;
    }

    @Override
    public List<GenericStack> getOutputs() {
        return outputs;
    }

    @Override
    public boolean supportsPushInputsToExternalInventory() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SpatialPatternDetails other)) return false;
        return providerPos.equals(other.providerPos) && definition.equals(other.definition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(providerPos, definition);
    }
}
