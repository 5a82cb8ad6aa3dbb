/*
 * Tests for the spatial drive gateway. open places it at G, uses it to open its screen and
 * shift-clicks a stack toward its single drive slot. A rising redstone signal deploys the cell's
 * plot into the spatial storage level and sends a nearby player in. The helpers from the
 * duplicator test build captured cells and read the screen. The tests cover the slot rule,
 * deployment, refusals, saving an emptied pocket back into the cell once the grace time passes,
 * and breaking the gateway while active.
 */
package com.selrevia.ae2craftingmodules.spatial;

import static com.selrevia.ae2craftingmodules.Ae2craftingmodules.*;
import static com.selrevia.ae2craftingmodules.spatial.SpatialDriveDuplicatorTest.*;
import static org.junit.jupiter.api.Assertions.*;

import appeng.api.ids.AEComponents;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.spatial.SpatialStoragePlotManager;

import com.selrevia.ae2craftingmodules.TestWorld;
import com.selrevia.ae2craftingmodules.blockentity.SpatialInputBlockEntity;
import com.selrevia.ae2craftingmodules.blockentity.SpatialOutputBlockEntity;
import com.selrevia.ae2craftingmodules.client.SpatialDriveGatewayScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

public class SpatialDriveGatewayTest {
    /**
     * A player at 0.5, 64, 0.5 counts as near this position and one at 9.5, 64, 0.5 does not.
     */
    static final BlockPos G = new BlockPos(2, 64, 0);
    final TestWorld w = new TestWorld();
    /**
     * The level that a deployed plot is built in and that a sent player ends up in.
     */
    final ServerLevel spatial = SpatialStoragePlotManager.INSTANCE.getLevel();

    /**
     * With one drive slot followed by the 27 main inventory slots, menu slot 28 is player index 0.
     */
    void open(ItemStack cell) {
        w.place(G, SPATIAL_DRIVE_GATEWAY.get());
        w.use(G);
        assertInstanceOf(SpatialDriveGatewayScreen.class, Minecraft.getInstance().screen);
        w.player.getInventory().items.set(0, cell);
        w.click(28, 0, ClickType.QUICK_MOVE);
    }

    /**
     * Lowering the signal first and ticking after each change gives a fresh rising edge even when
     * the signal was already high.
     */
    void pulse() {
        w.level.setNeighborSignal(G, false);
        w.tick(1);
        w.level.setNeighborSignal(G, true);
        w.tick(1);
    }

    ItemStack drive() {
        return w.player.containerMenu.slots.get(0).getItem();
    }

    @Test
    void usingOpensScreenAndTheSlotTakesOneSpatialCell() {
        // The non-cell item stays at index 0, the small cell fills the slot and the large cell
        // then finds it taken.
        open(new ItemStack(SPATIAL_INPUT_ITEM.get()));
        var inv = w.player.getInventory().items;
        inv.set(1, new ItemStack(AEItems.SPATIAL_CELL2.asItem()));
        inv.set(2, new ItemStack(AEItems.SPATIAL_CELL16.asItem()));
        w.click(29, 0, ClickType.QUICK_MOVE);
        w.click(30, 0, ClickType.QUICK_MOVE);
        assertSame(AEItems.SPATIAL_CELL2.asItem(), w.client.containerMenu.slots.get(0).getItem().getItem());
        assertFalse(inv.get(0).isEmpty() || inv.get(2).isEmpty());
        assertTrue(inv.get(1).isEmpty());
        assertTrue(shown().contains("Inactive"));
    }

    @Test
    void risingSignalDeploysThePlotAndMovesTheNearPlayerIn() {
        ItemStack cell = store(w, AEItems.SPATIAL_CELL16.asItem(), 3, SPATIAL_OUTPUT.get(), SPATIAL_INPUT.get());
        open(cell);
        // One tick after the rising edge the player already stands in the spatial level on the
        // captured output, with the input one block east.
        w.level.setNeighborSignal(G, true);
        w.tick(1);
        assertSame(spatial, w.player.level());
        BlockPos p = w.player.blockPosition();
        assertInstanceOf(SpatialOutputBlockEntity.class, spatial.getBlockEntity(p.below()));
        assertInstanceOf(SpatialInputBlockEntity.class, spatial.getBlockEntity(p.offset(1, -1, 0)));
        assertEquals("Entered the spatial drive", w.player.actionBarMessages().get(0).getString());
        String text = shown();
        assertTrue(text.contains("Active") && text.contains("Plot " + cell.get(AEComponents.SPATIAL_PLOT_INFO).id()), text);
        // Five more ticks must not send the player back.
        w.tick(5);
        assertSame(spatial, w.player.level());
    }

    @Test
    void withoutCellPlayerOrSafeSpotNothingMovesAndTheIssueShows() {
        open(ItemStack.EMPTY);
        w.level.setNeighborSignal(G, true);
        w.tick(1);
        assertTrue(shown().contains("Insert a spatial"));
        w.player.getInventory().items.set(0, store(w, AEItems.SPATIAL_CELL16.asItem(), 1, SPATIAL_OUTPUT.get(), SPATIAL_INPUT.get()));
        w.click(28, 0, ClickType.QUICK_MOVE);
        // Too far away, so nothing is sent.
        w.player.setPos(9.5, 64, 0.5);
        pulse();
        assertTrue(shown().contains("No player to send"));
        // Near now, but the cell was captured with height 1 rather than 3 and there is nowhere to
        // stand; the player stays and the cell keeps its plot.
        w.player.setPos(0.5, 64, 0.5);
        pulse();
        assertTrue(shown().contains("No safe place to enter"));
        assertSame(w.level, w.player.level());
        assertPlot(drive(), SpatialInputBlockEntity.class);
    }

    @Test
    void emptyPocketIsSavedIntoTheCellAfterTheGraceTimeWhileTheSlotStaysLocked() {
        // A blank cell deploys as a fresh pocket with a matrix frame under the player.
        open(new ItemStack(AEItems.SPATIAL_CELL2.asItem()));
        w.level.setNeighborSignal(G, true);
        w.tick(1);
        BlockPos p = w.player.blockPosition();
        assertSame(AEBlocks.MATRIX_FRAME.block(), spatial.getBlockState(p.below()).getBlock());
        spatial.setBlock(p.above(), SPATIAL_OUTPUT.get().defaultBlockState(), 3);
        ((SpatialOutputBlockEntity) spatial.getBlockEntity(p.above())).getRuntimeInventory().insertStack(new ItemStack(SPATIAL_INPUT_ITEM.get(), 7));
        // Leaving the pocket starts the grace time; 50 ticks later the gateway is still active.
        w.player.teleportTo(w.level, 0.5, 64, 0.5, 0, 0);
        w.tick(50);
        w.use(G);
        assertTrue(shown().contains("Active"));
        // Neither a pickup nor a shift-click may take the cell while the pocket is open.
        w.click(0, 0, ClickType.PICKUP);
        w.click(0, 0, ClickType.QUICK_MOVE);
        assertTrue(w.player.containerMenu.getCarried().isEmpty() && !drive().isEmpty());
        // After 60 more ticks the pocket has been saved and the gateway is inactive; the 7 items
        // placed in it must be found within the cell's new plot.
        w.tick(60);
        assertTrue(shown().contains("Inactive"));
        ItemStack cell = drive();
        BlockPos o = SpatialStoragePlotManager.INSTANCE.getPlotOrigin(cell.get(AEComponents.SPATIAL_PLOT_INFO).id());
        int found = 0;
        for (BlockPos q : BlockPos.betweenClosed(o, o.offset(1, 1, 1))) {
            if (spatial.getBlockEntity(q) instanceof SpatialOutputBlockEntity out) {
                found += out.getRuntimeInventory().countMatching(new ItemStack(SPATIAL_INPUT_ITEM.get()));
            }
        }
        assertEquals(7, found);
        // Once inactive, the slot gives the cell up again.
        w.click(0, 0, ClickType.QUICK_MOVE);
        assertTrue(drive().isEmpty());
    }

    @Test
    void breakingWhileActiveMovesPlayersOutSavesThePocketAndDropsTheCell() {
        open(store(w, AEItems.SPATIAL_CELL16.asItem(), 3, SPATIAL_OUTPUT.get(), SPATIAL_INPUT.get()));
        w.level.setNeighborSignal(G, true);
        w.tick(1);
        assertSame(spatial, w.player.level());
        // Placed above the player's head, which is plot height 2, where the final check expects it
        // after saving.
        spatial.setBlock(w.player.blockPosition().above(), SPATIAL_INPUT.get().defaultBlockState(), 3);
        w.level.removeBlock(G, false);
        assertSame(w.level, w.player.level());
        // The player comes back centred one block above the gateway.
        assertTrue(w.player.distanceToSqr(2.5, 65, 0.5) < 1);
        var drops = w.level.getEntitiesOfClass(ItemEntity.class, new AABB(0, 60, -3, 5, 70, 3));
        // The cell is the only drop, and it holds the saved pocket.
        assertEquals(1, drops.size());
        ItemStack cell = drops.get(0).getItem();
        assertPlot(cell, SpatialInputBlockEntity.class);
        assertInstanceOf(SpatialInputBlockEntity.class, plotEntity(cell, 0, 2));
    }
}
