/*
 * Reads and writes rig state kept in an item stack's custom data component: a saved manifest
 * compound and an issue name. setManifest stores a manifest and resets the issue to NONE;
 * setInvalid removes the manifest and records an issue. tooltip builds its lines straight from
 * those stored tags. Reads work on a copy of the tag, and writes replace the whole component.
 */
package com.selrevia.ae2craftingmodules.qrd.rig;

import com.selrevia.ae2craftingmodules.spatial.SpatialCellAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class QuantumRigData {
    private static final String MANIFEST = "quantum_rig_manifest";
    private static final String ISSUE = "quantum_rig_issue";

    private QuantumRigData() {
    }

    public static boolean isDecryptorCell(ItemStack stack) {
        return SpatialCellAdapter.isStoredSpatialCell(stack);
    }

    public static String cellIdentity(ItemStack stack) {
        return SpatialCellAdapter.getDiskIdentity(stack);
    }

    public static Optional<QuantumRigManifest> manifest(ItemStack stack, HolderLookup.Provider registries) {
        CompoundTag tag = customData(stack);
        // Empty when no manifest compound is stored.
        if (!tag.contains(MANIFEST, Tag.TAG_COMPOUND)) return Optional.empty();
        return Optional.of(QuantumRigManifest.load(tag.getCompound(MANIFEST), registries));
    }

    public static QuantumRigIssue issue(ItemStack stack) {
        String issue = customData(stack).getString(ISSUE);
        // A missing key reads as an empty string, giving NONE. An unrecognised name gives UNKNOWN
        // instead of throwing.
        if (issue.isBlank()) return QuantumRigIssue.NONE;
        try {
            return QuantumRigIssue.valueOf(issue);
        } catch (IllegalArgumentException exception) {
            return QuantumRigIssue.UNKNOWN;
        }
    }

    public static void setManifest(ItemStack stack, QuantumRigManifest manifest, HolderLookup.Provider registries) {
        updateCustomData(stack, tag -> {
            CompoundTag manifestTag = new CompoundTag();
            manifest.save(manifestTag, registries);
            tag.put(MANIFEST, manifestTag);
            // Writing a manifest clears any earlier issue.
            tag.putString(ISSUE, QuantumRigIssue.NONE.name());
        });
    }

    public static void setInvalid(ItemStack stack, QuantumRigIssue issue) {
        updateCustomData(stack, tag -> {
            tag.remove(MANIFEST);
            tag.putString(ISSUE, issue.name());
        });
    }

    public static List<Component> tooltip(ItemStack stack) {
        CompoundTag tag = customData(stack);
        // Stacks carrying neither key get no tooltip lines at all.
        if (!tag.contains(MANIFEST, Tag.TAG_COMPOUND) && !tag.contains(ISSUE)) {
            return List.of();
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("tooltip.ae2craftingmodules.rig.title").withStyle(ChatFormatting.AQUA));
        if (tag.contains(MANIFEST, Tag.TAG_COMPOUND)) {
            CompoundTag manifest = tag.getCompound(MANIFEST);
            // Reads saved fields directly instead of loading a manifest, so no registry lookup is
            // needed. For example, 250 becomes 2.50.
            double hash = manifest.getInt("effective_hash_scaled") / (double) QuantumRigManifest.HASH_SCALE;
            lines.add(Component.translatable("tooltip.ae2craftingmodules.rig.tier", manifest.getString("tier"))
                    .withStyle(ChatFormatting.GRAY));
            // Locale.ROOT keeps a period as the decimal separator.
            lines.add(Component.translatable("tooltip.ae2craftingmodules.rig.hash", String.format(Locale.ROOT, "%.2f", hash))
                    .withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("tooltip.ae2craftingmodules.rig.catalysts", manifest.getString("catalyst_summary"))
                    .withStyle(ChatFormatting.DARK_GRAY));
            lines.add(Component.translatable("tooltip.ae2craftingmodules.rig.outputs", manifest.getString("output_summary"))
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            // The issue is shown only when no manifest exists. NONE adds nothing, leaving just the
            // title.
            QuantumRigIssue issue = issue(stack);
            if (issue != QuantumRigIssue.NONE) lines.add(Component.translatable(issue.translationKey()).withStyle(ChatFormatting.RED));
        }
        return lines;
    }

    private static CompoundTag customData(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // copyTag gives a copy, so edits reach the stack only through updateCustomData.
        return data == null ? new CompoundTag() : data.copyTag();
    }

    private static void updateCustomData(ItemStack stack, Consumer<CompoundTag> updater) {
        CompoundTag tag = customData(stack);
        updater.accept(tag);
        // Replaces the component with one built from the edited copy.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
