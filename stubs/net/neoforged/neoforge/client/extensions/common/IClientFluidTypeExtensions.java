// Stand-in for NeoForge: client render properties of a fluid (only its tint colour).
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };
    IClientFluidTypeExtensions WATER = new IClientFluidTypeExtensions() {
        @Override
        public int getTintColor() {
            return 0xFF3F76E4;
        }
    };

    /**
     * The choice here is fixed, whereas NeoForge returns the extensions registered for the fluid's
     * type.
     */
    static IClientFluidTypeExtensions of(Fluid fluid) {
        return fluid == Fluids.WATER ? WATER : DEFAULT;
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }
}
