/*
 * Drives the spatial module provider through a test world: joining the grid, taking cells by hand,
 * shift-click and pipe, scanning them into crafting patterns, deploying cells into execution areas
 * when inputs are pushed, exporting outputs each tick and saving plots back into their cells. The
 * ModuleCells helpers build cells and push inputs as the crafting CPU would, and playMachine puts
 * a machine's results into a deployed output endpoint. Status and issue ids read from the provider
 * are the main check at each stage; two tests change the shared execution timeout and restore it
 * in a finally block.
 */
package com.selrevia.ae2craftingmodules.provider;

import static com.selrevia.ae2craftingmodules.provider.ModuleCells.*;
import static org.junit.jupiter.api.Assertions.*;

import appeng.api.AECapabilities;
import appeng.api.crafting.IPatternDetails;
import appeng.api.movable.BlockEntityMoveStrategies;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.spatial.SpatialStoragePlotManager;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.Config;
import com.selrevia.ae2craftingmodules.TestWorld;
import com.selrevia.ae2craftingmodules.blockentity.SpatialFluidInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialModuleProviderBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialOutputBlockEntity;
import com.selrevia.ae2craftingmodules.client.SpatialModuleProviderScreen;
import com.selrevia.ae2craftingmodules.crafting.SpatialModuleIssue;
import com.selrevia.ae2craftingmodules.spatial.SpatialCellAdapter;
import com.selrevia.ae2craftingmodules.spatial.SpatialEndpointMoveStrategy;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

class SpatialModuleProviderTest {
    /**
     * Status ids as getStatusId reports them for a slot.
     */
    static final int AVAILABLE = 1, BUSY = 2, STUCK = 4;
    /**
     * A box wide enough to catch dropped item entities anywhere near the test area, in either
     * world.
     */
    static final AABB ALL = new AABB(-1e8, -1e3, -1e8, 1e8, 1e3, 1e8);

    static IPatternDetails pattern(SpatialModuleProviderBlockEntity be) {
        // Every caller here loads identical modules, which share one pattern.
        return be.getAvailablePatterns().getFirst();
    }

    static List<ItemStack> items(SpatialModuleProviderBlockEntity be) {
        return be.getDiskInventory().nonEmptyStacks();
    }

    static void playMachine(int slot, ItemStack out) {
        // Puts a result into the output endpoint of the lane deployed for slot, which the provider
        // exports on its next tick.
        ModuleCells.<SpatialOutputBlockEntity>deployed(slot, OUT).getRuntimeInventory().insertStack(out);
    }

    @Test
    void placingBringsTheGridNodeUpOnItsFirstTick() {
        TestWorld w = new TestWorld();
        SpatialModuleProviderBlockEntity a = w.place(P, Ae2craftingmodules.SPATIAL_MODULE_PROVIDER.get());
        SpatialModuleProviderBlockEntity b = w.place(P.relative(Direction.EAST), Ae2craftingmodules.SPATIAL_MODULE_PROVIDER.get());
        // No node exists before the first tick.
        assertNull(a.getGridNode(Direction.EAST));
        w.tick(1);
        var host = w.level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, P, Direction.EAST);
        assertSame(a, host);
        assertTrue(host.getGridNode(Direction.EAST).isOnline());
        assertFalse(a.isBusy());
        // Adjacent providers join one grid.
        assertSame(grid(a), grid(b));
    }

    @Test
    void cellsGoIntoTheSlotsByHandShiftClickAndPipeAndABusySlotIsLocked() {
        TestWorld w = new TestWorld();
        ItemStack c0 = module(w, 1), c1 = module(w, 1), c2 = module(w, 1);
        SpatialModuleProviderBlockEntity be = provider(w);
        w.player.getInventory().setItem(0, c0);
        w.player.getInventory().setItem(1, c1);
        w.player.getInventory().setItem(2, new ItemStack(A));
        w.use(P);
        assertInstanceOf(SpatialModuleProviderScreen.class, Minecraft.getInstance().screen);
        // Menu slot 36 holds hotbar slot 0: picking it up and clicking provider slot 0 places c0
        // by hand.
        w.click(36, 0, ClickType.PICKUP);
        w.click(0, 0, ClickType.PICKUP);
        // Shift-click moves c1 into the next free slot, while the hashing frame at 38 is not a
        // cell and stays put.
        w.click(37, 0, ClickType.QUICK_MOVE);
        w.click(38, 0, ClickType.QUICK_MOVE);
        w.click(38, 0, ClickType.PICKUP);
        // Dropping the frame on slot 2 is refused, so it is still carried and then put back.
        w.click(2, 0, ClickType.PICKUP);
        assertEquals(A, w.player.containerMenu.getCarried().getItem());
        w.click(38, 0, ClickType.PICKUP);
        var pipe = w.level.getCapability(Capabilities.ItemHandler.BLOCK, P, Direction.DOWN);
        // The pipe hands the frame back whole.
        assertEquals(1, pipe.insertItem(3, new ItemStack(B), false).getCount());
        assertTrue(pipe.insertItem(2, c2, false).isEmpty());
        assertEquals(List.of(true, true, true), items(be).stream().map(SpatialCellAdapter::isSpatialCell).toList());
        assertEquals(A, w.player.getInventory().getItem(2).getItem());

        w.tick(12);
        // One craft lands on the first lane, slot 0.
        assertTrue(push(be, pattern(be), 1));
        assertEquals(BUSY, be.getStatusId(0));
        // A busy slot keeps its cell against both pickup and shift-click.
        w.click(0, 0, ClickType.PICKUP);
        w.click(0, 0, ClickType.QUICK_MOVE);
        assertTrue(w.player.containerMenu.getCarried().isEmpty());
        assertEquals(3, items(be).size());
    }

    static List<String> tooltip(int slot, GuiGraphics g) {
        var s = (SpatialModuleProviderScreen) Minecraft.getInstance().screen;
        // The 210 by 222 screen is centred; slot n is hovered at 32 + 18n across and 28 down from
        // its corner, so slot 2 at left + 68.
        s.render(g, (s.width - 210) / 2 + 32 + slot * 18, (s.height - 222) / 2 + 28, 0);
        return g.tooltips().getLast().text();
    }

    @Test
    void scanShowsAModuleAsAvailableAndACellWithoutOneAsInvalidWithItsIssue() {
        TestWorld w = new TestWorld();
        // Slot 1 has no input endpoint, 2 no output endpoint, 3 an input endpoint with nothing
        // configured and no fluid input, 4 an output configured with an empty stack.
        SpatialModuleProviderBlockEntity be = provider(w, module(w, 2), cell(w, new ItemStack(C), (ItemStack[]) null),
                cell(w, null, new ItemStack(A)), cell(w, new ItemStack(C)), cell(w, ItemStack.EMPTY, new ItemStack(A)));
        w.use(P);
        w.tick(1);
        GuiGraphics g = new GuiGraphics();
        List<String> lines = tooltip(0, g);
        assertTrue(lines.contains("Available"), lines::toString);
        assertTrue(lines.contains("Primary output: " + new ItemStack(C).getHoverName().getString()), lines::toString);
        // The module with output 2 shows its product with count 2.
        assertTrue(g.items().stream().anyMatch(i -> i.stack().is(C) && i.stack().getCount() == 2));
        String[] issues = {"No Spatial Input blocks inside the cell", "No Spatial Output blocks inside the cell",
                "No inputs configured", "No outputs configured"};
        for (int s = 1; s <= 4; s++) {
            lines = tooltip(s, new GuiGraphics());
            assertTrue(lines.contains("Invalid") && lines.contains(issues[s - 1]), lines::toString);
        }
    }

    @Test
    void patternsOfferOnePerDistinctModuleWithItsInputsAndOutputs() {
        TestWorld w = new TestWorld();
        SpatialModuleProviderBlockEntity be = provider(w, module(w, 1), module(w, 1), module(w, 3));
        List<IPatternDetails> patterns = be.getAvailablePatterns();
        // The two output-1 modules share a pattern; the output-3 one gets its own.
        assertEquals(2, patterns.size());
        assertEquals(patterns, grid(be).getCraftingPatterns());
        for (IPatternDetails p : patterns) {
            // Item inputs come in configured order, followed by the 1000 water from the fluid
            // input.
            assertEquals(List.of(new GenericStack(AEItemKey.of(new ItemStack(A)), 2), new GenericStack(AEItemKey.of(new ItemStack(B)), 3),
                    new GenericStack(AEFluidKey.of(new FluidStack(Fluids.WATER, 1)), 1000)),
                    Arrays.stream(p.getInputs()).map(i -> i.getPossibleInputs()[0]).toList());
        }
        // Amounts are sorted so pattern order does not matter to the check.
        assertEquals(List.of(1L, 3L), patterns.stream().map(p -> p.getOutputs().getFirst()).peek(
                o -> assertEquals(AEItemKey.of(new ItemStack(C)), o.what())).map(GenericStack::amount).sorted().toList());
    }

    @Test
    void pushDeploysEachLaneAndFeedsItsInputEndpoints() {
        TestWorld w = new TestWorld();
        ItemStack c0 = module(w, 1);
        SpatialModuleProviderBlockEntity be = provider(w, c0, module(w, 1));
        // Multiplier 2 becomes one craft per lane: each input endpoint gets one set of 2 A and 3
        // B.
        assertTrue(push(be, pattern(be), 2));
        for (int s = 0; s < 2; s++) {
            assertEquals(BUSY, be.getStatusId(s));
            List<ItemStack> got = ModuleCells.<SpatialInputBlockEntity>deployed(s, IN).getRuntimeInventory().nonEmptyStacks();
            assertEquals(List.of("2 " + A, "3 " + B), got.stream().map(i -> i.getCount() + " " + i.getItem()).toList());
            assertEquals(1000, ModuleCells.<SpatialFluidInputBlockEntity>deployed(s, FLUID).getRuntimeTanks().getStack(0).getAmount());
        }
        // Deployment moves the blocks out of the cell's plot, leaving nothing at IN there.
        assertNull(inPlot(c0, IN));
        // With both lanes busy no pattern is offered.
        assertTrue(be.getAvailablePatterns().isEmpty());
    }

    @Test
    void outputsAreExportedEachTickAndTheFinishedPlotIsSavedBack() {
        TestWorld w = new TestWorld();
        ItemStack c0 = module(w, 2), c1 = module(w, 2);
        SpatialModuleProviderBlockEntity be = provider(w, c0, c1);
        assertTrue(push(be, pattern(be), 2));
        playMachine(0, new ItemStack(C));
        w.tick(1);
        assertEquals(1, stored(be, C));
        // Lane 0 has exported 1 of the 2 it owes, so it stays busy.
        assertEquals(BUSY, be.getStatusId(0));
        playMachine(0, new ItemStack(C));
        playMachine(1, new ItemStack(C, 2));
        w.tick(1);
        // 1 + 1 + 2 = 4 exported; both lanes have produced their 2 and finish.
        assertEquals(4, stored(be, C));
        for (ItemStack c : List.of(c0, c1)) {
            // Finishing saves each area back into its cell's plot.
            assertInstanceOf(SpatialOutputBlockEntity.class, inPlot(c, OUT));
        }
        assertEquals(List.of(AVAILABLE, AVAILABLE), List.of(be.getStatusId(0), be.getStatusId(1)));
        assertEquals(1, be.getAvailablePatterns().size());
    }

    @Test
    void aCraftThatExportsNothingTimesOutAsStuckAndIsSavedBack() {
        TestWorld w = new TestWorld();
        List<ItemStack> c = List.of(module(w, 1), module(w, 1));
        SpatialModuleProviderBlockEntity be = provider(w, c.toArray(ItemStack[]::new));
        int timeout = Config.executionTimeoutTicks;
        // The timeout is shared static config, so the finally block restores it for other tests.
        Config.executionTimeoutTicks = 20;
        try {
            assertTrue(push(be, pattern(be), 2));
            w.tick(19);
            // Still busy after 19 ticks; the 20th tick is what times the lanes out.
            assertEquals(List.of(BUSY, BUSY), List.of(be.getStatusId(0), be.getStatusId(1)));
            w.tick(1);
        } finally {
            Config.executionTimeoutTicks = timeout;
        }
        for (int s = 0; s < 2; s++) {
            assertEquals(STUCK, be.getStatusId(s));
            assertEquals(SpatialModuleIssue.TIMEOUT.id(), be.getIssueId(s));
            // A stuck lane's plot is still saved back into its cell.
            assertInstanceOf(SpatialInputBlockEntity.class, inPlot(c.get(s), IN));
        }
        // Stuck slots are not offered as patterns.
        assertTrue(be.getAvailablePatterns().isEmpty());
    }

    @Test
    void refreshRescansAStuckSlotAndBothInputModesCraft() {
        TestWorld w = new TestWorld();
        SpatialModuleProviderBlockEntity be = provider(w, module(w, 1), module(w, 1));
        int timeout = Config.executionTimeoutTicks;
        Config.executionTimeoutTicks = 20;
        try {
            assertTrue(push(be, pattern(be), 2));
            w.tick(20);
        } finally {
            Config.executionTimeoutTicks = timeout;
        }
        assertEquals(List.of(STUCK, STUCK), List.of(be.getStatusId(0), be.getStatusId(1)));
        w.use(P);
        var s = (SpatialModuleProviderScreen) Minecraft.getInstance().screen;
        int l = (s.width - 210) / 2, t = (s.height - 222) / 2;
        // Clicks the refresh control; after the scan ticks both stuck slots are available again.
        s.mouseClicked(l + 150, t + 88, 0);
        w.tick(12);
        assertEquals(List.of(AVAILABLE, AVAILABLE), List.of(be.getStatusId(0), be.getStatusId(1)));
        IPatternDetails p = pattern(be);
        for (String mode : List.of("Fill", "Step")) {
            boolean fill = mode.equals("Fill");
            // Each click toggles the input mode, first to Fill, then to Step.
            s.mouseClicked(l + 150, t + 106, 0);
            GuiGraphics g = new GuiGraphics();
            s.render(new GuiGraphics(), 0, 0, 0);
            s.render(g, 0, 0, 0);
            assertEquals(fill, be.isBatchInputMode());
            assertTrue(g.strings().stream().anyMatch(x -> x.text().equals("Input: " + mode)));
            // Two pushes fill both lanes; a third only succeeds in Fill mode, where it batches
            // onto a busy lane.
            assertTrue(push(be, p, 1) && push(be, p, 1));
            assertEquals(fill, push(be, p, 1));
            long n = stored(be, C);
            // In Fill mode lane 0 took the third craft too, so it owes 2 and the total rises by 3
            // instead of 2.
            playMachine(0, new ItemStack(C, fill ? 2 : 1));
            playMachine(1, new ItemStack(C));
            w.tick(1);
            assertEquals(n + (fill ? 3 : 2), stored(be, C));
            assertEquals(List.of(AVAILABLE, AVAILABLE), List.of(be.getStatusId(0), be.getStatusId(1)));
        }
    }

    @Test
    void savingAndLoadingKeepsCellsAndManifestsRecoversAnInterruptedCraftAndBreakingDropsTheCells() {
        TestWorld w = new TestWorld();
        ItemStack c0 = module(w, 1), c1 = module(w, 1);
        SpatialModuleProviderBlockEntity be = provider(w, c0, c1);
        assertTrue(push(be, pattern(be), 1));
        // Saves while lane 0 is mid-craft, then unloads, removes and reloads the provider from
        // that tag.
        var tag = be.saveWithId(w.level.registryAccess());
        be.onChunkUnloaded();
        w.level.removeBlockEntity(P);
        var loaded = (SpatialModuleProviderBlockEntity) BlockEntity.loadStatic(P, be.getBlockState(), tag, w.level.registryAccess());
        w.level.setBlockEntity(loaded);
        w.tick(1);
        // The craft cut off by the reload is marked stuck with its own issue, while the idle lane
        // comes back available.
        assertEquals(List.of(STUCK, AVAILABLE), List.of(loaded.getStatusId(0), loaded.getStatusId(1)));
        assertEquals(SpatialModuleIssue.SERVER_LOADED_BUSY.id(), loaded.getIssueId(0));
        // The plot came back with the delivered A and B still in the input endpoint.
        assertEquals(2, ModuleCells.<SpatialInputBlockEntity>inPlot(c0, IN).getRuntimeInventory().nonEmptyStacks().size());
        assertEquals(2, items(loaded).size());

        assertTrue(push(loaded, pattern(loaded), 1));
        assertEquals(BUSY, loaded.getStatusId(1));
        // Breaking the block drops both cells, and the busy lane 1 is saved back into c1's plot.
        w.level.removeBlock(P, false);
        List<ItemEntity> drops = w.level.getEntitiesOfClass(ItemEntity.class, ALL);
        assertEquals(2, drops.size());
        assertInstanceOf(SpatialInputBlockEntity.class, inPlot(c1, IN));
    }

    @Test
    void endpointContentsTravelThroughDeployAndSaveBackWithoutSpilling() {
        TestWorld w = new TestWorld();
        List<ItemStack> c = List.of(module(w, 1), module(w, 1));
        SpatialModuleProviderBlockEntity be = provider(w, c.toArray(ItemStack[]::new));
        assertTrue(push(be, pattern(be), 2));
        for (int s = 0; s < 2; s++) {
            SpatialInputBlockEntity in = deployed(s, IN);
            // Deployed endpoints use the mod's own move strategy.
            assertInstanceOf(SpatialEndpointMoveStrategy.class, BlockEntityMoveStrategies.get(in));
            assertEquals(2, in.getConfiguredInputStacks().size());
            // The lane gets a stray B as well as the C it owes.
            playMachine(s, new ItemStack(B));
            playMachine(s, new ItemStack(C));
        }
        w.tick(1);
        for (int s = 0; s < 2; s++) {
            assertEquals(AVAILABLE, be.getStatusId(s));
            SpatialInputBlockEntity in = inPlot(c.get(s), IN);
            SpatialOutputBlockEntity out = inPlot(c.get(s), OUT);
            SpatialFluidInputBlockEntity fluid = inPlot(c.get(s), FLUID);
            assertEquals(List.of(2, 3), in.getConfiguredInputStacks().stream().map(ItemStack::getCount).toList());
            // Configured and runtime inputs both come back as the 2 and 3 delivered, since no
            // machine used them.
            assertEquals(List.of(2, 3), in.getRuntimeInventory().nonEmptyStacks().stream().map(ItemStack::getCount).toList());
            assertEquals(C, out.getConfiguredOutput().getItem());
            // C was exported, while the unrelated B stays in the output endpoint and travels back
            // with the plot.
            assertEquals(List.of(B), out.getRuntimeInventory().nonEmptyStacks().stream().map(ItemStack::getItem).toList());
            assertEquals(1000, fluid.getRuntimeTanks().getStack(0).getAmount());
            assertEquals(1000, fluid.getConfiguredInputStacks().getFirst().getAmount());
        }
        for (Level l : List.of(w.level, SpatialStoragePlotManager.INSTANCE.getLevel())) {
            // Nothing was dropped as an item entity in the world or the plot world.
            assertTrue(l.getEntitiesOfClass(ItemEntity.class, ALL).isEmpty());
        }
    }

    @Test
    void aPushWhoseInputsDoNotMatchThePatternIsRefusedAndChangesNothing() {
        TestWorld w = new TestWorld();
        ItemStack c0 = module(w, 1);
        SpatialModuleProviderBlockEntity be = provider(w, c0);
        IPatternDetails p = pattern(be);
        KeyCounter wrong = new KeyCounter(), extra = new KeyCounter();
        wrong.add(AEItemKey.of(new ItemStack(A)), 2);
        wrong.add(AEItemKey.of(new ItemStack(B)), 4);
        wrong.add(AEFluidKey.of(new FluidStack(Fluids.WATER, 1)), 1000);
        extra.add(AEItemKey.of(new ItemStack(C)), 1);
        // 4 B instead of the pattern's 3 is refused.
        assertFalse(be.pushPattern(p, new KeyCounter[] {wrong}));
        wrong.remove(AEItemKey.of(new ItemStack(B)), 1);
        // Matching amounts with an extra input holder is refused too.
        assertFalse(be.pushPattern(p, new KeyCounter[] {wrong, extra}));
        assertEquals(AVAILABLE, be.getStatusId(0));
        assertTrue(ModuleCells.<SpatialInputBlockEntity>inPlot(c0, IN).getRuntimeInventory().isEmpty());
        // A refused push leaves the slot available, the plot's input empty and the pattern
        // offered.
        assertEquals(List.of(p), be.getAvailablePatterns());
    }
}
