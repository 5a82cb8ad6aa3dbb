/*
 * Reads and writes a drive's stored resources as a list of records in the custom data of a blank
 * AE2 spatial cell. A cell's spatial dimension picks its DriveTier, which sets the capacity used
 * by the remaining-space, full and add checks. Every read decodes a fresh copy of the list, and
 * every write re-encodes the whole list, so callers change a list and then store it with
 * setResources. The tooltip and the ready state are derived from the same records.
 */
package com.selrevia.ae2craftingmodules.qrd.item;

import com.selrevia.ae2craftingmodules.spatial.SpatialCellAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class DriveData {
    private static final String RESOURCES = "qrd_resources";

    private DriveData() {
    }

    public static boolean isDrive(ItemStack stack) {
        return tier(stack).isPresent();
    }

    public static Optional<DriveTier> tier(ItemStack stack) {
        // Cells that already hold a stored region are excluded. Only blank cells whose dimension
        // maps to a tier count as drives.
        if (!SpatialCellAdapter.isSpatialCell(stack) || SpatialCellAdapter.isStoredSpatialCell(stack)) {
            return Optional.empty();
        }

        return Optional.ofNullable(DriveTier.fromSpatialDimension(SpatialCellAdapter.getMaxStoredDim(stack)));
    }

    public static List<DriveResourceRecord> resources(ItemStack stack) {
        CompoundTag tag = customData(stack);
        // A missing key gives an empty list, so a new drive has no records.
        ListTag list = tag.getList(RESOURCES, Tag.TAG_COMPOUND);
        List<DriveResourceRecord> records = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            records.add(DriveResourceRecord.fromTag(list.getCompound(i)));
        }
        return records;
    }

    public static void setResources(ItemStack stack, List<DriveResourceRecord> records) {
        ListTag list = new ListTag();
        for (DriveResourceRecord record : records) {
            // Records with zero or negative units are dropped, so they never reach the stack.
            if (record.units() > 0) {
                list.add(record.toTag());
            }
        }

        // Only this key is replaced, and other custom-data entries on the stack are kept.
        updateCustomData(stack, tag -> tag.put(RESOURCES, list));
    }

    public static long totalUnits(ItemStack stack) {
        return resources(stack).stream()
                .mapToLong(DriveResourceRecord::units)
                .sum();
    }

    public static long remainingUnits(ItemStack stack) {
        // Basic capacity 8 with 5 units stored gives 3, an overfilled drive gives 0, and a
        // non-drive gives 0.
        return tier(stack)
                .map(tier -> Math.max(0, tier.capacity() - totalUnits(stack)))
                .orElse(0L);
    }

    public static boolean isFull(ItemStack stack) {
        return tier(stack)
                .map(tier -> totalUnits(stack) >= tier.capacity())
                .orElse(false);
    }

    public static boolean addResourceUnit(ItemStack drive, ItemStack resource) {
        Optional<DriveTier> tier = tier(drive);
        // Adds exactly one unit per call, whatever the resource stack's count.
        if (tier.isEmpty() || resource.isEmpty() || remainingUnits(drive) <= 0) {
            return false;
        }

        List<DriveResourceRecord> records = resources(drive);
        for (int i = 0; i < records.size(); i++) {
            DriveResourceRecord record = records.get(i);
            // Only records with an empty item tag can match, so a tagged record never absorbs a
            // unit. A new untagged record is added instead.
            if (record.matches(resource)) {
                records.set(i, record.add(1));
                setResources(drive, records);
                return true;
            }
        }

        ResourceLocation id = BuiltInRegistries.ITEM.getKey(resource.getItem());
        if (id == null) {
            return false;
        }

        // New entries always start with an empty tag and one unit.
        records.add(new DriveResourceRecord(id, new CompoundTag(), 1));
        setResources(drive, records);
        return true;
    }

    public static Optional<DriveResourceRecord> storedRecord(ItemStack drive, DriveResourceRecord requested) {
        // Returns the first stored record with a positive count whose id and tag both equal the
        // request's.
        return resources(drive).stream()
                .filter(record -> record.units() > 0 && record.sameResource(requested))
                .findFirst();
    }

    public static List<Component> tooltip(ItemStack stack) {
        long total = totalUnits(stack);
        long capacity = tier(stack).map(DriveTier::capacity).orElse(0L);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("tooltip.ae2craftingmodules.capacity", total, capacity)
                .withStyle(ChatFormatting.GRAY));

        List<DriveResourceRecord> records = resources(stack).stream()
                .filter(record -> record.units() > 0)
                .toList();
        if (records.isEmpty()) {
            lines.add(Component.translatable("tooltip.ae2craftingmodules.empty").withStyle(ChatFormatting.DARK_GRAY));
        } else {
            // Shows at most three entries: with 5 records, three lines are listed, then a "more"
            // line with 2.
            records.stream()
                    .limit(3)
                    .forEach(record -> lines.add(Component.literal(record.displayKey() + " x" + record.units())
                            .withStyle(ChatFormatting.DARK_GRAY)));
            if (records.size() > 3) {
                lines.add(Component.translatable("tooltip.ae2craftingmodules.more_resources", records.size() - 3)
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }

        // Ready means the total has reached the tier's capacity.
        boolean ready = isFull(stack);
        lines.add(Component.translatable(ready
                ? "tooltip.ae2craftingmodules.ready"
                : "tooltip.ae2craftingmodules.not_ready")
                .withStyle(ready ? ChatFormatting.GREEN : ChatFormatting.RED));
        return lines;
    }

    public static boolean isDeniedInternalItem(ItemStack stack) {
        // Drives themselves count as denied internal items.
        return isDrive(stack);
    }

    private static CompoundTag customData(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Works on a copy, so changes reach the stack only when updateCustomData sets it back.
        return data == null ? new CompoundTag() : data.copyTag();
    }

    private static void updateCustomData(ItemStack stack, Consumer<CompoundTag> updater) {
        CompoundTag tag = customData(stack);
        updater.accept(tag);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
