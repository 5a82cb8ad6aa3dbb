/*
 * Tests for the advanced teleporter item, whose data is a list of labelled anchor entries plus a
 * selected index. hold puts a stack with given entries in a hand, e builds an entry from a label
 * and frequency, and anchors prints the data as "label=frequency,...@selected" for string
 * comparison. The tests open the sneak-use screen, whose rows scroll four at a time, and edit
 * labels through it and a label packet. They also teleport to the selected anchor's chamber, cycle
 * the selection with shift and scroll, and check the tooltip, the item handler capability and the
 * save and network codecs.
 */
package com.selrevia.ae2craftingmodules.teleporter;

import static com.selrevia.ae2craftingmodules.teleporter.QuantumEntanglementTeleporterTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.TestWorld;
import com.selrevia.ae2craftingmodules.client.AdvancedQuantumEntanglementTeleporterScreen;
import com.selrevia.ae2craftingmodules.item.AdvancedQuantumEntanglementTeleporterItem;
import com.selrevia.ae2craftingmodules.item.AdvancedTeleporterData;
import com.selrevia.ae2craftingmodules.item.AdvancedTeleporterData.Entry;
import com.selrevia.ae2craftingmodules.menu.AdvancedQuantumEntanglementTeleporterMenu;
import com.selrevia.ae2craftingmodules.network.ModNetwork.SetAdvancedTeleporterLabelPayload;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class AdvancedQuantumEntanglementTeleporterTest {
    /**
     * Returns the stack itself so that tests can read back its data after a screen, packet or
     * capability has changed it.
     */
    static ItemStack hold(TestWorld w, InteractionHand hand, int selected, Entry... entries) {
        var s = new ItemStack(Ae2craftingmodules.ADVANCED_QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM.get());
        AdvancedQuantumEntanglementTeleporterItem.setData(s, new AdvancedTeleporterData(List.of(entries), selected));
        w.player.setItemInHand(hand, s);
        return s;
    }

    static Entry e(String label, long f) {
        // Frequency 0 builds a label-only entry with no singularity, which anchors prints as -1.
        return new Entry(label, f == 0 ? ItemStack.EMPTY : sing(f, 1));
    }

    /** The anchors as "label=frequency,..." and the selection after "@". */
    static String anchors(ItemStack s) {
        var d = AdvancedQuantumEntanglementTeleporterItem.getData(s);
        // For example, Home at 901 and an unlabelled 902 with selection 1 print as
        // "Home=901,=902@1".
        return d.entries().stream().map(x -> x.label() + "=" + freq(x.singularity())).collect(Collectors.joining(",")) + "@" + d.selectedIndex();
    }

    static AdvancedQuantumEntanglementTeleporterScreen open(TestWorld w, ItemStack tp) {
        // Sneaking makes use open the manage screen instead of teleporting; the flag is cleared so
        // that later uses teleport.
        w.player.setShiftKeyDown(true);
        use(w, InteractionHand.MAIN_HAND);
        w.player.setShiftKeyDown(false);
        return assertInstanceOf(AdvancedQuantumEntanglementTeleporterScreen.class, Minecraft.getInstance().screen);
    }

    static List<EditBox> boxes(AdvancedQuantumEntanglementTeleporterScreen s) {
        // The rows' edit boxes in screen order; the tests expect four.
        return s.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
    }

    static void press(AdvancedQuantumEntanglementTeleporterScreen s, AbstractWidget b) {
        // Clicks two pixels inside the widget's top-left corner with the left button.
        s.mouseClicked(b.getX() + 2, b.getY() + 2, 0);
    }

    @Test
    void sneakUseOpensScrollableRowsAndSingularitiesBecomeAnchors() {
        var w = new TestWorld();
        var tp = hold(w, InteractionHand.MAIN_HAND, 0);
        var inv = w.player.getInventory();
        for (int i = 0; i < 5; i++) {
            inv.setItem(9 + i, sing(401 + i, 1));
        }
        inv.setItem(14, new ItemStack(Items.WATER_BUCKET));
        var s = open(w, tp);
        var server = (AdvancedQuantumEntanglementTeleporterMenu) w.player.containerMenu;
        // With no anchors only the first row shows, ready for a new entry.
        assertEquals(List.of(true, false, false, false), boxes(s).stream().map(b -> b.visible).toList());

        // Menu slots 0 to 3 are the rows and slot 4 starts the main inventory at index 9, so these
        // move singularities 401 to 404 in; slot 9 holds the bucket, which is refused.
        for (int slot = 4; slot <= 7; slot++) {
            w.click(slot, 0, ClickType.QUICK_MOVE);
        }
        w.click(9, 0, ClickType.QUICK_MOVE);
        var down = s.children().stream().filter(b -> b.getMessage().getString().equals("v")).findFirst().get();
        press(s, down);
        assertEquals(1, server.getScrollOffset());
        // After scrolling one row, row slot 3 is entry index 4, so dropping the fifth singularity
        // there appends it with the default label Anchor 5.
        w.click(8, 0, ClickType.PICKUP);
        w.click(3, 0, ClickType.PICKUP);
        assertEquals("Anchor 1=401,Anchor 2=402,Anchor 3=403,Anchor 4=404,Anchor 5=405@0", anchors(tp));
        assertTrue(inv.getItem(13).isEmpty());
        assertEquals(Items.WATER_BUCKET, inv.getItem(14).getItem());

        var g = new GuiGraphics();
        s.render(g, 0, 0, 0);
        assertTrue(g.strings().stream().anyMatch(t -> t.text().equals("5 / 128")));
        var mc = Minecraft.getInstance();
        mc.moveMouse(boxes(s).get(0).getX() + 20, boxes(s).get(0).getY() + 20);
        // Scrolling down twice over the rows moves the offset to 2 on both server and client
        // menus, leaving an empty row after Anchor 5.
        mc.scroll(0, -1);
        mc.scroll(0, -1);
        assertEquals(2, server.getScrollOffset());
        assertEquals(2, s.getMenu().getScrollOffset());
        s.render(new GuiGraphics(), 0, 0, 0);
        assertEquals(List.of("Anchor 3", "Anchor 4", "Anchor 5", ""), boxes(s).stream().map(EditBox::getValue).toList());
        mc.scroll(0, 1);
        assertEquals(1, server.getScrollOffset());
    }

    @Test
    void shiftClickOnARowTakesThatOneAnchor() {
        var w = new TestWorld();
        var tp = hold(w, InteractionHand.MAIN_HAND, 0, e("Home", 901), e("", 902), e("", 903), e("", 904), e("", 905), e("Far", 906));
        open(w, tp);
        // Row 1 is entry index 1; shift-clicking it removes only that entry, keeps the rest in
        // order and returns its singularity to the inventory.
        w.click(1, 0, ClickType.QUICK_MOVE);
        assertEquals("Home=901,=903,=904,=905,Far=906@0", anchors(tp));
        var inv = w.player.getInventory();
        assertEquals(List.of(902L), IntStream.range(0, 36).mapToObj(i -> freq(inv.getItem(i))).filter(f -> f > 0).toList());
    }

    @Test
    void typingALabelStoresItOnThatAnchorOrAddsALabelOnlyEntry() {
        var w = new TestWorld();
        var tp = hold(w, InteractionHand.MAIN_HAND, 0, e("", 501), e("", 502));
        var other = hold(w, InteractionHand.OFF_HAND, 0, e("Keep", 503));
        var s = open(w, tp);
        var b = boxes(s);
        // Surrounding spaces are trimmed, labels are cut to 32 characters, and typing in an empty
        // row adds a label-only entry.
        type(s, b.get(0), "  Home base  ");
        type(s, b.get(1), "x".repeat(40));
        type(s, b.get(2), "Spare");
        assertEquals("Home base=501," + "x".repeat(32) + "=502,Spare=-1@0", anchors(tp));

        // The screen was opened from the main hand, so a label packet naming the off hand changes
        // neither stack.
        PacketDistributor.sendToServer(new SetAdvancedTeleporterLabelPayload(InteractionHand.OFF_HAND, 0, "Evil"));
        assertEquals("Home base=501," + "x".repeat(32) + "=502,Spare=-1@0", anchors(tp));
        assertEquals("Keep=503@0", anchors(other));
    }

    static void type(AdvancedQuantumEntanglementTeleporterScreen s, EditBox box, String text) {
        press(s, box);
        text.chars().forEach(c -> s.charTyped((char) c, 0));
    }

    @Test
    void useTeleportsToTheSelectedAnchorsChamber() {
        var w = new TestWorld();
        var nether = other(w);
        // The overworld chamber pairs with 601 and the other level's chamber with 602; selection 2
        // points at B.
        chamber(w.level, new BlockPos(200, 64, 200), 601, 601);
        chamber(nether, new BlockPos(5, 20, 5), 602, 0);
        var tp = hold(w, InteractionHand.MAIN_HAND, 2, e("A", 601), e("Note", 0), e("B", 602));
        var item = tp.getItem();
        use(w, InteractionHand.MAIN_HAND);
        assertSame(nether, w.player.level());
        // Arrival is one block above the chamber's position.
        assertEquals(new BlockPos(5, 21, 5), w.player.blockPosition());
        assertEquals("Teleported to the paired quantum link chamber", bar(w));

        // cycle(1) moves the selection on from B, wrapping to A.
        AdvancedQuantumEntanglementTeleporterItem.setData(tp, AdvancedQuantumEntanglementTeleporterItem.getData(tp).cycle(1));
        // The use right after a teleport does nothing because of the cooldown; after 40 ticks the
        // same use reaches A.
        use(w, InteractionHand.MAIN_HAND);
        assertSame(nether, w.player.level());
        w.tick(40);
        use(w, InteractionHand.MAIN_HAND);
        assertSame(w.level, w.player.level());
        assertEquals(new BlockPos(200, 65, 200), w.player.blockPosition());

        w.tick(40);
        hold(w, InteractionHand.MAIN_HAND, 0, e("Note", 0));
        // A stack with only a label-only entry reports that nothing is stored, does not move the
        // player and sets no cooldown.
        use(w, InteractionHand.MAIN_HAND);
        assertEquals("No anchor stored in this teleporter", bar(w));
        assertEquals(new BlockPos(200, 65, 200), w.player.blockPosition());
        assertFalse(w.player.getCooldowns().isOnCooldown(item));
    }

    @Test
    void shiftScrollInTheWorldCyclesTheHeldTeleporter() {
        var w = new TestWorld();
        var tp = hold(w, InteractionHand.MAIN_HAND, 0, e("Alpha", 701), e("Note", 0), e("", 702), e("Gamma", 703));
        var mc = Minecraft.getInstance();
        long win = mc.getWindow().getWindow();
        // Shift is released in finally so that the held key cannot leak into later tests.
        GLFW.press(win, GLFW.GLFW_KEY_LEFT_SHIFT);
        try {
            // Scrolling down moves the selection forward and skips the label-only Note, so Alpha
            // goes to the unlabelled entry shown as Anchor 3.
            mc.scroll(0, -1);
            assertEquals("Selected anchor: Anchor 3", bar(w));
            mc.scroll(0, -1);
            assertEquals("Selected anchor: Gamma", bar(w));
            // Going back from Gamma also skips Note, reaching Alpha in two steps; one more step
            // wraps to Gamma at index 3.
            mc.scroll(0, 1);
            mc.scroll(0, 1);
            assertEquals("Selected anchor: Alpha", bar(w));
            mc.scroll(0, 1);
            assertEquals("Alpha=701,Note=-1,=702,Gamma=703@3", anchors(tp));
            // While cycling, the hotbar selection stays at 0, and a horizontal scroll says
            // nothing.
            assertEquals(0, w.player.getInventory().selected);
            int said = w.player.actionBarMessages().size();
            mc.scroll(1, 0);
            assertEquals(said, w.player.actionBarMessages().size());

            // With the main hand empty, the off-hand teleporter is the one cycled.
            var off = hold(w, InteractionHand.OFF_HAND, 0, e("X", 711), e("Y", 712));
            w.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            mc.scroll(0, -1);
            assertEquals("X=711,Y=712@1", anchors(off));
        } finally {
            GLFW.release(win, GLFW.GLFW_KEY_LEFT_SHIFT);
        }
        // Without shift, the scroll changes the hotbar slot and leaves the anchors as they were.
        w.player.setItemInHand(InteractionHand.MAIN_HAND, tp);
        mc.scroll(0, -1);
        assertEquals("Alpha=701,Note=-1,=702,Gamma=703@3", anchors(tp));
        assertEquals(1, w.player.getInventory().selected);
    }

    @Test
    void tooltipCapabilityAndSavedAndSentData() {
        var w = new TestWorld();
        var tp = hold(w, InteractionHand.MAIN_HAND, 1, e("Home", 801), e("", 802));
        var hint = "Use to teleport; sneak and use to manage anchors; shift and scroll to switch anchor";
        // An unlabelled entry is shown as Anchor plus its one-based position together with its
        // frequency.
        assertEquals(List.of("Advanced Quantum Entanglement Teleporter", "Selected: Anchor 2 (frequency 802)", "Anchors: 2 / 128", hint), tip(tp));
        assertEquals(List.of("No anchor selected", "Anchors: 0 / 128"), tip(hold(w, InteractionHand.OFF_HAND, 0)).subList(1, 3));

        // The handler exposes 128 slots, one per possible anchor, with slot i holding entry i's
        // singularity.
        var pipe = tp.getCapability(Capabilities.ItemHandler.ITEM);
        assertEquals(128, pipe.getSlots());
        assertEquals(802, freq(pipe.getStackInSlot(1)));
        // The bucket is refused whole, and only one singularity from a stack of two is taken,
        // creating an entry labelled Anchor 3.
        assertEquals(1, pipe.insertItem(2, new ItemStack(Items.WATER_BUCKET), false).getCount());
        assertEquals(1, pipe.insertItem(2, sing(803, 2), false).getCount());
        // Extracting slot 0 removes the Home entry completely, while the stored selection index
        // stays at 1.
        assertEquals(801, freq(pipe.extractItem(0, 1, false)));
        assertEquals("=802,Anchor 3=803@1", anchors(tp));

        // Both the saved form and the network codec must give back the same entries and selection.
        var loaded = ItemStack.parse(RegistryAccess.EMPTY, tp.save(RegistryAccess.EMPTY)).orElseThrow();
        var buf = new RegistryFriendlyByteBuf(RegistryAccess.EMPTY);
        ItemStack.STREAM_CODEC.encode(buf, tp);
        var sent = ItemStack.STREAM_CODEC.decode(buf);
        assertEquals(anchors(tp), anchors(loaded));
        assertEquals(anchors(tp), anchors(sent));
    }
}
