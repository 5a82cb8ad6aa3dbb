/*
 * Checks the quantum loader block in a TestWorld: using it opens QuantumLoaderScreen over 19 block
 * slots plus the 36 player slots. Slot 0 takes only a blank spatial drive, and the resource slots
 * take only whitelisted items, both through the item handler and by quick move. Energy goes in but
 * not out, ticks leave the resources alone, the screen draws a loaded count and an energy bar, and
 * breaking the block drops every item it holds.
 */
package com.selrevia.ae2craftingmodules.qrd;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.ids.AEComponents;
import appeng.core.definitions.AEItems;
import appeng.items.storage.SpatialPlotInfo;
import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.TestWorld;
import com.selrevia.ae2craftingmodules.qrd.client.QuantumLoaderScreen;
import com.selrevia.ae2craftingmodules.qrd.menu.QuantumLoaderMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

class QuantumLoaderTest {
    static final BlockPos P = new BlockPos(2, 64, 0);
    static final Item C16 = AEItems.SPATIAL_CELL16.asItem();

    final TestWorld w = new TestWorld();

    @Test
    void usingTheLoaderOpensItsScreenItsSlotsAndCapabilitiesWorkAndBreakingDropsItsContents() {
        w.place(P, Ae2craftingmodules.QUANTUM_LOADER.get());
        w.use(P);
        var screen = assertInstanceOf(QuantumLoaderScreen.class, Minecraft.getInstance().screen);
        assertEquals(19 + 36, ((QuantumLoaderMenu) w.client.containerMenu).slots.size());
        var h = w.level.getCapability(Capabilities.ItemHandler.BLOCK, P, null);
        ItemStack stored = new ItemStack(C16);
        // A cell carrying plot info counts as stored, so drive slot 0 refuses it.
        stored.set(AEComponents.SPATIAL_PLOT_INFO, new SpatialPlotInfo(0, new BlockPos(2, 2, 2)));
        assertEquals(1, h.insertItem(0, stored, false).getCount(), "a stored cell is no blank drive");

        var inv = w.player.getInventory();
        inv.setItem(0, new ItemStack(C16));
        inv.setItem(1, new ItemStack(Items.IRON_ORE, 5));
        inv.setItem(2, new ItemStack(Items.WATER_BUCKET));
        // As the moves show, menu slots 46 to 48 are player slots 0 to 2, after the 19 block slots
        // and 27 main inventory slots.
        for (int slot = 46; slot <= 48; slot++) w.click(slot, 0, ClickType.QUICK_MOVE);
        assertTrue(h.getStackInSlot(0).is(C16));
        assertEquals(5, h.getStackInSlot(1).getCount());
        assertTrue(inv.getItem(2).is(Items.WATER_BUCKET), "not on the whitelist");
        assertTrue(h.insertItem(2, new ItemStack(Items.COAL_ORE, 3), false).isEmpty());
        assertEquals(1, h.insertItem(3, new ItemStack(Items.WATER_BUCKET), false).getCount());
        // Slot 3 is a resource slot, so neither a bucket nor a drive goes in.
        assertEquals(1, h.insertItem(3, new ItemStack(C16), false).getCount(), "a drive is no resource");

        var energy = w.level.getCapability(Capabilities.EnergyStorage.BLOCK, P, null);
        assertEquals(100_000, energy.receiveEnergy(100_000, false));
        assertEquals(0, energy.extractEnergy(100, false));
        w.tick(3);
        assertEquals(5, h.getStackInSlot(1).getCount(), "its tick does no work");
        GuiGraphics g = new GuiGraphics();
        screen.render(g, 0, 0, 0);
        // 4096 is 16 cubed, the volume of the 16-cubed drive in slot 0.
        assertTrue(g.strings().stream().anyMatch(t -> t.text().equals("Loaded: 0 / 4096")));
        // The bar is 108 pixels at 2,000,000: 108 * 100,000 / 2,000,000 = 5.4, which integer
        // division cuts to 5.
        assertEquals(108 * 100_000 / 2_000_000, g.fills().stream()
                .filter(f -> f.color() == 0xFF2F8DA8 && f.y2() - f.y1() == 6).mapToInt(f -> f.x2() - f.x1()).sum());

        w.level.removeBlock(P, false);
        var drops = w.level.getEntitiesOfClass(ItemEntity.class, new AABB(0, 62, -2, 4, 66, 2));
        // 1 drive + 5 iron ore + 3 coal ore = 9 items dropped.
        assertEquals(9, drops.stream().mapToInt(e -> e.getItem().getCount()).sum());
    }
}
