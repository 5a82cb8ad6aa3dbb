/*
 * Crafting pattern that AE2 sees for one decryptor position and one rig recipe. It takes its
 * inputs, outputs and fingerprint from a QuantumRigManifest. Its definition key is a decryptor
 * item carrying a custom-data id built from the position and fingerprint, so each decryptor and
 * recipe pair gets a distinct key. Equality and hashing use the position and that key, and ignore
 * the manifest object.
 */
package com.selrevia.ae2craftingmodules.qrd.integration;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.qrd.rig.QuantumRigManifest;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class QuantumResourcePatternDetails implements IPatternDetails {
    private final BlockPos decryptorPos;
    private final String recipeFingerprint;
    private final QuantumRigManifest manifest;
    private final AEItemKey definition;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;

    public QuantumResourcePatternDetails(BlockPos decryptorPos, QuantumRigManifest manifest) {
        // Stores an immutable copy, so a mutable BlockPos changed by the caller later cannot alter
        // this pattern's identity.
        this.decryptorPos = decryptorPos.immutable();
        this.manifest = manifest;
        this.recipeFingerprint = manifest.recipeFingerprint();
        // Must come after decryptorPos and recipeFingerprint are assigned, because
        // createDefinitionStack reads both.
        this.definition = AEItemKey.of(createDefinitionStack());
        this.inputs = manifest.aeInputs();
        this.outputs = manifest.patternOutputs();
    }

    private ItemStack createDefinitionStack() {
        ItemStack stack = Ae2craftingmodules.QUANTUM_DECRYPTOR_ITEM.get().getDefaultInstance();
        CompoundTag tag = new CompoundTag();
        tag.putString("quantum_rig_pattern_id", patternId(decryptorPos, recipeFingerprint));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    public static String patternId(BlockPos decryptorPos, String recipeFingerprint) {
        // Joins the "x, y, z" short form with the fingerprint: position (1, 64, -3) with
        // fingerprint "abc" gives "1, 64, -3|abc".
        return decryptorPos.toShortString() + "|" + recipeFingerprint;
    }

    public String recipeFingerprint() {
        return recipeFingerprint;
    }

    public QuantumRigManifest manifest() {
        return manifest;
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
        // Reports to AE2 that this pattern cannot have its inputs pushed into an external
        // inventory.
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof QuantumResourcePatternDetails other)) {
            return false;
        }

        // The manifest is not compared, so two instances with the same position and fingerprint
        // are equal even if their manifests differ.
        return decryptorPos.equals(other.decryptorPos) && definition.equals(other.definition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(decryptorPos, definition);
    }
}
