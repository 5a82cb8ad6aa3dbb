// Stand-in for NeoForge: helpers for fluid containers; finds the fluid a bucket holds.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;

public class FluidUtil {
    /** One bucket, in mB. */
    private static final int BUCKET_VOLUME = 1000;

    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (!container.isEmpty() && container.getItem() instanceof BucketItem bucket && bucket.getFluid() != Fluids.EMPTY) {
            return Optional.of(new FluidStack(bucket.getFluid(), BUCKET_VOLUME));
        }
        return Optional.empty();
    }
}
