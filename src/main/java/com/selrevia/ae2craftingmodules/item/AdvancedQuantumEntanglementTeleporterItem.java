/*
 * Adds a version of the teleporter that stores a list of labelled singularity anchors in an
 * AdvancedTeleporterData component, where the base item holds one slot. On the server, sneak-use
 * opens the anchor menu. A normal use takes the selected anchor's singularity, checks it, and
 * passes it to the inherited teleportToPairedChamber. A 40-tick cooldown is set only when that
 * teleport succeeds. The static helpers read and write the component, and the tooltip and
 * selectedLabel use the same label fallback.
 */
package com.selrevia.ae2craftingmodules.item;

import appeng.api.ids.AEComponents;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.inventory.AdvancedTeleporterItemHandler;
import com.selrevia.ae2craftingmodules.menu.AdvancedQuantumEntanglementTeleporterMenu;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class AdvancedQuantumEntanglementTeleporterItem extends QuantumEntanglementTeleporterItem {
    public AdvancedQuantumEntanglementTeleporterItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        // The client only reports success. All the logic below runs on the server, which is why
        // the player can be cast to ServerPlayer.
        if (level.isClientSide()) {
            return InteractionResultHolder.sidedSuccess(stack, true);
        }

        // Sneaking always opens the menu. Unlike the base item, a normal use with no anchor fails
        // with a message instead of opening the menu.
        if (player.isShiftKeyDown()) {
            openInventory((ServerPlayer) player, hand);
            return InteractionResultHolder.success(stack);
        }

        var data = getData(stack);
        // selectedEntry falls back to the first entry holding a singularity, so this is empty only
        // when no entry holds one.
        var selected = data.selectedEntry();
        if (selected.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.ae2craftingmodules.advanced_teleporter.no_anchor"), true);
            return InteractionResultHolder.fail(stack);
        }

        var singularity = selected.get().singularity();
        // Frequency 0 is rejected later, inside teleportToPairedChamber, so both failure paths
        // show a message.
        if (!isValidEntangledSingularity(singularity)) {
            player.displayClientMessage(Component.translatable("message.ae2craftingmodules.teleporter.invalid_singularity"), true);
            return InteractionResultHolder.fail(stack);
        }

        if (teleportToPairedChamber((ServerPlayer) player, singularity)) {
            // A failed attempt sets no cooldown and can be retried at once.
            player.getCooldowns().addCooldown(this, 40);
            return InteractionResultHolder.success(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        var data = getData(stack);
        var selected = data.selectedEntry();
        if (selected.isEmpty()) {
            lines.add(Component.translatable("item.ae2craftingmodules.advanced_quantum_entanglement_teleporter.empty"));
        } else {
            var entry = selected.get();
            var frequency = entry.singularity().getOrDefault(AEComponents.ENTANGLED_SINGULARITY_ID, 0L);
            // The constructor clamps selectedIndex onto a filled entry whenever one exists, so
            // selectedIndex matches the entry returned above.
            var label = entry.label().isBlank() ? data.labelForDisplay(data.selectedIndex()) : entry.label();
            lines.add(Component.translatable(
                    "item.ae2craftingmodules.advanced_quantum_entanglement_teleporter.selected",
                    label,
                    frequency));
        }
        // Only entries holding a singularity are counted. Label-only entries are not included.
        lines.add(Component.translatable(
                "item.ae2craftingmodules.advanced_quantum_entanglement_teleporter.count",
                data.filledCount(),
                AdvancedTeleporterData.MAX_ENTRIES));
        lines.add(Component.translatable("item.ae2craftingmodules.advanced_quantum_entanglement_teleporter.hint"));
    }

    public static AdvancedTeleporterItemHandler createAdvancedInventory(ItemStack stack) {
        return new AdvancedTeleporterItemHandler(stack);
    }

    public static AdvancedTeleporterData getData(ItemStack stack) {
        return stack.getOrDefault(Ae2craftingmodules.ADVANCED_QUANTUM_TELEPORTER_DATA.get(), AdvancedTeleporterData.EMPTY);
    }

    public static void setData(ItemStack stack, AdvancedTeleporterData data) {
        stack.set(Ae2craftingmodules.ADVANCED_QUANTUM_TELEPORTER_DATA.get(), data);
    }

    /**
     * Returns an empty string when no entry holds a singularity.
     */
    public static String selectedLabel(ItemStack stack) {
        var data = getData(stack);
        return data.selectedEntry()
                .map(entry -> entry.label().isBlank() ? data.labelForDisplay(data.selectedIndex()) : entry.label())
                .orElse("");
    }

    private void openInventory(ServerPlayer player, InteractionHand hand) {
        // The hand is also written into the opening packet, so the client side receives the same
        // hand the server menu is built with.
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new AdvancedQuantumEntanglementTeleporterMenu(containerId, inventory, hand),
                Component.translatable("container.ae2craftingmodules.advanced_quantum_entanglement_teleporter")),
                buffer -> buffer.writeEnum(hand));
    }
}
