// Stand-in for Minecraft: a fluid type, with the bucket item that holds it.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public class Fluid {
    private final Supplier<Item> bucket;
    private final FluidState defaultFluidState = new FluidState(this);

    public Fluid(Supplier<Item> bucket) {
        this.bucket = bucket;
    }

    public FluidState defaultFluidState() {
        return defaultFluidState;
    }

    public Item getBucket() {
        return bucket.get();
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.FLUID.getKey(this));
    }
}
