/*
 * Keeps two separate sets of nine fluid tanks: configured inputs, which are exposed as non-empty
 * stacks, and runtime tanks. Both mark the entity changed on edits and are stored under their own
 * NBT keys. prepareForSpatialMove sets a flag that makes clearRuntimeOnRemove keep the runtime
 * fluid. Without that call, removal on the server empties the runtime tanks.
 */
package com.selrevia.ae2craftingmodules.blockentity;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.inventory.ModuleFluidStorage;
import com.selrevia.ae2craftingmodules.menu.SpatialFluidInputMenu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

public class SpatialFluidInputBlockEntity extends BlockEntity implements MenuProvider {
    public static final int CONFIG_SLOTS = 9;
    public static final int RUNTIME_TANKS = 9;

    /**
     * Configuration tanks, read through getConfiguredInputStacks; removal never clears them.
     */
    private final ModuleFluidStorage configuredInputs = new ModuleFluidStorage(CONFIG_SLOTS, this::setChanged);
    /**
     * Runtime tanks, the only storage clearRuntimeOnRemove empties.
     */
    private final ModuleFluidStorage runtimeTanks = new ModuleFluidStorage(RUNTIME_TANKS, this::setChanged);
    /**
     * Not written to NBT, and only ever set to true in this class.
     */
    private boolean movingWithSpatialStorage;

    public SpatialFluidInputBlockEntity(BlockPos pos, BlockState blockState) {
        super(Ae2craftingmodules.SPATIAL_FLUID_INPUT_BE.get(), pos, blockState);
    }

    public ModuleFluidStorage getConfiguredInputs() {
        return configuredInputs;
    }

    public ModuleFluidStorage getRuntimeTanks() {
        return runtimeTanks;
    }

    /**
     * Leaves out empty tanks, so the list can be shorter than nine.
     */
    public List<FluidStack> getConfiguredInputStacks() {
        return configuredInputs.nonEmptyStacks();
    }

    public void prepareForSpatialMove() {
        movingWithSpatialStorage = true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("configured_fluids", configuredInputs.serializeNBT(registries));
        tag.put("runtime_fluids", runtimeTanks.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key leaves that storage as it was, so an older tag without fluids does not
        // wipe the current contents.
        if (tag.contains("configured_fluids", Tag.TAG_COMPOUND)) {
            configuredInputs.deserializeNBT(registries, tag.getCompound("configured_fluids"));
        }
        if (tag.contains("runtime_fluids", Tag.TAG_COMPOUND)) {
            runtimeTanks.deserializeNBT(registries, tag.getCompound("runtime_fluids"));
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ae2craftingmodules.spatial_fluid_input");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SpatialFluidInputMenu(containerId, inventory, this);
    }

    /**
     * Does nothing with no level, on the client, or after prepareForSpatialMove. Otherwise the
     * runtime fluid is discarded, not dropped.
     */
    public void clearRuntimeOnRemove() {
        if (level == null || level.isClientSide() || movingWithSpatialStorage) {
            return;
        }
        runtimeTanks.clear();
    }
}
