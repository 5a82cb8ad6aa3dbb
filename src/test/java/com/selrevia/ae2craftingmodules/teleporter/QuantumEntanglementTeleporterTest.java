/*
 * Exercises the entanglement teleporter item in a TestWorld with a client player. One test drives
 * the item's screen by clicks to show that its one slot takes a single singularity that carries a
 * frequency, on plain use and on sneak-use. Another places chambers in two levels and checks where
 * a stored frequency sends the player, each use's result, the pause after a teleport and the
 * failure messages. The last checks tooltip lines and the item-handler capability against the same
 * stored singularity.
 */
package com.selrevia.ae2craftingmodules.teleporter;

import static org.junit.jupiter.api.Assertions.*;

import appeng.api.features.Locatables;
import appeng.api.ids.AEComponents;
import appeng.blockentity.qnb.QuantumBridgeBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.me.cluster.implementations.QuantumCluster;
import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.TestWorld;
import com.selrevia.ae2craftingmodules.client.QuantumEntanglementTeleporterScreen;
import com.selrevia.ae2craftingmodules.item.QuantumEntanglementTeleporterItem;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.Test;

class QuantumEntanglementTeleporterTest {
    /**
     * The frequency lives in the ENTANGLED_SINGULARITY_ID component; a plain singularity stack,
     * like the one put in inventory slot 11 below, has none.
     */
    static ItemStack sing(long f, int n) {
        var s = new ItemStack(AEItems.QUANTUM_ENTANGLED_SINGULARITY, n);
        s.set(AEComponents.ENTANGLED_SINGULARITY_ID, f);
        return s;
    }

    /**
     * -1 stands for a stack without the component, so it cannot be mistaken for a stored frequency
     * of 0.
     */
    static long freq(ItemStack s) {
        return s.getOrDefault(AEComponents.ENTANGLED_SINGULARITY_ID, -1L);
    }

    /** A link chamber holding a singularity of frequency f; registered as a bridge under key when key != 0. */
    static void chamber(ServerLevel level, BlockPos pos, long f, long key) {
        // Flag 3 updates neighbours and sends the change to clients; the cast on the next line
        // relies on QUANTUM_LINK creating a QuantumBridgeBlockEntity.
        level.setBlock(pos, AEBlocks.QUANTUM_LINK.block().defaultBlockState(), 3);
        var be = (QuantumBridgeBlockEntity) level.getBlockEntity(pos);
        be.setSingularity(sing(f, 1));
        // With key 0 the chamber only holds its singularity and is kept out of the bridge
        // registry, which stores entries by the given level's dimension.
        if (key != 0) {
            Locatables.quantumNetworkBridges().register(level, key, new QuantumCluster(be));
        }
    }

    static String bar(TestWorld w) {
        var m = w.player.actionBarMessages();
        // An empty string when no message was shown yet, otherwise the text of the most recent
        // one.
        return m.isEmpty() ? "" : m.get(m.size() - 1).getString();
    }

    static InteractionResult use(TestWorld w, InteractionHand hand) {
        // Goes through the client game mode, as a real use would, so screens open on the client
        // and the player's result comes back.
        return Minecraft.getInstance().gameMode.useItem(w.client, hand);
    }

    static ServerLevel other(TestWorld w) {
        return w.server.createLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("t7", "other")));
    }

    @Test
    void useOpensSlotThatTakesOneValidSingularity() {
        var w = new TestWorld();
        var tp = new ItemStack(Ae2craftingmodules.QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM.get());
        w.player.setItemInHand(InteractionHand.MAIN_HAND, tp);
        var inv = w.player.getInventory();
        // Menu slots 1 to 4 match these inventory slots 9 to 12, as the assertions below confirm.
        inv.setItem(9, sing(7, 2));
        inv.setItem(10, new ItemStack(Items.WATER_BUCKET));
        inv.setItem(11, new ItemStack(AEItems.QUANTUM_ENTANGLED_SINGULARITY));
        inv.setItem(12, sing(8, 1));

        use(w, InteractionHand.MAIN_HAND);
        assertInstanceOf(QuantumEntanglementTeleporterScreen.class, Minecraft.getInstance().screen);
        // Slot 0 is the teleporter's own slot; shift-clicking the bucket or the unkeyed
        // singularity, or carrying the bucket onto slot 0, must all leave it empty.
        w.click(2, 0, ClickType.QUICK_MOVE);
        w.click(3, 0, ClickType.QUICK_MOVE);
        w.click(2, 0, ClickType.PICKUP);
        w.click(0, 0, ClickType.PICKUP);
        assertTrue(QuantumEntanglementTeleporterItem.getStoredSingularity(tp).isEmpty());
        w.click(2, 0, ClickType.PICKUP);
        // Of the stack of two only one moves, so the stored stack has count 1 and inventory slot 9
        // keeps the other.
        w.click(1, 0, ClickType.QUICK_MOVE);
        assertEquals(7, freq(QuantumEntanglementTeleporterItem.getStoredSingularity(tp)));
        assertEquals(1, QuantumEntanglementTeleporterItem.getStoredSingularity(tp).getCount());
        assertEquals(1, inv.getItem(9).getCount());
        assertEquals(Items.WATER_BUCKET, inv.getItem(10).getItem());
        assertTrue(inv.getItem(11).is(AEItems.QUANTUM_ENTANGLED_SINGULARITY.asItem()));

        Minecraft.getInstance().screen.onClose();
        w.player.setShiftKeyDown(true);
        use(w, InteractionHand.MAIN_HAND);
        assertInstanceOf(QuantumEntanglementTeleporterScreen.class, Minecraft.getInstance().screen);
        // Pick up the stored 7, click the frequency 8 slot to swap it onto the cursor, then drop 8
        // into slot 0, so the two trade places.
        w.click(0, 0, ClickType.PICKUP);
        w.click(4, 0, ClickType.PICKUP);
        w.click(0, 0, ClickType.PICKUP);
        assertEquals(8, freq(QuantumEntanglementTeleporterItem.getStoredSingularity(tp)));
        assertEquals(7, freq(inv.getItem(12)));
    }

    @Test
    void useTeleportsToThePairedChamberInAnyLevel() {
        var w = new TestWorld();
        var nether = other(w);
        // Both chambers in this level stay out of the registry; only the second level's chamber is
        // registered, under -701, its own frequency.
        chamber(w.level, new BlockPos(30, 64, 30), 701, 0);
        chamber(w.level, new BlockPos(100, 64, 100), 702, 0);
        chamber(nether, new BlockPos(-40, 10, 8), -701, -701);
        var tp = new ItemStack(Ae2craftingmodules.QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM.get());
        w.player.setItemInHand(InteractionHand.MAIN_HAND, tp);
        Item item = tp.getItem();

        tp.set(Ae2craftingmodules.QUANTUM_TELEPORTER_CONTENTS.get(), ItemContainerContents.fromItems(List.of(sing(701, 1))));
        // Frequency 701 reaches the registered chamber in the second level rather than the 701
        // chamber here, landing one block above it (y 10 to 11).
        assertEquals(InteractionResult.SUCCESS, use(w, InteractionHand.MAIN_HAND));
        assertSame(nether, w.player.level());
        assertEquals(new BlockPos(-40, 11, 8), w.player.blockPosition());
        assertEquals("Teleported to the paired quantum link chamber", bar(w));

        tp.set(Ae2craftingmodules.QUANTUM_TELEPORTER_CONTENTS.get(), ItemContainerContents.fromItems(List.of(sing(702, 1))));
        // Straight after a teleport a second use gives PASS and leaves the player in place.
        assertEquals(InteractionResult.PASS, use(w, InteractionHand.MAIN_HAND));
        assertSame(nether, w.player.level());
        // Forty ticks later the item works again and frequency 702 brings the player to the
        // unregistered chamber in the first level, one block up.
        w.tick(40);
        use(w, InteractionHand.MAIN_HAND);
        assertSame(w.level, w.player.level());
        assertEquals(new BlockPos(100, 65, 100), w.player.blockPosition());

        w.tick(40);
        // Frequency 0 and a frequency with no chamber both fail, keep the player in place and
        // start no cooldown, but report different messages.
        for (long f : new long[] {0, 703}) {
            tp.set(Ae2craftingmodules.QUANTUM_TELEPORTER_CONTENTS.get(), ItemContainerContents.fromItems(List.of(sing(f, 1))));
            assertEquals(InteractionResult.FAIL, use(w, InteractionHand.MAIN_HAND));
            assertEquals(new BlockPos(100, 65, 100), w.player.blockPosition());
            assertFalse(w.player.getCooldowns().isOnCooldown(item));
            assertEquals(f == 0 ? "This singularity has no entanglement frequency" : "No paired quantum link chamber found", bar(w));
        }
    }

    @Test
    void tooltipAndPipeCapability() {
        new TestWorld();
        var tp = new ItemStack(Ae2craftingmodules.QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM.get());
        String hint = "Use to teleport to the paired chamber; sneak and use to insert a singularity";
        assertEquals(List.of("Quantum Entanglement Teleporter", "No entangled singularity inserted", hint), tip(tp));

        var pipe = tp.getCapability(Capabilities.ItemHandler.ITEM);
        assertEquals(1, pipe.insertItem(0, new ItemStack(Items.WATER_BUCKET), false).getCount());
        // insertItem returns what it did not take: the bucket comes back whole, only one of two
        // singularities is taken, and a full slot refuses another frequency.
        assertEquals(1, pipe.insertItem(0, sing(42, 2), false).getCount());
        assertEquals(1, pipe.insertItem(0, sing(43, 1), false).getCount());
        assertEquals("Linked to frequency 42", tip(tp).get(1));
        // Extracting through a fresh capability lookup gives back the stored 42 and empties the
        // slot, so the older handler then accepts 43.
        assertEquals(42, freq(tp.getCapability(Capabilities.ItemHandler.ITEM).extractItem(0, 1, false)));
        assertTrue(pipe.insertItem(0, sing(43, 1), false).isEmpty());
        assertEquals("Linked to frequency 43", tip(tp).get(1));
    }

    static List<String> tip(ItemStack s) {
        return s.getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL).stream().map(Component::getString).toList();
    }
}
