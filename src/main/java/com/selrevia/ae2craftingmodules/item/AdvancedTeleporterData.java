/*
 * Holds the advanced teleporter's anchors as an immutable record: up to 128 entries, each a label
 * plus a one-item singularity stack, and a selected index. The Codec saves it and the StreamCodec
 * sends it over the network. Every instance passes through the compact constructor, which
 * normalizes the entries and clamps the selection. The with* and cycle methods never change an
 * instance: they build a new one, so those rules run again after each change. Entries with only a
 * label are kept, but selection, cycling and filledCount consider only entries holding a
 * singularity.
 */
package com.selrevia.ae2craftingmodules.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public record AdvancedTeleporterData(List<Entry> entries, int selectedIndex) {
    public static final int MAX_ENTRIES = 128;
    /**
     * Limits both cleanLabel and the label strings sent over the network.
     */
    public static final int MAX_LABEL_LENGTH = 32;

    public static final AdvancedTeleporterData EMPTY = new AdvancedTeleporterData(List.of(), 0);

    public static final Codec<AdvancedTeleporterData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Entry.CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(AdvancedTeleporterData::entries),
            Codec.INT.optionalFieldOf("selected", 0).forGetter(AdvancedTeleporterData::selectedIndex))
            .apply(instance, AdvancedTeleporterData::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, AdvancedTeleporterData> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public AdvancedTeleporterData decode(RegistryFriendlyByteBuf buffer) {
            // The entry count is capped at MAX_ENTRIES before the list is allocated.
            int entryCount = Math.min(buffer.readVarInt(), MAX_ENTRIES);
            List<Entry> entries = new ArrayList<>(entryCount);
            for (int i = 0; i < entryCount; i++) {
                entries.add(Entry.STREAM_CODEC.decode(buffer));
            }
            // The index is read as sent. The constructor clamps it to a filled entry.
            int selectedIndex = buffer.readVarInt();
            return new AdvancedTeleporterData(entries, selectedIndex);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, AdvancedTeleporterData data) {
            var entries = data.entries();
            buffer.writeVarInt(entries.size());
            for (var entry : entries) {
                Entry.STREAM_CODEC.encode(buffer, entry);
            }
            buffer.writeVarInt(data.selectedIndex());
        }
    };

    /**
     * Runs for every construction, including decoding. It drops empty entries, caps the count and
     * trims labels, and only then clamps the selection against the cleaned list.
     */
    public AdvancedTeleporterData {
        entries = normalizeEntries(entries);
        selectedIndex = clampSelection(entries, selectedIndex);
    }

    /**
     * Adds one blank row for adding a new anchor while below the cap. For example, 5 entries give
     * 6 rows, but 128 entries give 128 rows.
     */
    public int displayRowCount() {
        return this.entries.size() >= MAX_ENTRIES ? this.entries.size() : this.entries.size() + 1;
    }

    public int filledCount() {
        int count = 0;
        for (var entry : this.entries) {
            if (!entry.singularity().isEmpty()) {
                count++;
            }
        }
        return count;
    }

    public Optional<Entry> selectedEntry() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.entries.size()) {
            var selected = this.entries.get(this.selectedIndex);
            if (!selected.singularity().isEmpty()) {
                return Optional.of(selected);
            }
        }

        for (var entry : this.entries) {
            if (!entry.singularity().isEmpty()) {
                return Optional.of(entry);
            }
        }

        return Optional.empty();
    }

    /**
     * Indices past the end or with a blank label get the default name. For example, index 4 gives
     * "Anchor 5".
     */
    public String labelForDisplay(int index) {
        if (index >= 0 && index < this.entries.size()) {
            String label = this.entries.get(index).label();
            if (!label.isBlank()) {
                return label;
            }
        }

        return defaultLabel(index);
    }

    public Entry entryOrEmpty(int index) {
        if (index >= 0 && index < this.entries.size()) {
            return this.entries.get(index);
        }
        return Entry.EMPTY;
    }

    /**
     * An index past the current size by more than one makes no change. The rebuilt record is then
     * equal to this one.
     */
    public AdvancedTeleporterData withEntryStack(int index, ItemStack stack) {
        if (index < 0 || index >= MAX_ENTRIES) {
            return this;
        }

        List<Entry> next = new ArrayList<>(this.entries);
        // Removing shifts later entries down by one. selectedIndex is kept as a number, so it may
        // now point at the next entry or be re-clamped.
        if (stack.isEmpty()) {
            if (index < next.size()) {
                next.remove(index);
            }
            return new AdvancedTeleporterData(next, this.selectedIndex);
        }

        // Only one item is stored, whatever the count of the given stack.
        ItemStack stored = stack.copyWithCount(1);
        if (index < next.size()) {
            Entry current = next.get(index);
            // Replacing a singularity keeps the existing label, or gives a blank label the default
            // name. Appending at index == size names it "Anchor n+1".
            next.set(index, new Entry(current.label().isBlank() ? defaultLabel(index) : current.label(), stored));
        } else if (index == next.size()) {
            next.add(new Entry(defaultLabel(index), stored));
        }

        return new AdvancedTeleporterData(next, this.selectedIndex);
    }

    /**
     * The raw label is trimmed and cut first. An entry with no singularity whose label becomes
     * blank is removed. A non-blank label at index == size adds a label-only entry.
     */
    public AdvancedTeleporterData withLabel(int index, String rawLabel) {
        if (index < 0 || index >= MAX_ENTRIES) {
            return this;
        }

        String label = cleanLabel(rawLabel);
        List<Entry> next = new ArrayList<>(this.entries);
        if (index < next.size()) {
            Entry current = next.get(index);
            if (current.singularity().isEmpty() && label.isBlank()) {
                next.remove(index);
            } else {
                next.set(index, new Entry(label, current.singularity()));
            }
        } else if (index == next.size() && !label.isBlank()) {
            next.add(new Entry(label, ItemStack.EMPTY));
        }

        return new AdvancedTeleporterData(next, this.selectedIndex);
    }

    /**
     * Steps through filled entries only, wrapping at both ends, and treats direction 0 as forward.
     * For example, with filled indices [0, 2, 5] and selection 5, forward gives floorMod(3, 3) =
     * 0, which is index 0.
     */
    public AdvancedTeleporterData cycle(int direction) {
        var filled = filledIndices();
        if (filled.isEmpty()) {
            return this;
        }

        int currentFilledIndex = filled.indexOf(this.selectedIndex);
        if (currentFilledIndex < 0) {
            // If the selection is not among the filled entries, the start is placed at one end so
            // that forward lands on the first filled entry and backward on the last.
            currentFilledIndex = direction < 0 ? 0 : filled.size() - 1;
        }

        int nextFilledIndex = Math.floorMod(currentFilledIndex + (direction < 0 ? -1 : 1), filled.size());
        return new AdvancedTeleporterData(this.entries, filled.get(nextFilledIndex));
    }

    private List<Integer> filledIndices() {
        List<Integer> filled = new ArrayList<>();
        for (int index = 0; index < this.entries.size(); index++) {
            if (!this.entries.get(index).singularity().isEmpty()) {
                filled.add(index);
            }
        }
        return filled;
    }

    /**
     * The first null ends the scan, so later entries are dropped. Entries with neither a
     * singularity nor a label are skipped, and the result is an unmodifiable copy.
     */
    private static List<Entry> normalizeEntries(List<Entry> rawEntries) {
        List<Entry> result = new ArrayList<>(Math.min(rawEntries.size(), MAX_ENTRIES));
        for (var rawEntry : rawEntries) {
            if (result.size() >= MAX_ENTRIES || rawEntry == null) {
                break;
            }

            var clean = rawEntry.clean();
            if (!clean.singularity().isEmpty() || !clean.label().isBlank()) {
                result.add(clean);
            }
        }
        return List.copyOf(result);
    }

    private static int clampSelection(List<Entry> entries, int selectedIndex) {
        if (selectedIndex >= 0 && selectedIndex < entries.size() && !entries.get(selectedIndex).singularity().isEmpty()) {
            return selectedIndex;
        }
        for (int index = 0; index < entries.size(); index++) {
            if (!entries.get(index).singularity().isEmpty()) {
                return index;
            }
        }
        // Returns 0 when nothing is filled, even for an empty list, so selectedEntry must still
        // check bounds.
        return 0;
    }

    /**
     * null becomes "". Whitespace is stripped, then the label is cut to 32 characters, so a
     * 40-character label keeps its first 32.
     */
    public static String cleanLabel(String label) {
        if (label == null) {
            return "";
        }
        String clean = label.strip();
        return clean.length() > MAX_LABEL_LENGTH ? clean.substring(0, MAX_LABEL_LENGTH) : clean;
    }

    /**
     * Numbering is 1-based for display.
     */
    public static String defaultLabel(int index) {
        return "Anchor " + (index + 1);
    }

    public record Entry(String label, ItemStack singularity) {
        public static final Entry EMPTY = new Entry("", ItemStack.EMPTY);

        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.optionalFieldOf("label", "").forGetter(Entry::label),
                ItemStack.OPTIONAL_CODEC.optionalFieldOf("singularity", ItemStack.EMPTY).forGetter(Entry::singularity))
                .apply(instance, Entry::new));

        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public Entry decode(RegistryFriendlyByteBuf buffer) {
                // Decoding rejects labels longer than MAX_LABEL_LENGTH. Entries in a normalized
                // record have already been cut to that length.
                String label = buffer.readUtf(MAX_LABEL_LENGTH);
                ItemStack singularity = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
                return new Entry(label, singularity);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, Entry value) {
                buffer.writeUtf(value.label(), MAX_LABEL_LENGTH);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, value.singularity());
            }
        };

        /**
         * A null or empty singularity becomes ItemStack.EMPTY, and any other stack is copied at
         * count 1. Normalization relies on this before testing for empty entries.
         */
        public Entry clean() {
            ItemStack cleanStack = this.singularity == null || this.singularity.isEmpty()
                    ? ItemStack.EMPTY
                    : this.singularity.copyWithCount(1);
            return new Entry(AdvancedTeleporterData.cleanLabel(this.label), cleanStack);
        }
    }
}
