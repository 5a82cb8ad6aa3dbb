// Stand-in for AE2: a fluid with its data components, without an amount.
package appeng.api.stacks;

import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public final class AEFluidKey extends AEKey {
    private final FluidStack stack;

    private AEFluidKey(FluidStack stack) {
        this.stack = stack;
    }

    /** Null for an empty stack. */
    @Nullable
    public static AEFluidKey of(FluidStack stack) {
        return stack.isEmpty() ? null : new AEFluidKey(stack.copyWithAmount(1));
    }

    public boolean matches(FluidStack other) {
        return !other.isEmpty() && FluidStack.isSameFluidSameComponents(stack, other);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof AEFluidKey other && FluidStack.isSameFluidSameComponents(stack, other.stack);
    }

    @Override
    public int hashCode() {
        return stack.getFluid().hashCode();
    }

    @Override
    public String toString() {
        return stack.toString();
    }
}
