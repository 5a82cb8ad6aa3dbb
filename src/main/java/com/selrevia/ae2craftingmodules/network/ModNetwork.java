/*
 * Carries four client-to-server requests: setting an item or fluid ghost slot in a spatial menu,
 * renaming an advanced teleporter entry, and cycling the teleporter's selection. Client code calls
 * a send method, which builds a payload record; the record's stream codec writes it, and the
 * server decodes it and runs the matching handler. Each handler first requires a server player,
 * then checks that the open menu or held item matches the request before changing anything.
 * Compact constructors normalise fields, so client-built and server-decoded payloads get the same
 * cleanup.
 */
package com.selrevia.ae2craftingmodules.network;

import com.selrevia.ae2craftingmodules.Ae2craftingmodules;
import com.selrevia.ae2craftingmodules.item.AdvancedQuantumEntanglementTeleporterItem;
import com.selrevia.ae2craftingmodules.item.AdvancedTeleporterData;
import com.selrevia.ae2craftingmodules.menu.AdvancedQuantumEntanglementTeleporterMenu;
import com.selrevia.ae2craftingmodules.menu.SpatialFluidInputMenu;
import com.selrevia.ae2craftingmodules.menu.SpatialInputMenu;
import com.selrevia.ae2craftingmodules.menu.SpatialOutputMenu;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class ModNetwork {
    private ModNetwork() {
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under this version string, so a change to any codec's
        // wire layout should go together with a new version.
        PayloadRegistrar registrar = event.registrar("1");
        // playToServer registers each type for client-to-server traffic only, pairing it with its
        // codec and its handler.
        registrar.playToServer(SetItemGhostPayload.TYPE, SetItemGhostPayload.STREAM_CODEC, ModNetwork::handleSetItemGhost);
        registrar.playToServer(SetFluidGhostPayload.TYPE, SetFluidGhostPayload.STREAM_CODEC, ModNetwork::handleSetFluidGhost);
        registrar.playToServer(SetAdvancedTeleporterLabelPayload.TYPE, SetAdvancedTeleporterLabelPayload.STREAM_CODEC, ModNetwork::handleSetAdvancedTeleporterLabel);
        registrar.playToServer(CycleAdvancedTeleporterPayload.TYPE, CycleAdvancedTeleporterPayload.STREAM_CODEC, ModNetwork::handleCycleAdvancedTeleporter);
    }

    /**
     * The record constructor copies the stack, so later changes to the caller's stack do not alter
     * what is sent.
     */
    public static void sendSetItemGhost(BlockPos pos, int slot, ItemStack stack) {
        PacketDistributor.sendToServer(new SetItemGhostPayload(pos, slot, stack));
    }

    public static void sendSetFluidGhost(BlockPos pos, int slot, FluidStack stack) {
        PacketDistributor.sendToServer(new SetFluidGhostPayload(pos, slot, stack));
    }

    public static void sendSetAdvancedTeleporterLabel(InteractionHand hand, int index, String label) {
        PacketDistributor.sendToServer(new SetAdvancedTeleporterLabelPayload(hand, index, label));
    }

    public static void sendCycleAdvancedTeleporter(InteractionHand hand, int direction) {
        PacketDistributor.sendToServer(new CycleAdvancedTeleporterPayload(hand, direction));
    }

    /**
     * Mismatched requests are dropped silently. The input menu is tested before the output menu,
     * and the slot is passed on exactly as received.
     */
    private static void handleSetItemGhost(SetItemGhostPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        // Matching the menu's block position to the payload ties the request to the block whose
        // menu is actually open, so a packet naming another position does nothing.
        if (player.containerMenu instanceof SpatialInputMenu menu && menu.getBlockPos().equals(payload.pos())) {
            menu.setGhostStack(payload.slot(), payload.stack());
        } else if (player.containerMenu instanceof SpatialOutputMenu outputMenu && outputMenu.getBlockPos().equals(payload.pos())) {
            outputMenu.setGhostStack(payload.slot(), payload.stack());
        }
    }

    /**
     * Fluid counterpart of the item handler; only a SpatialFluidInputMenu at the same position
     * accepts it.
     */
    private static void handleSetFluidGhost(SetFluidGhostPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        if (player.containerMenu instanceof SpatialFluidInputMenu menu && menu.getBlockPos().equals(payload.pos())) {
            menu.setConfiguredFluid(payload.slot(), payload.stack());
        }
    }

    private static void handleSetAdvancedTeleporterLabel(SetAdvancedTeleporterLabelPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        // The teleporter menu is matched by the hand it reports rather than by a position, and the
        // index is forwarded unchecked.
        if (player.containerMenu instanceof AdvancedQuantumEntanglementTeleporterMenu menu && menu.getHand() == payload.hand()) {
            menu.setLabel(payload.index(), payload.label());
        }
    }

    /**
     * Unlike the other handlers, this one needs no open menu: it works on the stack in the given
     * hand and reports the result in the action bar.
     */
    private static void handleCycleAdvancedTeleporter(CycleAdvancedTeleporterPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }

        ItemStack stack = player.getItemInHand(payload.hand());
        // Guards against the hand no longer holding the teleporter, for example after the player
        // swapped items before the packet arrived.
        if (!stack.is(Ae2craftingmodules.ADVANCED_QUANTUM_ENTANGLEMENT_TELEPORTER_ITEM.get())) {
            return;
        }

        // cycle returns the data to keep, and the stack only changes once setData stores it back.
        AdvancedTeleporterData current = AdvancedQuantumEntanglementTeleporterItem.getData(stack);
        AdvancedTeleporterData next = current.cycle(payload.direction());
        AdvancedQuantumEntanglementTeleporterItem.setData(stack, next);

        Optional<AdvancedTeleporterData.Entry> selected = next.selectedEntry();
        // An empty selection after cycling produces the no-anchor message instead of a name.
        if (selected.isEmpty()) {
            player.displayClientMessage(Component.translatable("message.ae2craftingmodules.advanced_teleporter.no_anchor"), true);
        } else {
            // A blank label, such as "" or "   ", falls back to labelForDisplay for the selected
            // index; otherwise the stored label is shown as is.
            String label = selected.get().label().isBlank() ? next.labelForDisplay(next.selectedIndex()) : selected.get().label();
            player.displayClientMessage(
                Component.translatable("message.ae2craftingmodules.advanced_teleporter.selected", label),
                true
            );
        }
    }

    public record SetItemGhostPayload(BlockPos pos, int slot, ItemStack stack) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetItemGhostPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(Ae2craftingmodules.MODID, "set_item_ghost")
        );

        /**
         * Wire layout is block position, var-int slot, then an optional item stack; decode must
         * read fields in exactly the order encode writes them. The optional codec lets an empty
         * stack be sent.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SetItemGhostPayload> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public SetItemGhostPayload decode(RegistryFriendlyByteBuf buffer) {
                BlockPos pos = buffer.readBlockPos();
                int slot = buffer.readVarInt();
                ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
                return new SetItemGhostPayload(pos, slot, stack);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, SetItemGhostPayload payload) {
                buffer.writeBlockPos(payload.pos());
                buffer.writeVarInt(payload.slot());
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.stack());
            }
        };

        /**
         * Runs for both the sending and the decoded instance. immutable() detaches a mutable
         * BlockPos from the caller, and copy() gives the payload its own stack. A null pos or
         * stack would throw here.
         */
        public SetItemGhostPayload {
            pos = pos.immutable();
            stack = stack.copy();
        }

        /**
         * The returned TYPE is the id the registrar uses to route this payload to its handler.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SetFluidGhostPayload(BlockPos pos, int slot, FluidStack stack) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetFluidGhostPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(Ae2craftingmodules.MODID, "set_fluid_ghost")
        );

        /**
         * Same layout as the item payload, with FluidStack's optional codec in place of the item
         * stack codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SetFluidGhostPayload> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public SetFluidGhostPayload decode(RegistryFriendlyByteBuf buffer) {
                BlockPos pos = buffer.readBlockPos();
                int slot = buffer.readVarInt();
                FluidStack stack = FluidStack.OPTIONAL_STREAM_CODEC.decode(buffer);
                return new SetFluidGhostPayload(pos, slot, stack);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, SetFluidGhostPayload payload) {
                buffer.writeBlockPos(payload.pos());
                buffer.writeVarInt(payload.slot());
                FluidStack.OPTIONAL_STREAM_CODEC.encode(buffer, payload.stack());
            }
        };

        /**
         * Same detaching as the item payload: an immutable position and a copied fluid stack.
         */
        public SetFluidGhostPayload {
            pos = pos.immutable();
            stack = stack.copy();
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SetAdvancedTeleporterLabelPayload(InteractionHand hand, int index, String label) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetAdvancedTeleporterLabelPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(Ae2craftingmodules.MODID, "set_advanced_teleporter_label")
        );

        /**
         * Layout is the hand as an enum ordinal, a var-int index, then the label string.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SetAdvancedTeleporterLabelPayload> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public SetAdvancedTeleporterLabelPayload decode(RegistryFriendlyByteBuf buffer) {
                InteractionHand hand = buffer.readEnum(InteractionHand.class);
                int index = buffer.readVarInt();
                // readUtf rejects a string longer than MAX_LABEL_LENGTH, matching the limit encode
                // writes with.
                String label = buffer.readUtf(AdvancedTeleporterData.MAX_LABEL_LENGTH);
                return new SetAdvancedTeleporterLabelPayload(hand, index, label);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, SetAdvancedTeleporterLabelPayload payload) {
                buffer.writeEnum(payload.hand());
                buffer.writeVarInt(payload.index());
                // writeUtf throws if the label exceeds MAX_LABEL_LENGTH after the constructor's
                // cleanup.
                buffer.writeUtf(payload.label(), AdvancedTeleporterData.MAX_LABEL_LENGTH);
            }
        };

        public SetAdvancedTeleporterLabelPayload {
            // Cleaning happens on the client before encoding and again on the server after
            // decoding, since both paths go through this constructor.
            label = AdvancedTeleporterData.cleanLabel(label);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CycleAdvancedTeleporterPayload(InteractionHand hand, int direction) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CycleAdvancedTeleporterPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(Ae2craftingmodules.MODID, "cycle_advanced_teleporter")
        );

        public static final StreamCodec<RegistryFriendlyByteBuf, CycleAdvancedTeleporterPayload> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public CycleAdvancedTeleporterPayload decode(RegistryFriendlyByteBuf buffer) {
                // Java evaluates arguments left to right, so the hand is read before the
                // direction, matching encode's order.
                return new CycleAdvancedTeleporterPayload(buffer.readEnum(InteractionHand.class), buffer.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, CycleAdvancedTeleporterPayload payload) {
                buffer.writeEnum(payload.hand());
                buffer.writeVarInt(payload.direction());
            }
        };

        // Normalize any direction to a single step backward or forward
        public CycleAdvancedTeleporterPayload {
            // Examples: -5 becomes -1, 0 becomes 1, 7 becomes 1; zero therefore counts as forward.
            direction = direction < 0 ? -1 : 1;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
