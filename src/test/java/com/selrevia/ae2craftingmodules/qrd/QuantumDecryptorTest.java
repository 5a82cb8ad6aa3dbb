/*
 * Drives the quantum decryptor block through a TestWorld. A decryptor is placed at P, rigs are
 * built from mod blocks around O and captured into AE spatial cells, and the cells go in through
 * the block's item handler or its menu. Ticking the world makes the block scan the cells. The
 * tests then read status, hash and issue ids from the client menu, tooltips and bar widths from a
 * rendered screen, and patterns, stored power and storage from the AE grid. Tests change static
 * Config fields, so restore puts them back after each test. The status values seen here are 1 for
 * a rig issue, 2 for a ready rig, 3 for a running job and 4 for a blocked one.
 */
package com.selrevia.ae2craftingmodules.qrd;

import static com.selrevia.ae2craftingmodules.Ae2craftingmodules.*;
import static org.junit.jupiter.api.Assertions.*;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.implementations.items.ISpatialStorageCell;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.core.definitions.AEItems;
import appeng.me.Grid;
import com.selrevia.ae2craftingmodules.Config;
import com.selrevia.ae2craftingmodules.TestWorld;
import com.selrevia.ae2craftingmodules.blockentity.SpatialInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialOutputBlockEntity;
import com.selrevia.ae2craftingmodules.qrd.blockentity.QuantumDecryptorBlockEntity;
import com.selrevia.ae2craftingmodules.qrd.client.QuantumDecryptorScreen;
import com.selrevia.ae2craftingmodules.qrd.menu.QuantumDecryptorMenu;
import com.selrevia.ae2craftingmodules.qrd.rig.QuantumRigIssue;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class QuantumDecryptorTest {
    /** Another mod's ores: tin is in the item tag #c:ores, zinc's block in the block tag #forge:ores. */
    static final Item TIN = BuiltInRegistries.ITEM.register(ResourceLocation.parse("othermod:tin_ore"), new Item(new Item.Properties()));
    /**
     * ZINC is registered as a BlockItem of ZINC_BLOCK under the same id, so its only ore tag sits
     * on the block. Rigs that list zinc still scan as valid, so a catalyst may qualify through its
     * block's tags.
     */
    static final Block ZINC_BLOCK = BuiltInRegistries.BLOCK.register(ResourceLocation.parse("othermod:zinc_ore"), new Block(BlockBehaviour.Properties.of()));
    static final Item ZINC = BuiltInRegistries.ITEM.register(ResourceLocation.parse("othermod:zinc_ore"), new BlockItem(ZINC_BLOCK, new Item.Properties()));
    static {
        TagKey.bind(TagKey.create(Registries.ITEM, ResourceLocation.parse("c:ores")), TIN);
        TagKey.bind(TagKey.create(Registries.BLOCK, ResourceLocation.parse("forge:ores")), ZINC_BLOCK);
    }
    /**
     * O lies far from P, so a rig capture box, which reaches at most from O-1 to O+3, never takes
     * in the decryptor.
     */
    static final BlockPos P = new BlockPos(2, 64, 0), O = new BlockPos(40, 70, 40);
    static final Item C2 = AEItems.SPATIAL_CELL2.asItem(), C16 = AEItems.SPATIAL_CELL16.asItem();
    /**
     * Bit flags for rig(Item, int, ...): ALL is FRAME | COOL | COUPLER, and FRAME | COUPLER leaves
     * out cooling.
     */
    static final int FRAME = 1, COOL = 2, COUPLER = 4, ALL = 7;

    final TestWorld w = new TestWorld();
    /**
     * Read when the instance is built, before any test edits Config, so restore can put the values
     * back.
     */
    final int perCopy = Config.qrdDecryptorEnergyPerCopy;
    final List<? extends String> whitelist = Config.qrdResourceWhitelist;
    /**
     * Not final because capabilitiesSavingAndBreaking swaps in the block entity that is reloaded
     * from its saved tag.
     */
    QuantumDecryptorBlockEntity be = w.place(P, QUANTUM_DECRYPTOR.get());

    @AfterEach
    void restore() {
        Config.qrdDecryptorEnergyPerCopy = perCopy;
        Config.qrdResourceWhitelist = whitelist;
        Config.qrdMaintenanceItem = "";
        Config.qrdMaintenanceCount = 0;
    }

    static ItemStack st(Item item, int n) {
        return new ItemStack(item, n);
    }

    static List<ItemStack> cats() {
        return List.of(st(Items.IRON_ORE, 1), st(TIN, 2), st(ZINC, 1));
    }

    /** Builds a rig in a 2x2x2 box of the overworld and captures it into a new cell. */
    ItemStack rig(Item cell, int parts, List<ItemStack> catalysts, ItemStack... outputs) {
        // Each bit places one part at its own spot: the frame at O, the cooling unit one block
        // along x, the coupler on top of the frame.
        if ((parts & FRAME) != 0) w.place(O, HASHING_FRAME.get());
        if ((parts & COOL) != 0) w.place(O.offset(1, 0, 0), CRYPTO_COOLING_UNIT.get());
        if ((parts & COUPLER) != 0) w.place(O.above(), POWER_COUPLER.get());
        // One spatial input holds all the catalysts, in list order from slot 0; with no catalysts,
        // no input block is placed at all.
        if (!catalysts.isEmpty()) {
            SpatialInputBlockEntity in = w.place(O.offset(1, 1, 0), SPATIAL_INPUT.get());
            for (int i = 0; i < catalysts.size(); i++) in.getConfiguredInputs().setStack(i, catalysts.get(i));
        }
        // Each output gets its own spatial output block, stepping along x one row behind the
        // parts, configured in slot 0 only.
        for (int i = 0; i < outputs.length; i++) {
            SpatialOutputBlockEntity out = w.place(O.offset(i, 0, 1), SPATIAL_OUTPUT.get());
            out.getConfiguredOutputInventory().setStack(0, outputs[i]);
        }
        ItemStack stack = new ItemStack(cell);
        // The corners give a one-block margin around the rig; the assert fails the test if the
        // capture returns false.
        assertTrue(((ISpatialStorageCell) cell).doSpatialTransition(stack, w.level, O.offset(-1, -1, -1), O.offset(2, 2, 2), -1));
        return stack;
    }

    /** Captures a 3x3x2 rig into a 16-cubed cell: char i at O + (i%3, i/3%3, i/9); F frame, C cooling, P coupler, I iron in, O coal out. */
    ItemStack rig(String l) {
        // Worked example: i = 14 gives 14 % 3 = 2, 14 / 3 % 3 = 1 and 14 / 9 = 1, so the fifteenth
        // character lands at O + (2, 1, 1).
        for (int i = 0; i < l.length(); i++) {
            BlockPos p = O.offset(i % 3, i / 3 % 3, i / 9);
            switch (l.charAt(i)) {
                case 'F' -> w.place(p, HASHING_FRAME.get());
                case 'C' -> w.place(p, CRYPTO_COOLING_UNIT.get());
                case 'P' -> w.place(p, POWER_COUPLER.get());
                case 'I' -> ((SpatialInputBlockEntity) w.place(p, SPATIAL_INPUT.get())).getConfiguredInputs().setStack(0, st(Items.IRON_ORE, 1));
                case 'O' -> ((SpatialOutputBlockEntity) w.place(p, SPATIAL_OUTPUT.get())).getConfiguredOutputInventory().setStack(0, st(Items.COAL_ORE, 1));
                // Any other character, such as '.', leaves that spot empty.
                default -> {}
            }
        }
        ItemStack stack = new ItemStack(C16);
        // The box runs from O-1 to O+3 in x and y and to O+2 in z, one block past the 3x3x2 layout
        // on each side.
        assertTrue(((ISpatialStorageCell) C16).doSpatialTransition(stack, w.level, O.offset(-1, -1, -1), O.offset(3, 3, 2), -1));
        return stack;
    }

    ItemStack goodRig(Item cell, int parts) {
        // Catalysts are iron 1, tin 2 and zinc 1, and outputs are coal 3 and tin 1; rigs built
        // here share this recipe, so AE sees one pattern for them.
        return rig(cell, parts, cats(), st(Items.COAL_ORE, 3), st(TIN, 1));
    }

    IItemHandler items() {
        // The decryptor's block item handler: slots 0 to 3 take rig cells, and slot 4 refuses
        // insertion, as the tests below show.
        return w.level.getCapability(Capabilities.ItemHandler.BLOCK, P, null);
    }

    QuantumDecryptorMenu menu() {
        // Valid only after w.use(P) has opened the menu; otherwise the cast fails.
        return (QuantumDecryptorMenu) w.client.containerMenu;
    }

    Grid grid() {
        // Cast to the concrete Grid for test-side calls such as setStoredPower and
        // getCraftingPatterns.
        return (Grid) be.getGridNode(null).getGrid();
    }

    /** Renders the open screen with the mouse over the given slot. */
    GuiGraphics render(int slot) {
        // (screen.width - 176) / 2 and (screen.height - 186) / 2 give the panel's left and top,
        // and +8 aims at the middle of a 16-pixel slot; a 320-wide screen with slot x 8 gives
        // mouse x 72 + 8 + 8 = 88.
        var screen = (QuantumDecryptorScreen) Minecraft.getInstance().screen;
        var s = menu().slots.get(slot);
        GuiGraphics g = new GuiGraphics();
        screen.render(g, (screen.width - 176) / 2 + s.x + 8, (screen.height - 186) / 2 + s.y + 8, 0);
        return g;
    }

    String tooltip(int slot) {
        // Throws if the hover drew no tooltip, which fails the calling test.
        return String.join("\n", render(slot).tooltips().get(0).text());
    }

    static int barWidth(GuiGraphics g, int color) {
        // Only fills exactly 6 pixels high count, which picks out the bars; summing still works if
        // a bar is drawn in pieces.
        return g.fills().stream().filter(f -> f.color() == color && f.y2() - f.y1() == 6).mapToInt(f -> f.x2() - f.x1()).sum();
    }

    static AEItemKey key(Item item) {
        return AEItemKey.of(new ItemStack(item));
    }

    static KeyCounter keys(Object... itemsAndCounts) {
        KeyCounter k = new KeyCounter();
        // Arguments alternate item and count; an odd-length list throws when the missing count is
        // read.
        for (int i = 0; i < itemsAndCounts.length; i += 2) k.add(key((Item) itemsAndCounts[i]), (Integer) itemsAndCounts[i + 1]);
        return k;
    }

    static KeyCounter goodInputs() {
        // The same catalysts as cats(), as one KeyCounter.
        return keys(Items.IRON_ORE, 1, TIN, 2, ZINC, 1);
    }

    /**
     * As the moves show, menu slots 40 and 41 are player slots 0 and 1. The two quick moves try
     * the empty 16-cubed cell, which stays put, and the rig cell, which goes to drive slot 0.
     */
    @Test
    void usingTheBlockOpensTheScreenAndShiftClickMovesRigCells() {
        w.use(P);
        assertInstanceOf(QuantumDecryptorScreen.class, Minecraft.getInstance().screen);
        assertEquals(4 + 9 + 36, menu().slots.size());
        var inv = w.player.getInventory();
        inv.setItem(0, new ItemStack(C16));
        inv.setItem(1, goodRig(C2, ALL));
        w.click(40, 0, ClickType.QUICK_MOVE);
        w.click(41, 0, ClickType.QUICK_MOVE);
        assertTrue(inv.getItem(0).is(C16), "an empty cell is no rig cell");
        assertTrue(inv.getItem(1).isEmpty());
        assertTrue(items().getStackInSlot(0).is(C2));

        // One call offering 2,000,000 gets only 262,144 accepted.
        assertEquals(262_144, w.level.getCapability(Capabilities.EnergyStorage.BLOCK, P, null).receiveEnergy(2_000_000, false));
        w.tick(1);
        GuiGraphics g = render(0);
        // The energy bar is 76 pixels at 4,000,000: 76 * 262,144 / 4,000,000 = 4.98, which integer
        // division cuts to 4.
        assertEquals(76 * 262_144 / 4_000_000, barWidth(g, 0xFF2F8DA8), "energy bar");
        assertEquals(0, barWidth(g, 0xFF8A3FA0), "no job");
        assertTrue(g.strings().stream().anyMatch(t -> t.text().equals("Hash rate: 1")));

        // Quick-moving drive slot 0 sends the cell back to the player, here into player slot 8.
        w.click(0, 0, ClickType.QUICK_MOVE);
        assertTrue(items().getStackInSlot(0).isEmpty());
        assertTrue(inv.getItem(8).is(C2));
    }

    /**
     * Four good rigs fill the four drive slots, then each bad rig in turn replaces the one in slot
     * 1 and must report its own issue.
     */
    @Test
    void aRigCellIsScannedOnTheNextTickAndShowsItsHashOrItsIssue() {
        w.use(P);
        items().insertItem(0, goodRig(C16, ALL), false);
        items().insertItem(2, goodRig(C2, FRAME | COUPLER), false);
        // corner frames touch 2 cooling (150 each), the centre frame 5 (capped at 4: 200), frame 0,0,1 none,
        // cooling 2,1,1 no frame: 900, under the cap of 2 couplers, over that of 1
        items().insertItem(1, rig("FCFCFCFCF" + "FIPOCCP.."), false);
        items().insertItem(3, rig("FCFCFCFCF" + "FIPOCC..."), false);
        w.tick(1);
        assertEquals(2, menu().slotStatus(0));
        assertEquals(1000, menu().slotHashScaled(0), "(100 + 25 cooling) x 8 for a 16-cubed cell");
        // A 2-cubed rig with no cooling has multiplier 1 and only the base 100.
        assertEquals(100, menu().slotHashScaled(2));
        assertEquals(900 * 8, menu().slotHashScaled(1));
        // Slot 3 is slot 1's rig without the second coupler, so the 900 is held to 800 under one
        // coupler's cap, then multiplied by 8.
        assertEquals(800 * 8, menu().slotHashScaled(3));
        String tip = tooltip(0);
        // Effective hash 10.00 is the scaled 1000 divided by 100.
        assertTrue(tip.contains("Tier: ADVANCED") && tip.contains("Effective hash: 10.00"), tip);
        assertTrue(tip.contains("Catalysts: " + st(Items.IRON_ORE, 1).getHoverName().getString() + " x1, "), tip);
        assertTrue(tip.contains(TIN.getDefaultInstance().getHoverName().getString() + " x2"), tip);
        assertTrue(tip.contains("Outputs: " + st(Items.COAL_ORE, 1).getHoverName().getString() + " x3, "), tip);
        assertTrue(tooltip(2).contains("Tier: BASIC"));

        List<ItemStack> out = List.of(st(Items.COAL_ORE, 1));
        // Each row pairs a rig that lacks one thing with the issue it must report; rig(C2, ALL,
        // cats()) passes no outputs at all.
        Object[][] bad = {
                {rig(C2, COOL | COUPLER, cats(), out.get(0)), QuantumRigIssue.NO_HASHING_FRAMES},
                {rig(C2, FRAME | COOL, cats(), out.get(0)), QuantumRigIssue.NO_POWER_COUPLERS},
                {rig(C2, ALL, List.of(), out.get(0)), QuantumRigIssue.NO_CATALYST_INPUTS},
                {rig(C2, ALL, List.of(st(Items.IRON_ORE, 1), st(Items.WATER_BUCKET, 1)), out.get(0)), QuantumRigIssue.INVALID_CATALYST},
                {rig(C2, ALL, cats()), QuantumRigIssue.NO_OUTPUTS},
        };
        for (Object[] c : bad) {
            // Emptying slot 1 first means each insert below lands in an empty slot.
            items().extractItem(1, 1, false);
            items().insertItem(1, (ItemStack) c[0], false);
            w.tick(1);
            QuantumRigIssue issue = (QuantumRigIssue) c[1];
            assertEquals(1, menu().slotStatus(1), issue.name());
            assertEquals(issue.id(), menu().slotIssueId(1));
            assertTrue(tooltip(1).contains(Component.translatable(issue.translationKey()).getString()), issue.name());
        }
    }

    @Test
    void theRefreshButtonRescansIdleSlots() {
        w.use(P);
        items().insertItem(0, goodRig(C2, ALL), false);
        w.tick(1);
        assertEquals(2, menu().slotStatus(0));
        // Only coal ore is allowed now, while the rig's catalysts are iron, tin and zinc ore.
        Config.qrdResourceWhitelist = List.of("minecraft:coal_ore");
        w.tick(1);
        assertEquals(2, menu().slotStatus(0), "no rescan without refresh");
        // The first Button among the screen's children is the one pressed as refresh.
        var screen = Minecraft.getInstance().screen;
        ((Button) screen.children().stream().filter(b -> b instanceof Button).findFirst().orElseThrow()).onPress();
        w.tick(1);
        // The rescan judges the same cell against the new whitelist and reports INVALID_CATALYST.
        assertEquals(1, menu().slotStatus(0));
        assertEquals(QuantumRigIssue.INVALID_CATALYST.id(), menu().slotIssueId(0));
    }

    /**
     * Slots 0 and 1 share goodRig's recipe, and slot 2 outputs iron ore, so AE sees two patterns,
     * not three. The maintenance coal ore, count 2, is added as a fourth input.
     */
    @Test
    void aeIsOfferedOnePatternPerRigAndAPushLocksTheBestSlot() {
        Config.qrdMaintenanceItem = "minecraft:coal_ore";
        Config.qrdMaintenanceCount = 2;
        w.use(P);
        items().insertItem(0, goodRig(C2, FRAME | COUPLER), false);
        items().insertItem(1, goodRig(C2, ALL), false);
        items().insertItem(2, rig(C2, ALL, cats(), st(Items.IRON_ORE, 1)), false);
        w.tick(1);
        Grid grid = grid();
        grid.getEnergyService().setStoredPower(1000);
        List<IPatternDetails> patterns = grid.getCraftingPatterns();
        assertEquals(2, patterns.size());
        // The first pattern is the goodRig one, as its outputs show.
        IPatternDetails p = patterns.get(0);
        assertEquals(List.of(new GenericStack(key(Items.COAL_ORE), 3), new GenericStack(key(TIN), 1)), p.getOutputs());
        assertEquals(List.of(new GenericStack(key(Items.IRON_ORE), 1), new GenericStack(key(TIN), 2), new GenericStack(key(ZINC), 1),
                new GenericStack(key(Items.COAL_ORE), 2)), Stream.of(p.getInputs()).flatMap(i -> Stream.of(i.getPossibleInputs())).toList());

        // Without the two coal ore, the push fails and locks neither slot.
        assertFalse(be.pushPattern(p, new KeyCounter[] {goodInputs()}), "maintenance item missing");
        assertFalse(be.isDriveSlotLocked(0) || be.isDriveSlotLocked(1));
        // The maintenance coal may come in a second KeyCounter. The job goes to slot 1, whose rig
        // has cooling, rather than to slot 0.
        assertTrue(be.pushPattern(p, new KeyCounter[] {goodInputs(), keys(Items.COAL_ORE, 2)}));
        assertTrue(be.isDriveSlotLocked(1), "the faster rig runs it");
        assertFalse(be.isDriveSlotLocked(0));
        // Slot 0 can still run the recipe, so its pattern stays on offer.
        assertEquals(2, grid.getCraftingPatterns().size());
        w.tick(1);
        assertEquals(3, menu().slotStatus(1));
        // Picking up from a locked slot leaves the cell in place and nothing on the cursor.
        w.click(1, 0, ClickType.PICKUP);
        assertTrue(menu().getCarried().isEmpty() && items().getStackInSlot(1).is(C2), "a locked slot");

        grid.getEnergyService().setStoredPower(1000);
        // All the inputs in one counter work too; slot 0 is the only free rig left for this
        // recipe.
        assertTrue(be.pushPattern(p, new KeyCounter[] {keys(Items.IRON_ORE, 1, TIN, 2, ZINC, 1, Items.COAL_ORE, 2)}));
        assertTrue(be.isDriveSlotLocked(0));
        // With both of its rigs busy, the shared pattern is withdrawn, and only slot 2's remains.
        assertEquals(1, grid.getCraftingPatterns().size());
    }

    @Test
    void aJobDrawsEnergyThenDeliversItsOutputsOrWaitsWhileBlocked() {
        // Each copy costs 300 here: 200 comes from the block's own buffer first, then 100 from the
        // grid, which leaves 1000 - 100 = 900.
        Config.qrdDecryptorEnergyPerCopy = 300;
        w.use(P);
        items().insertItem(0, goodRig(C2, ALL), false);
        w.tick(1);
        Grid grid = grid();
        grid.getEnergyService().setStoredPower(1000);
        w.level.getCapability(Capabilities.EnergyStorage.BLOCK, P, null).receiveEnergy(200, false);
        assertTrue(be.pushPattern(grid.getCraftingPatterns().get(0), new KeyCounter[] {goodInputs()}));
        // Zero storage capacity leaves the finished outputs nowhere to go.
        grid.getStorageService().setCapacity(0);
        w.tick(1);
        assertEquals(0, be.energy().getEnergyStored(), "own buffer first");
        assertEquals(900, grid.getEnergyService().getStoredPower(), 1e-6, "the rest from the network");
        assertEquals(4, menu().slotStatus(0));
        assertEquals(QuantumRigIssue.OUTPUT_BLOCKED.id(), menu().slotIssueId(0));
        // The job bar, 76 pixels wide like the energy bar, is full once all the energy has been
        // drawn.
        assertEquals(76, barWidth(render(0), 0xFF8A3FA0), "job bar full");

        grid.getStorageService().setCapacity(3);
        w.tick(1);
        // Capacity 3 fits the three coal but not the tin as well, and the job stays blocked.
        assertEquals(4, menu().slotStatus(0), "room for the coal alone, not the tin too");
        grid.getStorageService().setCapacity(100);
        // With room for everything, the coal and tin reach storage, the slot is back to ready and
        // it is unlocked.
        w.tick(2);
        KeyCounter stored = new KeyCounter();
        grid.getStorageService().getInventory().getAvailableStacks(stored);
        assertEquals(3, stored.get(key(Items.COAL_ORE)));
        assertEquals(1, stored.get(key(TIN)));
        assertEquals(2, menu().slotStatus(0));
        assertFalse(be.isDriveSlotLocked(0));
    }

    @Test
    void capabilitiesSavingAndBreaking() {
        IItemHandler h = items();
        ItemStack a = goodRig(C2, ALL), b = goodRig(C2, FRAME | COUPLER);
        // Slot 4 takes nothing and hands back the whole stack.
        assertEquals(1, h.insertItem(4, b.copy(), false).getCount(), "output slots take nothing");
        assertEquals(1, h.insertItem(0, new ItemStack(C2), false).getCount(), "an empty cell is no rig");
        assertTrue(h.insertItem(0, a.copy(), false).isEmpty());
        assertTrue(h.insertItem(1, b.copy(), false).isEmpty());
        var energy = w.level.getCapability(Capabilities.EnergyStorage.BLOCK, P, null);
        assertEquals(500, energy.receiveEnergy(500, false));
        // Energy goes in through the capability, but none can be drawn out.
        assertEquals(0, energy.extractEnergy(500, false));
        assertSame(be, w.level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, P, null));
        w.tick(1);
        // Only 4 on the grid, so the job's energy total below shows both sources.
        grid().getEnergyService().setStoredPower(4);
        assertTrue(be.pushPattern(grid().getCraftingPatterns().get(0), new KeyCounter[] {goodInputs()}));
        w.tick(1);
        // 500 from the block's buffer plus 4 from the grid gives 504.
        assertEquals(504, be.duplicationEnergy());

        var reg = w.level.registryAccess();
        // Save the full tag, drop the block entity and rebuild it from the tag in place; be must
        // be read again, because the old object no longer belongs to the level.
        var tag = be.saveWithFullMetadata(reg);
        ItemStack savedA = h.getStackInSlot(0).copy();
        w.level.removeBlockEntity(P);
        w.level.setBlockEntity(BlockEntity.loadStatic(P, w.level.getBlockState(P), tag, reg));
        be = (QuantumDecryptorBlockEntity) w.level.getBlockEntity(P);
        w.tick(1);
        assertTrue(ItemStack.matches(savedA, items().getStackInSlot(0)));
        // The job in slot 0 survives the reload still running with its 504, while slot 1 is
        // rescanned as ready with hash 100.
        assertEquals(3, be.slotStatus(0));
        assertEquals(504, be.duplicationEnergy());
        assertEquals(2, be.slotStatus(1));
        assertEquals(100, be.slotHashScaled(1));

        // Removing the block drops both rig cells as item entities inside a small box around P.
        w.level.removeBlock(P, false);
        var drops = w.level.getEntitiesOfClass(ItemEntity.class, new AABB(0, 62, -2, 4, 66, 2));
        assertEquals(2, drops.stream().filter(e -> e.getItem().is(C2)).count());
    }
}
