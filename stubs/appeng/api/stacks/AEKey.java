// Stand-in for AE2: a kind of resource (item or fluid with its components) stored in a grid.
package appeng.api.stacks;

public abstract class AEKey {
    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();
}
