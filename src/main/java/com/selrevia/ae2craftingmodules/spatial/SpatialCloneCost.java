/*
 * Builds up a bill of item stacks, then checks or pays it against either a ModuleItemStorage or a
 * list of IItemHandlers. add merges stacks with the same item and components, so each entry holds
 * the full amount needed of that variant. The ModuleItemStorage methods leave counting and
 * extraction to that storage. The IItemHandler methods simulate extraction through
 * countExtractable, and extractFrom then removes the items for real.
 */
package com.selrevia.ae2craftingmodules.spatial;

import com.selrevia.ae2craftingmodules.inventory.ModuleItemStorage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public class SpatialCloneCost {
    /**
     * Entries are grown in place by add; the public getters hand out copies only.
     */
    private final List<ItemStack> stacks = new ArrayList<>();

    public void add(ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }

        for (ItemStack existing : stacks) {
            if (ItemStack.isSameItemSameComponents(existing, stack)) {
                existing.grow(stack.getCount());
                return;
            }
        }

        // The first stack of a variant is copied, so growing the entry later leaves the caller's
        // stack unchanged.
        stacks.add(stack.copy());
    }

    public List<ItemStack> stacks() {
        return stacks.stream().map(ItemStack::copy).toList();
    }

    public int totalItems() {
        int total = 0;
        for (ItemStack stack : stacks) {
            total += stack.getCount();
        }
        return total;
    }

    /**
     * Sums each entry's shortfall: needing 10 of an item with 4 available adds 6, and a surplus
     * adds nothing.
     */
    public int missingItems(ModuleItemStorage inventory) {
        int missing = 0;
        for (ItemStack stack : stacks) {
            missing += Math.max(0, stack.getCount() - inventory.countMatching(stack));
        }
        return missing;
    }

    public boolean canConsume(ModuleItemStorage inventory) {
        return inventory.canExtractStacks(stacks());
    }

    public boolean consume(ModuleItemStorage inventory) {
        return inventory.extractStacks(stacks());
    }

    /**
     * Returns the first short entry with its count set to the shortfall, or EMPTY when nothing is
     * missing.
     */
    public ItemStack firstMissing(ModuleItemStorage inventory) {
        for (ItemStack stack : stacks) {
            int missing = Math.max(0, stack.getCount() - inventory.countMatching(stack));
            if (missing > 0) {
                return stack.copyWithCount(missing);
            }
        }
        return ItemStack.EMPTY;
    }

    public int missingItems(List<IItemHandler> inventories) {
        int missing = 0;
        for (ItemStack stack : stacks) {
            missing += Math.max(0, stack.getCount() - countExtractable(inventories, stack));
        }
        return missing;
    }

    public boolean canConsume(List<IItemHandler> inventories) {
        for (ItemStack stack : stacks) {
            if (countExtractable(inventories, stack) < stack.getCount()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an empty list when the simulated check fails, before any item is moved. Otherwise it
     * extracts for real, handler by handler and slot by slot, and merges what it took by variant.
     * If an entry is still short after that pass, the items taken so far are returned.
     */
    public List<ItemStack> extractFrom(List<IItemHandler> inventories) {
        if (!canConsume(inventories)) {
            return List.of();
        }

        List<ItemStack> extractedStacks = new ArrayList<>();
        for (ItemStack stack : stacks) {
            int remaining = stack.getCount();
            for (IItemHandler inventory : inventories) {
                for (int slot = 0; slot < inventory.getSlots() && remaining > 0; slot++) {
                    ItemStack current = inventory.getStackInSlot(slot);
                    if (!ItemStack.isSameItemSameComponents(current, stack)) {
                        continue;
                    }

                    ItemStack extracted = inventory.extractItem(slot, remaining, false);
                    // Only a matching extracted stack counts, so a slot that yields something else
                    // leaves remaining unchanged.
                    if (ItemStack.isSameItemSameComponents(extracted, stack)) {
                        addExtracted(extractedStacks, extracted);
                        remaining -= extracted.getCount();
                    }
                }
            }

            if (remaining > 0) {
                return extractedStacks;
            }
        }

        return extractedStacks;
    }

    public ItemStack firstMissing(List<IItemHandler> inventories) {
        for (ItemStack stack : stacks) {
            int missing = Math.max(0, stack.getCount() - countExtractable(inventories, stack));
            if (missing > 0) {
                return stack.copyWithCount(missing);
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Simulates extraction and stops once the template's count is reached: with 64 available and
     * 10 needed it returns 10.
     */
    private int countExtractable(List<IItemHandler> inventories, ItemStack template) {
        int total = 0;
        int remaining = template.getCount();
        for (IItemHandler inventory : inventories) {
            for (int slot = 0; slot < inventory.getSlots() && remaining > 0; slot++) {
                ItemStack current = inventory.getStackInSlot(slot);
                if (!ItemStack.isSameItemSameComponents(current, template)) {
                    continue;
                }

                ItemStack extracted = inventory.extractItem(slot, remaining, true);
                if (ItemStack.isSameItemSameComponents(extracted, template)) {
                    total += extracted.getCount();
                    remaining -= extracted.getCount();
                }
            }
        }
        return total;
    }

    /**
     * Merges by item and components, copying the first stack of each variant.
     */
    private void addExtracted(List<ItemStack> extractedStacks, ItemStack extracted) {
        if (extracted.isEmpty()) {
            return;
        }

        for (ItemStack stack : extractedStacks) {
            if (ItemStack.isSameItemSameComponents(stack, extracted)) {
                stack.grow(extracted.getCount());
                return;
            }
        }

        extractedStacks.add(extracted.copy());
    }
}
