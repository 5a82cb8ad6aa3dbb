// Stand-in for Minecraft: the vanilla fluids, registered under minecraft ids.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class Fluids {
    public static final Fluid EMPTY = register("empty", () -> Items.AIR);
    public static final Fluid WATER = register("water", () -> Items.WATER_BUCKET);
    public static final Fluid LAVA = register("lava", () -> Items.LAVA_BUCKET);

    private static Fluid register(String name, Supplier<Item> bucket) {
        return BuiltInRegistries.FLUID.register(ResourceLocation.withDefaultNamespace(name), new Fluid(bucket));
    }
}
