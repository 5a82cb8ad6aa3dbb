package com.selrevia.ae2craftingmodules.provider;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.core.definitions.AEItems;
import appeng.me.Grid;
import appeng.spatial.SpatialStoragePlotManager;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.TestWorld;
import com.selrevia.ae2craftingmodules.blockentity.SpatialFluidInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialModuleProviderBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialOutputBlockEntity;
import com.selrevia.ae2craftingmodules.spatial.SpatialExecutionArea;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;

/** Builds module cells the way a player does, and plays AE2's crafting CPU for the provider tests. */
final class ModuleCells {
    static final BlockPos P = new BlockPos(0, 64, 3), BOX = new BlockPos(10, 70, 10), SIZE = new BlockPos(2, 1, 2);
    static final BlockPos IN = BlockPos.ZERO, FLUID = new BlockPos(0, 0, 1), OUT = new BlockPos(1, 0, 0);
    static final Item A = Ae2craftingmodules.HASHING_FRAME_ITEM.get(), B = Ae2craftingmodules.CRYPTO_COOLING_UNIT_ITEM.get(),
            C = Ae2craftingmodules.POWER_COUPLER_ITEM.get();

    private ModuleCells() {
    }

    /**
     * Places endpoints in a 2x1x2 box and captures it into a new 2-cubed cell: an input endpoint
     * configured with in (none placed if null) with a fluid input of 1000 water beside it when in
     * has stacks, and an output endpoint configured with out (none placed if null).
     */
    static ItemStack cell(TestWorld w, ItemStack out, ItemStack... in) {
        if (in != null) {
            SpatialInputBlockEntity i = w.place(at(BOX, IN), Ae2craftingmodules.SPATIAL_INPUT.get());
            for (int s = 0; s < in.length; s++) {
                i.getConfiguredInputs().setStack(s, in[s]);
            }
            if (in.length > 0) {
                SpatialFluidInputBlockEntity f = w.place(at(BOX, FLUID), Ae2craftingmodules.SPATIAL_FLUID_INPUT.get());
                f.getConfiguredInputs().setStack(0, new FluidStack(Fluids.WATER, 1000));
            }
        }
        if (out != null) {
            SpatialOutputBlockEntity o = w.place(at(BOX, OUT), Ae2craftingmodules.SPATIAL_OUTPUT.get());
            o.getConfiguredOutputInventory().setStack(0, out);
        }
        ItemStack cell = new ItemStack(AEItems.SPATIAL_CELL2.asItem());
        AEItems.SPATIAL_CELL2.asItem().doSpatialTransition(cell, w.level, BOX.offset(-1, -1, -1), at(BOX, SIZE), -1);
        return cell;
    }

    static BlockPos at(BlockPos a, BlockPos b) {
        return a.offset(b.getX(), b.getY(), b.getZ());
    }

    static ItemStack module(TestWorld w, int out) {
        return cell(w, new ItemStack(C, out), new ItemStack(A, 2), new ItemStack(B, 3));
    }

    /** A provider at P with its first tick done, and the given cells piped into slots 0, 1, ... and scanned. */
    static SpatialModuleProviderBlockEntity provider(TestWorld w, ItemStack... cells) {
        SpatialModuleProviderBlockEntity be = w.place(P, Ae2craftingmodules.SPATIAL_MODULE_PROVIDER.get());
        w.tick(1);
        var pipe = w.level.getCapability(Capabilities.ItemHandler.BLOCK, P, Direction.UP);
        for (int s = 0; s < cells.length; s++) {
            pipe.insertItem(s, cells[s], false);
        }
        w.tick(12);
        return be;
    }

    static Grid grid(SpatialModuleProviderBlockEntity be) {
        return (Grid) be.getGridNode(null).getGrid();
    }

    static long stored(SpatialModuleProviderBlockEntity be, Item item) {
        return grid(be).getStorageService().getInventory().extract(AEItemKey.of(new ItemStack(item)), Long.MAX_VALUE,
                Actionable.SIMULATE, null);
    }

    /** AE2's CPU pushing the pattern's inputs times mult. */
    static boolean push(SpatialModuleProviderBlockEntity be, IPatternDetails pattern, int mult) {
        KeyCounter[] holder = new KeyCounter[pattern.getInputs().length];
        for (int i = 0; i < holder.length; i++) {
            GenericStack s = pattern.getInputs()[i].getPossibleInputs()[0];
            holder[i] = new KeyCounter();
            holder[i].add(s.what(), s.amount() * mult);
        }
        return be.pushPattern(pattern, holder);
    }

    /** The endpoint at rel in the area the provider deploys slot's plot into. */
    @SuppressWarnings("unchecked")
    static <T extends BlockEntity> T deployed(int slot, BlockPos rel) {
        SpatialExecutionArea area = SpatialExecutionArea.acquire(P, SIZE, slot + 1);
        return (T) area.level().getBlockEntity(at(area.innerMin(), rel));
    }

    /** The endpoint at rel in the cell's plot. */
    @SuppressWarnings("unchecked")
    static <T extends BlockEntity> T inPlot(ItemStack cell, BlockPos rel) {
        int plot = AEItems.SPATIAL_CELL2.asItem().getAllocatedPlotId(cell);
        var m = SpatialStoragePlotManager.INSTANCE;
        return (T) m.getLevel().getBlockEntity(at(m.getPlotOrigin(plot), rel));
    }
}
