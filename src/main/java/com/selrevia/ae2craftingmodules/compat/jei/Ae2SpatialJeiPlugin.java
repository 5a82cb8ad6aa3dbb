/*
 * Lets JEI drop dragged items and fluids onto this mod's spatial screens as ghost configuration
 * entries. The plugin gives JEI one handler for each screen class. For the two endpoint screens,
 * the item handler makes a drop target for each GhostResourceSlot in the menu. For the fluid input
 * screen, the fluid handler makes one target for each config slot, placed at positions the screen
 * reports. Dropping an ingredient sends a copy of it, with the slot index, back to the screen.
 * Neither handler keeps state between drags.
 */
package com.selrevia.ae2craftingmodules.compat.jei;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.blockentity.SpatialFluidInputBlockEntity;
import com.selrevia.ae2craftingmodules.client.SpatialEndpointScreen;
import com.selrevia.ae2craftingmodules.client.SpatialFluidInputScreen;
import com.selrevia.ae2craftingmodules.menu.GhostResourceSlot;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

@JeiPlugin
public class Ae2SpatialJeiPlugin implements IModPlugin {
    /**
     * JEI uses this id to identify the plugin, so it must stay the same across runs; the namespace
     * is the mod id.
     */
    private static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath(Ae2craftingmodules.MODID, "jei_plugin");

    @Override
    public ResourceLocation getPluginUid() {
        return UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // JEI picks a handler by screen class, so the Input and Output screens are registered
        // separately but share the same generic item handler.
        registration.addGhostIngredientHandler(SpatialEndpointScreen.Input.class, new ItemGhostHandler<>());
        registration.addGhostIngredientHandler(SpatialEndpointScreen.Output.class, new ItemGhostHandler<>());
        registration.addGhostIngredientHandler(SpatialFluidInputScreen.class, new FluidGhostHandler());
    }

    private static class ItemGhostHandler<T extends SpatialEndpointScreen<?>> implements IGhostIngredientHandler<T> {
        @Override
        public <I> List<Target<I>> getTargetsTyped(T gui, ITypedIngredient<I> ingredient, boolean doStart) {
            // A fluid or other non-item ingredient gives null here, and the early empty list tells
            // JEI this screen has no targets for it.
            var stack = ingredient.getCastIngredient(VanillaTypes.ITEM_STACK);
            if (stack == null || stack.isEmpty()) {
                return List.of();
            }

            List<Target<I>> targets = new ArrayList<>();
            for (var slot : gui.getMenu().slots) {
                if (!(slot instanceof GhostResourceSlot)) {
                    continue;
                }
                // The target needs the slot's position in the menu's slot list, because that index
                // is what acceptGhostItem receives; it is held in a local because the anonymous
                // class can only capture effectively final values.
                int menuSlot = gui.getMenu().slots.indexOf(slot);
                // Slot x and y are relative to the GUI origin, so adding the screen offsets gives
                // absolute coordinates: with screenLeft 100 and slot.x 8 the target starts at x
                // 108, covering a 16 by 16 slot.
                Rect2i area = new Rect2i(gui.screenLeft() + slot.x, gui.screenTop() + slot.y, 16, 16);
                targets.add(new Target<>() {
                    @Override
                    public Rect2i getArea() {
                        return area;
                    }

                    @Override
                    public void accept(I ingredient) {
                        if (ingredient instanceof ItemStack ghost && !ghost.isEmpty()) {
                            // A copy is passed so the screen never holds the stack instance owned
                            // by JEI.
                            gui.acceptGhostItem(menuSlot, ghost.copy());
                        }
                    }
                });
            }
            return targets;
        }

        @Override
        public void onComplete() {
        }
    }

    private static class FluidGhostHandler implements IGhostIngredientHandler<SpatialFluidInputScreen> {
        @Override
        public <I> List<Target<I>> getTargetsTyped(
                SpatialFluidInputScreen gui,
                ITypedIngredient<I> ingredient,
                boolean doStart
        ) {
            var stack = ingredient.getCastIngredient(NeoForgeTypes.FLUID_STACK);
            if (stack == null || stack.isEmpty()) {
                return List.of();
            }

            List<Target<I>> targets = new ArrayList<>();
            // Targets come from the block entity's config slot count and the screen's layout
            // methods, not from menu slots, so each index from 0 to CONFIG_SLOTS minus one gets
            // exactly one target.
            for (int slot = 0; slot < SpatialFluidInputBlockEntity.CONFIG_SLOTS; slot++) {
                // The loop counter changes each pass, so a per-iteration copy is captured by the
                // anonymous target.
                int targetSlot = slot;
                Rect2i area = new Rect2i(
                        gui.screenLeft() + gui.configuredSlotX(slot),
                        gui.screenTop() + gui.configuredSlotY(slot),
                        16,
                        16
                );
                targets.add(new Target<>() {
                    @Override
                    public Rect2i getArea() {
                        return area;
                    }

                    @Override
                    public void accept(I ingredient) {
                        if (ingredient instanceof FluidStack ghost && !ghost.isEmpty()) {
                            // As with items, a copy keeps JEI's fluid stack apart from the one
                            // stored as the ghost value.
                            gui.acceptGhostFluid(targetSlot, ghost.copy());
                        }
                    }
                });
            }
            return targets;
        }

        @Override
        public void onComplete() {
        }
    }
}
