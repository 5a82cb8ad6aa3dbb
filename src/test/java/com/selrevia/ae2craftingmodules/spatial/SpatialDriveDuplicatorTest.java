/*
 * Tests for the spatial drive duplicator. Each test places the duplicator at D, with a spatial
 * output block above it as a material supply, and opens its screen by using it. It fills drive
 * slot 0 (source) and slot 1 (target) by shift-clicking, then presses the screen's first button
 * and searches the rendered text for a status. store captures real blocks into an AE2 spatial
 * cell, and plotPos, plotEntity and assertPlot read that capture back from the spatial storage
 * level. The checks cover slot routing, copying into a fresh plot, refusals that leave the
 * supply's six items in place, and saving and breaking.
 */
package com.selrevia.ae2craftingmodules.spatial;

import static com.selrevia.ae2craftingmodules.Ae2craftingmodules.*;
import static org.junit.jupiter.api.Assertions.*;

import appeng.api.ids.AEComponents;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.items.storage.SpatialStorageCellItem;
import appeng.spatial.SpatialStoragePlotManager;

import com.selrevia.ae2craftingmodules.TestWorld;
import com.selrevia.ae2craftingmodules.blockentity.SpatialDriveDuplicatorBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialFluidInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialOutputBlockEntity;
import com.selrevia.ae2craftingmodules.client.SpatialDriveDuplicatorScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.Test;

public class SpatialDriveDuplicatorTest {
    /**
     * The duplicator's position; open puts the supply one block above it, and the drop search in
     * the last test spans x and z 0 to 5 around it.
     */
    static final BlockPos D = new BlockPos(2, 64, 2);
    final TestWorld w = new TestWorld();
    /**
     * Set by open; tests stock it and read its totals to see what a clone took or gave back.
     */
    SpatialOutputBlockEntity supply;

    /** Places the blocks in a row in an overworld box h high (outputs hold 3 gateways and a bucket, fluid inputs water) and captures it. */
    static ItemStack store(TestWorld w, SpatialStorageCellItem cellItem, int h, Block... blocks) {
        // Every call reuses this corner, with the blocks one step in on each axis; assertPlot then
        // expects the first block at the plot origin and the next at x 1.
        BlockPos min = new BlockPos(20, 70, 20);
        for (int i = 0; i < blocks.length; i++) {
            BlockEntity be = w.place(min.offset(1 + i, 1, 1), blocks[i]);
            if (be instanceof SpatialOutputBlockEntity o) {
                // These three gateways and one bucket are what assertPlot later counts in the
                // captured or cloned plot.
                o.getRuntimeInventory().insertStack(new ItemStack(SPATIAL_DRIVE_GATEWAY_ITEM.get(), 3));
                o.getRuntimeInventory().insertStack(new ItemStack(Items.WATER_BUCKET));
            } else if (be instanceof SpatialFluidInputBlockEntity f) {
                // 1000 units of water give the capture a fluid, which the refusal test relies on.
                f.getRuntimeTanks().fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE);
            }
        }
        ItemStack cell = new ItemStack(cellItem);
        // The region grows with the block count and h; for example, two blocks with h 1 give a far
        // corner of min.offset(3, 2, 2). A failed capture stops the test here.
        assertTrue(cellItem.doSpatialTransition(cell, w.level, min, min.offset(blocks.length + 1, h + 1, 2), -1));
        return cell;
    }

    /**
     * Offsets the plot origin in x and y only, with z left at the origin's; a cell without plot
     * info fails on the id() call.
     */
    static BlockPos plotPos(ItemStack cell, int dx, int dy) {
        return SpatialStoragePlotManager.INSTANCE.getPlotOrigin(cell.get(AEComponents.SPATIAL_PLOT_INFO).id()).offset(dx, dy, 0);
    }

    static BlockEntity plotEntity(ItemStack cell, int dx, int dy) {
        return SpatialStoragePlotManager.INSTANCE.getLevel().getBlockEntity(plotPos(cell, dx, dy));
    }

    /** The plot holds the output with its items at x 0 and a second block of the given type at x 1. */
    static void assertPlot(ItemStack cell, Class<?> second) {
        // The cast throws if the origin holds anything but an output, which also makes it part of
        // the check.
        var o = (SpatialOutputBlockEntity) plotEntity(cell, 0, 0);
        assertEquals(3, o.getRuntimeInventory().countMatching(new ItemStack(SPATIAL_DRIVE_GATEWAY_ITEM.get())));
        assertEquals(1, o.getRuntimeInventory().countMatching(new ItemStack(Items.WATER_BUCKET)));
        assertInstanceOf(second, plotEntity(cell, 1, 0));
    }

    /** Everything the open screen draws, tooltip lines included, with the mouse over its top panel. */
    static String shown() {
        // Centres a 176 by 166 panel on the screen and puts the mouse 100, 50 inside it, so that
        // tooltips for that spot are drawn; all drawn text is joined with "|" for contains checks.
        var s = Minecraft.getInstance().screen;
        var g = new GuiGraphics();
        s.render(g, (s.width - 176) / 2 + 100, (s.height - 166) / 2 + 50, 0);
        List<String> all = new ArrayList<>();
        g.strings().forEach(t -> all.add(t.text()));
        g.tooltips().forEach(t -> all.addAll(t.text()));
        return String.join("|", all);
    }

    /**
     * Must run before insert, supplyAll or cloneAndShow, since they rely on the open menu and on
     * supply.
     */
    SpatialDriveDuplicatorBlockEntity open() {
        SpatialDriveDuplicatorBlockEntity be = w.place(D, SPATIAL_DRIVE_DUPLICATOR.get());
        supply = w.place(D.above(), SPATIAL_OUTPUT.get());
        w.use(D);
        assertInstanceOf(SpatialDriveDuplicatorScreen.class, Minecraft.getInstance().screen);
        return be;
    }

    /**
     * Menu slots 0 and 1 are the drive slots and 2 to 28 hold the main inventory, so menu slot 29
     * is player index 0, the first hotbar slot.
     */
    void insert(ItemStack stack) {
        w.player.getInventory().items.set(0, stack);
        w.click(29, 0, ClickType.QUICK_MOVE);
    }

    /**
     * One output, one input, three gateways and a bucket: the six items whose sum the refusal
     * checks compare against.
     */
    void supplyAll() {
        supply.getRuntimeInventory().insertStack(new ItemStack(SPATIAL_OUTPUT_ITEM.get()));
        supply.getRuntimeInventory().insertStack(new ItemStack(SPATIAL_INPUT_ITEM.get()));
        supply.getRuntimeInventory().insertStack(new ItemStack(SPATIAL_DRIVE_GATEWAY_ITEM.get(), 3));
        supply.getRuntimeInventory().insertStack(new ItemStack(Items.WATER_BUCKET));
    }

    /**
     * Child 0 is pressed as the clone button; the tick lets the press be handled before the status
     * is drawn.
     */
    String cloneAndShow() {
        ((Button) Minecraft.getInstance().screen.children().get(0)).onPress();
        w.tick(1);
        return shown();
    }

    @Test
    void usingOpensScreenAndShiftClickRoutesCellsToTheSlotThatFits() {
        open();
        ItemStack stored = store(w, AEItems.SPATIAL_CELL16.asItem(), 1, SPATIAL_OUTPUT.get(), SPATIAL_INPUT.get());
        var inv = w.player.getInventory().items;
        inv.set(0, new ItemStack(AEItems.SPATIAL_CELL2.asItem()));
        inv.set(1, new ItemStack(AEItems.SPATIAL_CELL16.asItem()));
        inv.set(2, stored);
        inv.set(3, new ItemStack(SPATIAL_INPUT_ITEM.get()));
        var menu = w.client.containerMenu;
        // Menu slot 30 holds a blank cell and 31 a stored one; placing the blank in the source
        // slot or the stored one in the target slot must leave the slot empty and the cell
        // carried, and the third click puts it back.
        for (int[] p : new int[][] {{30, 0}, {31, 1}}) {
            w.click(p[0], 0, ClickType.PICKUP);
            w.click(p[1], 0, ClickType.PICKUP);
            assertTrue(menu.slots.get(p[1]).getItem().isEmpty() && !w.player.containerMenu.getCarried().isEmpty());
            w.click(p[0], 0, ClickType.PICKUP);
        }
        // Player indices 0 to 3 hold the blank small cell, the blank large cell, the stored cell
        // and a non-cell item. The small cell takes the target slot and the stored cell takes the
        // source slot; the second blank finds no free slot and, like the non-cell item, stays.
        for (int slot = 29; slot <= 32; slot++) {
            w.click(slot, 0, ClickType.QUICK_MOVE);
        }
        assertTrue(menu.slots.get(0).getItem().has(AEComponents.SPATIAL_PLOT_INFO));
        assertSame(AEItems.SPATIAL_CELL2.asItem(), menu.slots.get(1).getItem().getItem());
        assertTrue(inv.get(0).isEmpty() && inv.get(2).isEmpty());
        assertFalse(inv.get(1).isEmpty() || inv.get(3).isEmpty());
        // Shift-clicking both drive slots returns the cells, leaving three cells in the inventory.
        w.click(0, 0, ClickType.QUICK_MOVE);
        w.click(1, 0, ClickType.QUICK_MOVE);
        assertTrue(menu.slots.get(0).getItem().isEmpty() && menu.slots.get(1).getItem().isEmpty());
        assertEquals(3, inv.stream().filter(s -> s.getItem() instanceof SpatialStorageCellItem).count());
    }

    @Test
    void cloneCopiesThePlotIntoTheTargetAndTakesTheMaterials() {
        open();
        ItemStack source = store(w, AEItems.SPATIAL_CELL16.asItem(), 1, SPATIAL_OUTPUT.get(), SPATIAL_INPUT.get(), HASHING_FRAME.get());
        int sourcePlot = source.get(AEComponents.SPATIAL_PLOT_INFO).id();
        insert(source);
        insert(new ItemStack(AEItems.SPATIAL_CELL16.asItem()));
        // The supply covers every block and the gateways but not the bucket, which has to come
        // from the output west of the duplicator.
        supply.getRuntimeInventory().insertStack(new ItemStack(SPATIAL_OUTPUT_ITEM.get()));
        supply.getRuntimeInventory().insertStack(new ItemStack(SPATIAL_INPUT_ITEM.get()));
        supply.getRuntimeInventory().insertStack(new ItemStack(SPATIAL_DRIVE_GATEWAY_ITEM.get(), 3));
        supply.getRuntimeInventory().insertStack(new ItemStack(HASHING_FRAME_ITEM.get()));
        SpatialOutputBlockEntity west = w.place(D.offset(-1, 0, 0), SPATIAL_OUTPUT.get());
        west.getRuntimeInventory().insertStack(new ItemStack(Items.WATER_BUCKET));
        west.getRuntimeInventory().insertStack(new ItemStack(SPATIAL_INPUT_ITEM.get()));
        // Afterwards the supply is empty and the west output keeps only its single input item, so
        // the bucket was the only thing taken from it.
        assertTrue(cloneAndShow().contains("Clone complete"));
        var menu = w.player.containerMenu;
        ItemStack src = menu.slots.get(0).getItem(), target = menu.slots.get(1).getItem();
        // The source keeps its plot id while the target gets a new plot holding the same layout.
        assertEquals(sourcePlot, src.get(AEComponents.SPATIAL_PLOT_INFO).id());
        assertNotEquals(sourcePlot, target.get(AEComponents.SPATIAL_PLOT_INFO).id());
        assertPlot(src, SpatialInputBlockEntity.class);
        assertPlot(target, SpatialInputBlockEntity.class);
        assertTrue(SpatialStoragePlotManager.INSTANCE.getLevel().getBlockState(plotPos(target, 2, 0)).is(HASHING_FRAME.get()));
        assertTrue(supply.getRuntimeInventory().isEmpty());
        var left = west.getRuntimeInventory().nonEmptyStacks();
        assertTrue(left.size() == 1 && left.get(0).is(SPATIAL_INPUT_ITEM.get()) && left.get(0).getCount() == 1);
    }

    @Test
    void cloneChecksTheCellsFirstAndTakesNothing() {
        SpatialDriveDuplicatorBlockEntity be = open();
        supplyAll();
        assertTrue(cloneAndShow().contains("Insert a source spatial cell"));
        ItemStack source = store(w, AEItems.SPATIAL_CELL16.asItem(), 1, SPATIAL_OUTPUT.get(), SPATIAL_INPUT.get());
        insert(source);
        assertTrue(cloneAndShow().contains("Insert a target spatial cell"));
        assertEquals(6, supply.getRuntimeInventory().nonEmptyStacks().stream().mapToInt(ItemStack::getCount).sum());
        // setStack goes around the slot rule that keeps stored cells out of the target slot.
        be.getDriveInventory().setStack(1, store(w, AEItems.SPATIAL_CELL2.asItem(), 1, SPATIAL_INPUT.get(), SPATIAL_OUTPUT.get()));
        assertTrue(cloneAndShow().contains("The target spatial cell is not empty"));
        // The target is still not empty here, yet the status names the empty source, so the source
        // is checked before the target's contents.
        be.getDriveInventory().setStack(0, new ItemStack(AEItems.SPATIAL_CELL16.asItem()));
        assertTrue(cloneAndShow().contains("The source spatial cell is empty"));
        assertEquals(6, supply.getRuntimeInventory().nonEmptyStacks().stream().mapToInt(ItemStack::getCount).sum());
    }

    @Test
    void materialFailuresTakeNothingOrGiveItBackAndKeepTheSource() {
        open();
        // Height 3 here, while the target below is a small cell; the next test shows a large
        // target taking the same kind of source.
        ItemStack source = store(w, AEItems.SPATIAL_CELL16.asItem(), 3, SPATIAL_OUTPUT.get(), SPATIAL_INPUT.get());
        insert(source);
        insert(new ItemStack(AEItems.SPATIAL_CELL2.asItem()));
        supply.getRuntimeInventory().insertStack(new ItemStack(SPATIAL_OUTPUT_ITEM.get()));
        supply.getRuntimeInventory().insertStack(new ItemStack(SPATIAL_INPUT_ITEM.get()));
        String text = cloneAndShow();
        // Cost 6 is two blocks plus three gateways and a bucket; the supply holds 2, so 4 are
        // missing and the gateways are listed first.
        assertTrue(text.contains("Missing materials in the network"), text);
        assertTrue(text.contains("Cost: 6, missing: 4"), text);
        assertTrue(text.contains("Missing: 3 x Spatial Drive Gateway"), text);
        // Nothing was taken: both supply stacks are still there.
        assertEquals(2, supply.getRuntimeInventory().nonEmptyStacks().size());
        assertPlot(w.player.containerMenu.slots.get(0).getItem(), SpatialInputBlockEntity.class);
        supply.getRuntimeInventory().insertStack(new ItemStack(SPATIAL_DRIVE_GATEWAY_ITEM.get(), 3));
        supply.getRuntimeInventory().insertStack(new ItemStack(Items.WATER_BUCKET));
        // With every material present, writing the small target fails, and all six items must be
        // back in the supply.
        assertTrue(cloneAndShow().contains("Writing the target failed"));
        assertEquals(6, supply.getRuntimeInventory().nonEmptyStacks().stream().mapToInt(ItemStack::getCount).sum());
        assertPlot(w.player.containerMenu.slots.get(0).getItem(), SpatialInputBlockEntity.class);
        assertNull(w.player.containerMenu.slots.get(1).getItem().get(AEComponents.SPATIAL_PLOT_INFO));
    }

    @Test
    void aCloneAfterAFailedTargetCaptureCarriesNoLooseItems() {
        SpatialDriveDuplicatorBlockEntity be = open();
        insert(store(w, AEItems.SPATIAL_CELL16.asItem(), 3, SPATIAL_OUTPUT.get(), SPATIAL_INPUT.get()));
        insert(new ItemStack(AEItems.SPATIAL_CELL2.asItem()));
        supplyAll();
        // The failed write comes first so that the following successful clone can be checked for
        // leftovers from it.
        assertTrue(cloneAndShow().contains("Writing the target failed"));
        be.getDriveInventory().setStack(1, new ItemStack(AEItems.SPATIAL_CELL16.asItem()));
        assertTrue(cloneAndShow().contains("Clone complete"));
        ItemStack target = w.player.containerMenu.slots.get(1).getItem();
        assertPlot(target, SpatialInputBlockEntity.class);
        // The box spans the plot origin to origin plus size; any loose item inside would come from
        // the failed attempt.
        BlockPos o = plotPos(target, 0, 0), size = target.get(AEComponents.SPATIAL_PLOT_INFO).size();
        BlockPos e = o.offset(size.getX(), size.getY(), size.getZ());
        assertEquals(List.of(), SpatialStoragePlotManager.INSTANCE.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(o.getX(), o.getY(), o.getZ(), e.getX(), e.getY(), e.getZ())));
    }

    @Test
    void entitiesFluidsAndItemlessBlocksAreRefusedAndTheSourceKept() {
        open();
        // The blank target is inserted first, so each later insert fills the source slot.
        insert(new ItemStack(AEItems.SPATIAL_CELL16.asItem()));
        supplyAll();
        // This dropped item lies inside the store region, so only the first capture below takes it
        // in.
        w.level.addFreshEntity(new ItemEntity(w.level, 21.5, 71, 21.5, new ItemStack(Items.WATER_BUCKET)));
        ItemStack withEntity = store(w, AEItems.SPATIAL_CELL16.asItem(), 1, SPATIAL_OUTPUT.get(), SPATIAL_INPUT.get());
        ItemStack withFluid = store(w, AEItems.SPATIAL_CELL16.asItem(), 1, SPATIAL_OUTPUT.get(), SPATIAL_FLUID_INPUT.get());
        ItemStack withFrame = store(w, AEItems.SPATIAL_CELL16.asItem(), 1, SPATIAL_OUTPUT.get(), AEBlocks.MATRIX_FRAME.block());
        ItemStack withWater = store(w, AEItems.SPATIAL_CELL16.asItem(), 1, SPATIAL_OUTPUT.get(), Blocks.WATER);
        // A water block counts as a fluid just as a filled fluid input does, and a matrix frame
        // counts as a block that cannot be copied.
        Object[][] cases = {{withEntity, "The source holds entities"}, {withFluid, "The source holds fluids"},
                {withWater, "The source holds fluids"}, {withFrame, "The source holds a block that cannot be copied"}};
        for (Object[] c : cases) {
            insert((ItemStack) c[0]);
            assertTrue(cloneAndShow().contains((String) c[1]), (String) c[1]);
            // Shift-clicking the source back fills the hotbar from its last slot, so the sources
            // land at indices 8, 7, 6 and 5 in case order.
            w.click(0, 0, ClickType.QUICK_MOVE);
            assertEquals(6, supply.getRuntimeInventory().nonEmptyStacks().stream().mapToInt(ItemStack::getCount).sum());
        }
        assertPlot(w.player.getInventory().items.get(8), SpatialInputBlockEntity.class);
        assertPlot(w.player.getInventory().items.get(7), SpatialFluidInputBlockEntity.class);
        assertTrue(SpatialStoragePlotManager.INSTANCE.getLevel().getBlockState(plotPos(w.player.getInventory().items.get(6), 1, 0)).is(Blocks.WATER));
        var plot = withEntity.get(AEComponents.SPATIAL_PLOT_INFO);
        BlockPos o = SpatialStoragePlotManager.INSTANCE.getPlotOrigin(plot.id());
        // The refused source still holds its dropped item, one entity in the two-block box from
        // its origin.
        assertEquals(1, SpatialStoragePlotManager.INSTANCE.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(o.getX(), o.getY(), o.getZ(), o.getX() + 2, o.getY() + 1, o.getZ() + 1)).size());
    }

    @Test
    void savingKeepsCellsAndStatusAndBreakingDropsBothCells() {
        SpatialDriveDuplicatorBlockEntity be = open();
        insert(store(w, AEItems.SPATIAL_CELL16.asItem(), 1, SPATIAL_OUTPUT.get(), SPATIAL_INPUT.get()));
        insert(new ItemStack(AEItems.SPATIAL_CELL2.asItem()));
        // With no materials stocked this clone fails on missing materials at cost 6; the saved
        // data must keep that status.
        cloneAndShow();
        var loaded = (SpatialDriveDuplicatorBlockEntity) BlockEntity.loadStatic(D, be.getBlockState(), be.saveWithFullMetadata(w.level.registryAccess()), w.level.registryAccess());
        for (int i = 0; i < 2; i++) {
            assertTrue(ItemStack.matches(be.getDriveInventory().getStack(i), loaded.getDriveInventory().getStack(i)));
        }
        assertEquals(SpatialCloneIssue.MISSING_MATERIALS.id(), loaded.getIssueId());
        assertEquals(6, loaded.getCostTotal());
        assertEquals(be.getFirstMissingItemId(), loaded.getFirstMissingItemId());
        // Removing the block must drop both cells as item entities near D.
        w.level.removeBlock(D, false);
        var drops = w.level.getEntitiesOfClass(ItemEntity.class, new AABB(0, 60, 0, 5, 70, 5));
        assertEquals(2, drops.stream().filter(e -> e.getItem().getItem() instanceof SpatialStorageCellItem).count());
    }
}
