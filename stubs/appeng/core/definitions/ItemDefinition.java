// Stand-in for AE2: one of AE2's items.
package appeng.core.definitions;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Wraps one item; is() matches stacks of it.
 */
public class ItemDefinition<T extends Item> implements ItemLike {
    private final T item;

    public ItemDefinition(T item) {
        this.item = item;
    }

    @Override
    public T asItem() {
        return item;
    }

    public boolean is(ItemStack stack) {
        return stack.is(item);
    }
}
