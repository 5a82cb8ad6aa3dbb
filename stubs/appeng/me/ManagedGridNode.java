// Stand-in for AE2: the managed grid node a machine owns; creating it joins or starts a grid.
package appeng.me;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ManagedGridNode<T> implements IManagedGridNode {
    private final T owner;
    private final IGridNodeListener<? super T> listener;
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Set<GridFlags> flags = EnumSet.noneOf(GridFlags.class);
    private Set<Direction> exposedSides = EnumSet.allOf(Direction.class);
    private boolean inWorld;
    private String tagName = "gn";
    private CompoundTag data = new CompoundTag();
    @Nullable
    private GridNode node;

    public ManagedGridNode(T owner, IGridNodeListener<? super T> listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public IManagedGridNode setFlags(GridFlags... newFlags) {
        flags.clear();
        flags.addAll(List.of(newFlags));
        return this;
    }

    /**
     * The usage per tick is ignored in this stub; in AE2 the grid's energy service draws each
     * node's idle usage from stored power.
     */
    @Override
    public IManagedGridNode setIdlePowerUsage(double usagePerTick) {
        return this;
    }

    @Override
    public IManagedGridNode setInWorldNode(boolean inWorld) {
        this.inWorld = inWorld;
        return this;
    }

    @Override
    public IManagedGridNode setExposedOnSides(Set<Direction> sides) {
        exposedSides = sides.isEmpty() ? EnumSet.noneOf(Direction.class) : EnumSet.copyOf(sides);
        return this;
    }

    @Override
    public IManagedGridNode setTagName(String tagName) {
        this.tagName = tagName;
        return this;
    }

    @Override
    public <S> IManagedGridNode addService(Class<S> serviceClass, S service) {
        services.put(serviceClass, service);
        return this;
    }

    /**
     * The stack is ignored here; AE2 keeps it to show the node in its network status screen.
     */
    @Override
    public IManagedGridNode setVisualRepresentation(ItemStack stack) {
        return this;
    }

    /** Makes the node; in-world nodes join the grids of adjacent in-world nodes facing them. */
    @Override
    public void create(Level level, @Nullable BlockPos pos) {
        if (node != null) {
            return;
        }
        GridNode created = new GridNode(this);
        List<Grid> neighbours = new ArrayList<>();
        if (inWorld && pos != null) {
            for (Direction side : exposedSides) {
                if (level.getBlockEntity(pos.relative(side)) instanceof IInWorldGridNodeHost host
                        && host.getGridNode(side.getOpposite()) instanceof GridNode other
                        && other.exposes(side.getOpposite()) && !neighbours.contains(other.grid())) {
                    neighbours.add(other.grid());
                }
            }
        }
        Grid grid = neighbours.isEmpty() ? new Grid() : neighbours.get(0);
        for (int i = 1; i < neighbours.size(); i++) {
            grid.merge(neighbours.get(i));
        }
        node = created;
        grid.add(created);
        listener.onSaveChanges(owner, created);
        created.stateChanged(IGridNodeListener.State.GRID_BOOT);
    }

    @Override
    public void destroy() {
        if (node != null) {
            node.grid().remove(node);
            node.destroyed = true;
            node = null;
        }
    }

    @Override
    public boolean isOnline() {
        return node != null && node.isOnline();
    }

    @Override
    @Nullable
    public IGrid getGrid() {
        return node == null ? null : node.grid();
    }

    @Override
    @Nullable
    public IGridNode getNode() {
        return node;
    }

    /**
     * Writes back only the tag last loaded; AE2 saves the live node's own data when a node exists.
     */
    @Override
    public void saveToNBT(CompoundTag tag) {
        tag.put(tagName, data.copy());
    }

    @Override
    public void loadFromNBT(CompoundTag tag) {
        if (tag.contains(tagName)) {
            data = tag.getCompound(tagName).copy();
        }
    }

    Set<Direction> exposedSides() {
        return exposedSides;
    }

    @Nullable
    <S> S service(Class<S> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }

    void notifyStateChanged(GridNode changed, IGridNodeListener.State state) {
        listener.onStateChanged(owner, changed, state);
    }
}
