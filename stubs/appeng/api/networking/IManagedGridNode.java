// Stand-in for AE2: a grid node managed for its owner through its lifecycle.
package appeng.api.networking;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IManagedGridNode {
    IManagedGridNode setFlags(GridFlags... flags);

    IManagedGridNode setIdlePowerUsage(double usagePerTick);

    IManagedGridNode setInWorldNode(boolean inWorld);

    IManagedGridNode setExposedOnSides(Set<Direction> sides);

    IManagedGridNode setTagName(String tagName);

    <T> IManagedGridNode addService(Class<T> serviceClass, T service);

    IManagedGridNode setVisualRepresentation(ItemStack stack);

    void create(Level level, @Nullable BlockPos pos);

    void destroy();

    boolean isOnline();

    @Nullable
    IGrid getGrid();

    @Nullable
    IGridNode getNode();

    void saveToNBT(CompoundTag tag);

    void loadFromNBT(CompoundTag tag);
}
