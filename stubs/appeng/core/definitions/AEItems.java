// Stand-in for AE2: the AE2 items the mod uses, registered under "ae2" at class init.
package appeng.core.definitions;

import appeng.items.storage.SpatialStorageCellItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Registers four ae2 items in the item registry at class load; the spatial cells differ only in
 * largest side: 2, 16 or 128.
 */
public final class AEItems {
    public static final ItemDefinition<SpatialStorageCellItem> SPATIAL_CELL2 = item("spatial_storage_cell_2_cubed",
            new SpatialStorageCellItem(new Item.Properties().stacksTo(1), 2));
    public static final ItemDefinition<SpatialStorageCellItem> SPATIAL_CELL16 = item("spatial_storage_cell_16_cubed",
            new SpatialStorageCellItem(new Item.Properties().stacksTo(1), 16));
    public static final ItemDefinition<SpatialStorageCellItem> SPATIAL_CELL128 = item("spatial_storage_cell_128_cubed",
            new SpatialStorageCellItem(new Item.Properties().stacksTo(1), 128));
    /** Carries its frequency in AEComponents.ENTANGLED_SINGULARITY_ID. */
    public static final ItemDefinition<Item> QUANTUM_ENTANGLED_SINGULARITY = item("quantum_entangled_singularity",
            new Item(new Item.Properties()));

    private static <T extends Item> ItemDefinition<T> item(String path, T item) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("ae2", path);
        return new ItemDefinition<>(BuiltInRegistries.ITEM.register(id, item));
    }
}
