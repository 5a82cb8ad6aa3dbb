/*
 * Drives the spatial input, output and fluid input blocks the way a player does and checks the
 * results on their block entities. Each test opens a block's screen with a right-click and then
 * either clicks menu slots through the client screen or sends clicks through the game mode. It
 * also feeds JEI ghost targets, sends raw payloads, pokes pipe capabilities, round-trips save data
 * and breaks the blocks. Configured ghost slots only ever copy stacks or fluids, never consume
 * them. Runtime slots and tanks hold real contents that pipes reach and that drop when the block
 * breaks. JUnit builds a new instance per test, so each test starts with a fresh world.
 */
package com.selrevia.ae2craftingmodules.endpoint;

import static com.selrevia.ae2craftingmodules.Ae2craftingmodules.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selrevia.ae2craftingmodules.TestWorld;
import com.selrevia.ae2craftingmodules.blockentity.SpatialFluidInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialOutputBlockEntity;
import com.selrevia.ae2craftingmodules.client.SpatialEndpointScreen;
import com.selrevia.ae2craftingmodules.client.SpatialFluidInputScreen;
import com.selrevia.ae2craftingmodules.compat.jei.Ae2SpatialJeiPlugin;
import com.selrevia.ae2craftingmodules.network.ModNetwork;
import java.util.*;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.*;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class SpatialEndpointTest {
    /**
     * Three separate spots two blocks from the player that TestWorld spawns at the origin, at the
     * player's height.
     */
    static final BlockPos IN = new BlockPos(2, 64, 0), OUT = new BlockPos(-2, 64, 0), FL = new BlockPos(0, 64, 2);
    final TestWorld w = new TestWorld();
    final Inventory inv = w.player.getInventory();
    /**
     * Two distinct stackable items with no special role. Only their identity and counts matter in
     * these tests.
     */
    final Item a = HASHING_FRAME_ITEM.get(), b = POWER_COUPLER_ITEM.get();

    @SuppressWarnings("unchecked")
    <S extends Screen> S open(BlockPos pos, net.minecraft.world.level.block.Block block) {
        w.place(pos, block);
        w.use(pos);
        return (S) Minecraft.getInstance().screen;
    }

    /**
     * Clicks the centre of a menu slot: screen origin plus slot offset plus 8, half of a 16-pixel
     * slot.
     */
    static void press(SpatialEndpointScreen<?> s, int i, int button) {
        Slot sl = s.getMenu().slots.get(i);
        s.mouseClicked(s.screenLeft() + sl.x + 8, s.screenTop() + sl.y + 8, button);
    }

    static void press(SpatialFluidInputScreen s, int i, int button) {
        Slot sl = s.getMenu().slots.get(i);
        s.mouseClicked(s.screenLeft() + sl.x + 8, s.screenTop() + sl.y + 8, button);
    }

    /**
     * Configured fluid cells are not menu slots, so their positions come from the screen's own
     * configuredSlotX and configuredSlotY.
     */
    static void cell(SpatialFluidInputScreen s, int c, int button) {
        s.mouseClicked(s.screenLeft() + s.configuredSlotX(c) + 8, s.screenTop() + s.configuredSlotY(c) + 8, button);
    }

    /**
     * Compares item lists element by element with ItemStack.matches, so item, count and components
     * must all agree.
     */
    static void same(List<ItemStack> expected, List<ItemStack> actual) {
        assertEquals(expected.size(), actual.size(), actual::toString);
        for (int i = 0; i < expected.size(); i++) {
            assertTrue(ItemStack.matches(expected.get(i), actual.get(i)), actual::toString);
        }
    }

    static void same(FluidStack expected, FluidStack actual) {
        assertTrue(FluidStack.matches(expected, actual), () -> expected + " != " + actual);
    }

    static void sameFluids(List<FluidStack> expected, List<FluidStack> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            same(expected.get(i), actual.get(i));
        }
    }

    <T extends BlockEntity> T be(BlockPos pos) {
        @SuppressWarnings("unchecked") T t = (T) w.level.getBlockEntity(pos);
        return t;
    }

    int count(Item item) {
        int n = 0;
        // Sums over the main inventory list only, across every slot holding the item.
        for (ItemStack s : inv.items) {
            n += s.is(item) ? s.getCount() : 0;
        }
        return n;
    }

    int dropped(BlockPos pos, Item item) {
        int n = 0;
        // Looks in a box from two blocks below and behind the position to three past it. For the
        // IN and OUT positions used here, the boxes do not overlap the other block's drop point.
        for (ItemEntity e : w.level.getEntitiesOfClass(ItemEntity.class, new AABB(pos.getX() - 2, pos.getY() - 2, pos.getZ() - 2, pos.getX() + 3, pos.getY() + 3, pos.getZ() + 3))) {
            n += e.getItem().is(item) ? e.getItem().getCount() : 0;
        }
        return n;
    }

    static GuiGraphics draw(Screen s, int mx, int my) {
        GuiGraphics g = new GuiGraphics();
        s.render(g, mx, my, 0);
        return g;
    }

    static long fills(GuiGraphics g, int color) {
        return g.fills().stream().filter(f -> f.color() == color).count();
    }

    /**
     * Draws the screen with the mouse at the corner and checks the title and section labels. It
     * also counts fill rectangles by colour: the first count must equal the number of configured
     * cells, and the 9 and 36 match the nine runtime slots and the player's 36 inventory slots.
     */
    static void shows(Screen s, String title, long ghosts) {
        GuiGraphics g = draw(s, 0, 0);
        List<String> text = g.strings().stream().map(GuiGraphics.Text::text).toList();
        assertTrue(text.containsAll(List.of(title, "Configured", "Runtime")), text::toString);
        assertEquals(List.of(ghosts, 9L, 36L, 1L), List.of(fills(g, 0xFFF6FAFC), fills(g, 0xFFF5FAF2), fills(g, 0xFFEAF0F3), fills(g, 0xFFDDE8EE)));
    }

    @Test
    void usingEachBlockOpensItsScreenOverAClientMenuAtThatBlock() {
        SpatialEndpointScreen.Input in = open(IN, SPATIAL_INPUT.get());
        // The screen's menu is a client-side copy, distinct from the server player's open menu,
        // yet it still reports the right block position.
        assertNotSame(w.player.containerMenu, in.getMenu());
        assertEquals(IN, in.menuBlockPos());
        // The input shows nine ghost cells; the output shows one.
        shows(in, "Spatial Input", 9);
        SpatialEndpointScreen.Output out = open(OUT, SPATIAL_OUTPUT.get());
        assertEquals(OUT, out.menuBlockPos());
        shows(out, "Spatial Output", 1);
        SpatialFluidInputScreen fl = open(FL, SPATIAL_FLUID_INPUT.get());
        assertNotSame(w.player.containerMenu, fl.getMenu());
        assertEquals(FL, fl.getMenu().getBlockPos());
        shows(fl, "Spatial Fluid Input", 9);
    }

    @Test
    void ghostClicksCopyTheCarriedStackAndEmptyHandThrowAndShiftClickClearIt() {
        // These inventory slots appear as menu slots 45 and 46 on the input screen: nine ghosts,
        // then nine runtime slots, then 27 main slots before the hotbar.
        inv.setItem(0, new ItemStack(a, 5));
        inv.setItem(1, new ItemStack(b, 3));
        SpatialEndpointScreen.Input s = open(IN, SPATIAL_INPUT.get());
        SpatialInputBlockEntity in = be(IN);
        // This sequence picks up the five a, copies them into ghost 0 and puts them back. It then
        // picks up the three b, right-clicks ghost 4, which copies a single b, and left-clicks
        // ghost 2, which copies all three.
        press(s, 45, 0);
        press(s, 0, 0);
        press(s, 45, 0);
        press(s, 46, 0);
        press(s, 4, 1);
        press(s, 2, 0);
        // The cursor still holds all three b, because setting a ghost copies the carried stack
        // without taking from it.
        assertEquals(3, s.getMenu().getCarried().getCount());
        // getConfiguredInputStacks lists only non-empty ghosts, in slot order 0, 2 and 4.
        same(List.of(new ItemStack(a, 5), new ItemStack(b, 3), new ItemStack(b, 1)), in.getConfiguredInputStacks());
        press(s, 46, 0);
        // With the b put back, an empty-hand click clears ghost 0, while throwing clears ghost 2
        // and a shift-click clears ghost 4.
        press(s, 0, 0);
        w.click(2, 0, ClickType.THROW);
        w.click(4, 0, ClickType.QUICK_MOVE);
        assertTrue(in.getConfiguredInputStacks().isEmpty());
        // Player counts are unchanged, so none of those clears gave or dropped items.
        assertEquals(List.of(5, 3), List.of(count(a), count(b)));

        SpatialEndpointScreen.Output o = open(OUT, SPATIAL_OUTPUT.get());
        SpatialOutputBlockEntity out = be(OUT);
        // On the output screen the player hotbar starts at 37 after one ghost and nine runtime
        // slots, so 38 holds the three b; a right-click sets a ghost of one.
        press(o, 38, 0);
        press(o, 0, 1);
        same(List.of(new ItemStack(b, 1)), List.of(out.getConfiguredOutput()));
        press(o, 38, 0);
        w.click(0, 0, ClickType.THROW);
        assertTrue(out.getConfiguredOutput().isEmpty());
        // Throwing the ghost clears it without dropping anything near the player.
        assertEquals(0, dropped(w.player.blockPosition(), b));
        assertEquals(List.of(5, 3), List.of(count(a), count(b)));
    }

    @Test
    void shiftClickInThePlayerInventoryCopiesIntoTheMatchingOrFirstEmptyGhost() {
        inv.setItem(0, new ItemStack(a, 5));
        inv.setItem(1, new ItemStack(b, 3));
        open(IN, SPATIAL_INPUT.get());
        SpatialInputBlockEntity in = be(IN);
        // Shift-clicking the b fills ghost 0, the first empty one, and shift-clicking the a fills
        // ghost 1. After the b stack grows to seven, another shift-click updates ghost 0, which
        // already holds b, instead of taking ghost 2.
        w.click(46, 0, ClickType.QUICK_MOVE);
        w.click(45, 0, ClickType.QUICK_MOVE);
        inv.setItem(1, new ItemStack(b, 7));
        w.click(46, 0, ClickType.QUICK_MOVE);
        same(List.of(new ItemStack(b, 7), new ItemStack(a, 5), ItemStack.EMPTY), in.getConfiguredInputs().copyStacks().subList(0, 3));

        open(OUT, SPATIAL_OUTPUT.get());
        SpatialOutputBlockEntity out = be(OUT);
        // The single output ghost is replaced by each shift-click, ending as the last stack
        // copied. The player keeps every item.
        w.click(37, 0, ClickType.QUICK_MOVE);
        w.click(38, 0, ClickType.QUICK_MOVE);
        same(List.of(new ItemStack(b, 7)), List.of(out.getConfiguredOutput()));
        assertEquals(List.of(5, 7), List.of(count(a), count(b)));
    }

    @Test
    void runtimeSlotsTakeAndGiveItemsByHandAndShiftClickToThePlayer() {
        inv.setItem(0, new ItemStack(a, 5));
        inv.setItem(1, new ItemStack(b, 3));
        SpatialEndpointScreen.Input s = open(IN, SPATIAL_INPUT.get());
        SpatialInputBlockEntity in = be(IN);
        // Picks up the five a, right-clicks runtime slot 9 to drop one, and left-clicks slot 13 to
        // drop the remaining four. Then it moves the three b into slot 17, so the runtime
        // inventory reads a1, a4 and b3 at positions 0, 4 and 8.
        press(s, 45, 0);
        press(s, 9, 1);
        press(s, 13, 0);
        press(s, 46, 0);
        press(s, 17, 0);
        same(List.of(new ItemStack(a, 1), ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, new ItemStack(a, 4),
                ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, new ItemStack(b, 3)), in.getRuntimeInventory().copyStacks());
        // An empty-hand right-click on the four a lifts half, two, leaving two in runtime slot 13;
        // the two are then placed back in hotbar slot 45.
        press(s, 13, 1);
        press(s, 45, 0);
        // Shift-clicks send runtime contents to the player. This leaves only the two a, giving the
        // player 2 + 1 = 3 a and all three b.
        w.click(17, 0, ClickType.QUICK_MOVE);
        w.click(9, 0, ClickType.QUICK_MOVE);
        same(List.of(new ItemStack(a, 2)), in.getRuntimeInventory().nonEmptyStacks());
        assertEquals(List.of(3, 3), List.of(count(a), count(b)));

        SpatialEndpointScreen.Output o = open(OUT, SPATIAL_OUTPUT.get());
        SpatialOutputBlockEntity out = be(OUT);
        // Output runtime slots start at menu slot 1, so slot 5 is runtime position 4. It accepts
        // real items, and a shift-click returns them.
        press(o, 37, 0);
        press(o, 5, 0);
        same(List.of(new ItemStack(a, 3)), out.getRuntimeInventory().nonEmptyStacks());
        w.click(5, 0, ClickType.QUICK_MOVE);
        assertTrue(out.getRuntimeInventory().isEmpty());
        assertEquals(3, count(a));
    }

    static <T> ITypedIngredient<T> typed(IIngredientType<T> type, T value) {
        // Minimal ITypedIngredient wrapper for handing an ingredient type and value to the JEI
        // handlers.
        return new ITypedIngredient<>() {
            public IIngredientType<T> getType() {
                return type;
            }

            public T getIngredient() {
                return value;
            }
        };
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void jeiDropsOnGhostTargetsSetTheGhostOnTheServer() {
        Map<Class<?>, IGhostIngredientHandler> handlers = new HashMap<>();
        // Captures the ghost handlers the plugin registers, keyed by screen class, without running
        // JEI itself.
        new Ae2SpatialJeiPlugin().registerGuiHandlers(new IGuiHandlerRegistration() {
            public <T extends Screen> void addGhostIngredientHandler(Class<T> c, IGhostIngredientHandler<T> h) {
                handlers.put(c, h);
            }
        });
        SpatialEndpointScreen.Input s = open(IN, SPATIAL_INPUT.get());
        IGhostIngredientHandler h = handlers.get(s.getClass());
        // Item screens offer no targets for fluids, and offer one target per ghost cell for items.
        assertTrue(h.getTargetsTyped(s, typed(NeoForgeTypes.FLUID_STACK, new FluidStack(Fluids.WATER, 1)), false).isEmpty());
        List<IGhostIngredientHandler.Target> t = h.getTargetsTyped(s, typed(VanillaTypes.ITEM_STACK, new ItemStack(a)), false);
        assertEquals(9, t.size());
        Slot slot4 = s.getMenu().slots.get(4);
        // Targets follow ghost slot order, so target 4 covers the centre of ghost slot 4.
        assertTrue(t.get(4).getArea().contains(s.screenLeft() + slot4.x + 8, s.screenTop() + slot4.y + 8));
        // The dropped stack's own item and count are stored, not the ingredient used to ask for
        // targets. Targets 4 and 7 land at ghost indices 4 and 7, which are positions 1 and 4 of
        // the 3-to-8 sublist.
        t.get(4).accept(new ItemStack(b, 2));
        t.get(7).accept(new ItemStack(a, 6));
        SpatialInputBlockEntity in = be(IN);
        same(List.of(ItemStack.EMPTY, new ItemStack(b, 2), ItemStack.EMPTY, ItemStack.EMPTY, new ItemStack(a, 6)),
                in.getConfiguredInputs().copyStacks().subList(3, 8));

        SpatialEndpointScreen.Output o = open(OUT, SPATIAL_OUTPUT.get());
        t = handlers.get(o.getClass()).getTargetsTyped(o, typed(VanillaTypes.ITEM_STACK, new ItemStack(a)), false);
        assertEquals(1, t.size());
        t.get(0).accept(new ItemStack(b));
        same(List.of(new ItemStack(b)), List.of(((SpatialOutputBlockEntity) be(OUT)).getConfiguredOutput()));

        SpatialFluidInputScreen f = open(FL, SPATIAL_FLUID_INPUT.get());
        h = handlers.get(SpatialFluidInputScreen.class);
        // The fluid screen is the reverse of the item screens: no targets for items, nine for
        // fluids. The amounts 250 and 40 are kept exactly.
        assertTrue(h.getTargetsTyped(f, typed(VanillaTypes.ITEM_STACK, new ItemStack(a)), false).isEmpty());
        t = h.getTargetsTyped(f, typed(NeoForgeTypes.FLUID_STACK, new FluidStack(Fluids.WATER, 1)), false);
        assertEquals(9, t.size());
        assertTrue(t.get(5).getArea().contains(f.screenLeft() + f.configuredSlotX(5) + 8, f.screenTop() + f.configuredSlotY(5) + 8));
        t.get(5).accept(new FluidStack(Fluids.LAVA, 250));
        t.get(1).accept(new FluidStack(Fluids.WATER, 40));
        SpatialFluidInputBlockEntity fl = be(FL);
        same(new FluidStack(Fluids.LAVA, 250), fl.getConfiguredInputs().getStack(5));
        same(new FluidStack(Fluids.WATER, 40), fl.getConfiguredInputs().getStack(1));
        // The client menu's copy shows the new fluid as well as the block entity.
        same(new FluidStack(Fluids.LAVA, 250), f.getMenu().getConfiguredFluid(5));
    }

    @Test
    void ghostPayloadsForAnotherBlockOrAnOutOfRangeSlotAreIgnored() {
        // A second input block gives a valid position whose menu is not the one open, so its
        // ghosts must stay untouched too.
        SpatialInputBlockEntity other = w.place(new BlockPos(3, 64, 3), SPATIAL_INPUT.get());
        open(IN, SPATIAL_INPUT.get());
        SpatialInputBlockEntity in = be(IN);
        // The three payloads are ignored for different reasons. The first targets another block,
        // and the other two use slots 9 and -1, outside 0 to 8. Slot 9 must not fall through into
        // the runtime inventory either.
        PacketDistributor.sendToServer(new ModNetwork.SetItemGhostPayload(other.getBlockPos(), 0, new ItemStack(a)));
        PacketDistributor.sendToServer(new ModNetwork.SetItemGhostPayload(IN, 9, new ItemStack(a)));
        PacketDistributor.sendToServer(new ModNetwork.SetItemGhostPayload(IN, -1, new ItemStack(a)));
        assertTrue(in.getConfiguredInputs().isEmpty() && in.getRuntimeInventory().isEmpty() && other.getConfiguredInputs().isEmpty());

        open(OUT, SPATIAL_OUTPUT.get());
        SpatialOutputBlockEntity out = be(OUT);
        // The output has a single ghost, so slot 1 is out of range. A payload naming the input
        // block while the output menu is open is also ignored.
        PacketDistributor.sendToServer(new ModNetwork.SetItemGhostPayload(OUT, 1, new ItemStack(a)));
        PacketDistributor.sendToServer(new ModNetwork.SetItemGhostPayload(IN, 0, new ItemStack(a)));
        assertTrue(out.getConfiguredOutput().isEmpty() && out.getRuntimeInventory().isEmpty() && in.getConfiguredInputs().isEmpty());

        open(FL, SPATIAL_FLUID_INPUT.get());
        SpatialFluidInputBlockEntity fl = be(FL);
        // The same range and block checks apply to fluid payloads: slot 9 and a payload naming the
        // input block both leave the fluid block empty.
        PacketDistributor.sendToServer(new ModNetwork.SetFluidGhostPayload(FL, 9, new FluidStack(Fluids.WATER, 1)));
        PacketDistributor.sendToServer(new ModNetwork.SetFluidGhostPayload(IN, 0, new FluidStack(Fluids.WATER, 1)));
        assertTrue(fl.getConfiguredInputStacks().isEmpty());
    }

    @Test
    void fluidCellsTakeTheCarriedBucketsFluidAndShiftClickPrefersTheCellHoldingIt() {
        inv.setItem(0, new ItemStack(Items.WATER_BUCKET));
        inv.setItem(1, new ItemStack(Items.LAVA_BUCKET));
        SpatialFluidInputScreen s = open(FL, SPATIAL_FLUID_INPUT.get());
        SpatialFluidInputBlockEntity fl = be(FL);
        // Slot 27 is the first hotbar slot here, since the fluid menu has no item slots of its
        // own. Clicking a cell while holding a bucket sets 1000 mB of its fluid, with either
        // button, and keeps the bucket.
        press(s, 27, 0);
        cell(s, 2, 0);
        cell(s, 5, 1);
        assertTrue(s.getMenu().getCarried().is(Items.WATER_BUCKET));
        press(s, 27, 0);
        // An empty-hand click clears cell 2. Shift-clicking the lava bucket then fills cell 0, the
        // first empty cell, while the water bucket goes to cell 5, which already holds water.
        cell(s, 2, 0);
        w.click(28, 0, ClickType.QUICK_MOVE);
        w.click(27, 0, ClickType.QUICK_MOVE);
        FluidStack[] expected = new FluidStack[9];
        Arrays.fill(expected, FluidStack.EMPTY);
        expected[0] = new FluidStack(Fluids.LAVA, 1000);
        expected[5] = new FluidStack(Fluids.WATER, 1000);
        for (int i = 0; i < 9; i++) {
            same(expected[i], fl.getConfiguredInputs().getStack(i));
            same(expected[i], s.getMenu().getConfiguredFluid(i));
        }
        assertTrue(inv.getItem(0).is(Items.WATER_BUCKET) && inv.getItem(1).is(Items.LAVA_BUCKET));
    }

    @Test
    void fluidScreenShowsConfiguredAndRuntimeFluidsWithTooltips() {
        SpatialFluidInputScreen s = open(FL, SPATIAL_FLUID_INPUT.get());
        SpatialFluidInputBlockEntity fl = be(FL);
        fl.getConfiguredInputs().setStack(4, new FluidStack(Fluids.WATER, 1000));
        // 5000 mB goes in with one fill; the drawing below shows it all in the first runtime tank.
        fl.getRuntimeTanks().fill(new FluidStack(Fluids.LAVA, 5000), FluidAction.EXECUTE);
        // One server tick lets the runtime tank contents reach the client menu before drawing.
        w.tick(1);
        int x = s.screenLeft() + s.configuredSlotX(4), y = s.screenTop() + s.configuredSlotY(4);
        GuiGraphics g = draw(s, x + 8, y + 8);
        // Configured fluid is drawn as a rectangle inset 2 pixels inside the 16-pixel cell, and
        // hovering it gives a "name - amount mB" tooltip.
        assertTrue(g.fills().contains(new GuiGraphics.Fill(x + 2, y + 2, x + 14, y + 14, 0xFF3F76E4)));
        String water = new FluidStack(Fluids.WATER, 1).getHoverName().getString();
        String lava = new FluidStack(Fluids.LAVA, 1).getHoverName().getString();
        assertEquals(List.of(water + " - 1000 mB"), g.tooltips().getFirst().text());
        // Fixed screen offset where this test expects the first runtime tank to be drawn.
        int rx = s.screenLeft() + 120, ry = s.screenTop() + 36;
        g = draw(s, rx + 8, ry + 8);
        assertTrue(g.fills().contains(new GuiGraphics.Fill(rx + 2, ry + 2, rx + 14, ry + 14, 0xFFFFFFFF)));
        assertEquals(List.of(lava + " - 5000 mB"), g.tooltips().getFirst().text());
        // A point 18 pixels to the right gives no tooltip, so nothing else holds fluid.
        assertTrue(draw(s, rx + 26, ry + 8).tooltips().isEmpty());
    }

    @Test
    void pipesGetTheRuntimeInventoriesAndTanks() {
        // A stack limit of 99 shows whether slots cap at the item's own limit rather than a fixed
        // 64.
        Item big = new Item(new Item.Properties().stacksTo(99));
        for (BlockPos pos : List.of(IN, OUT)) {
            w.place(pos, pos == IN ? SPATIAL_INPUT.get() : SPATIAL_OUTPUT.get());
            var h = w.level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.NORTH);
            assertEquals(9, h.getSlots());
            // Inserting 80 a leaves 16 over, so slot 0 holds 64. Inserting 120 of the big item
            // leaves 21 over, so slot 1 holds 99. Extracting 9 leaves 90 in both blocks alike.
            assertEquals(16, h.insertItem(0, new ItemStack(a, 80), false).getCount());
            assertEquals(21, h.insertItem(1, new ItemStack(big, 120), false).getCount());
            assertEquals(9, h.extractItem(1, 9, false).getCount());
            assertEquals(List.of(64, 90), List.of(h.getStackInSlot(0).getCount(), h.getStackInSlot(1).getCount()));
        }
        same(List.of(new ItemStack(a, 64), new ItemStack(big, 90)), ((SpatialInputBlockEntity) be(IN)).getRuntimeInventory().nonEmptyStacks());
        same(List.of(new ItemStack(a, 64), new ItemStack(big, 90)), ((SpatialOutputBlockEntity) be(OUT)).getRuntimeInventory().nonEmptyStacks());

        SpatialFluidInputBlockEntity fl = w.place(FL, SPATIAL_FLUID_INPUT.get());
        var f = w.level.getCapability(Capabilities.FluidHandler.BLOCK, FL, null);
        // A full 1000 mB is accepted. Lava then goes to the next tank, while more water joins the
        // water tank, making 1200 mB, more than the first fill.
        assertEquals(1000, f.fill(new FluidStack(Fluids.WATER, 1000), FluidAction.EXECUTE));
        f.fill(new FluidStack(Fluids.LAVA, 500), FluidAction.EXECUTE);
        f.fill(new FluidStack(Fluids.WATER, 200), FluidAction.EXECUTE);
        // Draining by stack takes only that fluid, leaving 400 mB of lava. Draining by amount
        // empties the first non-empty tank, the 1200 mB of water, even though 5000 was asked.
        same(new FluidStack(Fluids.LAVA, 100), f.drain(new FluidStack(Fluids.LAVA, 100), FluidAction.EXECUTE));
        same(new FluidStack(Fluids.WATER, 1200), fl.getRuntimeTanks().getStack(0));
        same(new FluidStack(Fluids.LAVA, 400), fl.getRuntimeTanks().getStack(1));
        same(new FluidStack(Fluids.WATER, 1200), f.drain(5000, FluidAction.EXECUTE));
        sameFluids(List.of(new FluidStack(Fluids.LAVA, 400)), fl.getRuntimeTanks().nonEmptyStacks());
    }

    @Test
    void savingAndLoadingKeepsConfiguredAndRuntimeContents() {
        var reg = w.level.registryAccess();
        SpatialInputBlockEntity in = w.place(IN, SPATIAL_INPUT.get());
        in.getConfiguredInputs().setStack(2, new ItemStack(a, 5));
        // A runtime count of 70 must survive the round trip unchanged.
        in.getRuntimeInventory().setStack(8, new ItemStack(b, 70));
        SpatialOutputBlockEntity out = w.place(OUT, SPATIAL_OUTPUT.get());
        out.getConfiguredOutputInventory().setStack(0, new ItemStack(b, 2));
        out.getRuntimeInventory().setStack(0, new ItemStack(a, 9));
        SpatialFluidInputBlockEntity fl = w.place(FL, SPATIAL_FLUID_INPUT.get());
        fl.getConfiguredInputs().setStack(1, new FluidStack(Fluids.LAVA, 1000));
        fl.getRuntimeTanks().setStack(3, new FluidStack(Fluids.WATER, 2500));
        BlockPos p = new BlockPos(5, 70, 5);

        // Loading at a different position from saved data alone shows that every configured and
        // runtime slot is written to the tag.
        var in2 = (SpatialInputBlockEntity) BlockEntity.loadStatic(p, in.getBlockState(), in.saveWithFullMetadata(reg), reg);
        same(in.getConfiguredInputs().copyStacks(), in2.getConfiguredInputs().copyStacks());
        same(in.getRuntimeInventory().copyStacks(), in2.getRuntimeInventory().copyStacks());
        var out2 = (SpatialOutputBlockEntity) BlockEntity.loadStatic(p, out.getBlockState(), out.saveWithFullMetadata(reg), reg);
        same(List.of(new ItemStack(b, 2)), List.of(out2.getConfiguredOutput()));
        same(out.getRuntimeInventory().copyStacks(), out2.getRuntimeInventory().copyStacks());
        var fl2 = (SpatialFluidInputBlockEntity) BlockEntity.loadStatic(p, fl.getBlockState(), fl.saveWithFullMetadata(reg), reg);
        sameFluids(fl.getConfiguredInputs().copyStacks(), fl2.getConfiguredInputs().copyStacks());
        sameFluids(fl.getRuntimeTanks().copyStacks(), fl2.getRuntimeTanks().copyStacks());
        same(new FluidStack(Fluids.WATER, 2500), fl2.getRuntimeTanks().getStack(3));
    }

    @Test
    void breakingDropsRuntimeItemsButNotGhostsAndClearsTanks() {
        SpatialInputBlockEntity in = w.place(IN, SPATIAL_INPUT.get());
        in.getConfiguredInputs().setStack(0, new ItemStack(a, 7));
        in.getRuntimeInventory().setStack(0, new ItemStack(a, 5));
        in.getRuntimeInventory().setStack(8, new ItemStack(b, 3));
        SpatialOutputBlockEntity out = w.place(OUT, SPATIAL_OUTPUT.get());
        out.getConfiguredOutputInventory().setStack(0, new ItemStack(b, 4));
        out.getRuntimeInventory().setStack(4, new ItemStack(a, 2));
        SpatialFluidInputBlockEntity fl = w.place(FL, SPATIAL_FLUID_INPUT.get());
        fl.getRuntimeTanks().setStack(0, new FluidStack(Fluids.WATER, 1000));
        fl.getRuntimeTanks().setStack(2, new FluidStack(Fluids.LAVA, 10));
        // Air replacement for the two inputs and removeBlock for the output are both expected to
        // drop runtime items.
        w.level.setBlock(IN, Blocks.AIR.defaultBlockState(), 3);
        w.level.removeBlock(OUT, false);
        w.level.setBlock(FL, Blocks.AIR.defaultBlockState(), 3);
        // Only runtime items drop: 5 a and 3 b at the input and 2 a at the output. The ghost
        // copies of 7 a and 4 b do not.
        assertEquals(List.of(5, 3, 2, 0), List.of(dropped(IN, a), dropped(IN, b), dropped(OUT, a), dropped(OUT, b)));
        // The removed fluid block entity, still held by the test, has its tanks emptied rather
        // than dropped.
        assertTrue(fl.getRuntimeTanks().nonEmptyStacks().isEmpty());
        assertNull(w.level.getBlockEntity(IN));
    }
}
