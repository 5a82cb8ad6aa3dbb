// Stand-in for NeoForge: the registered payload types, and delivery of a sent payload to its handler.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Registration<T>(String version, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
    }

    private record ServerContext(ServerPlayer serverPlayer) implements IPayloadContext {
        @Override
        public Player player() {
            return serverPlayer;
        }
    }

    private static final Map<ResourceLocation, Registration<?>> SERVERBOUND = new HashMap<>();

    // Loading the mod again (a new game in the same process) replaces the earlier registration.
    static <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type, String version,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        SERVERBOUND.put(type.id(), new Registration<>(version, codec, handler));
    }

    /**
     * Sends a payload from the client to the server player: encodes it with its registered codec,
     * decodes the bytes on the "server" and runs the handler with that player.
     */
    @SuppressWarnings("unchecked")
    public static void sendToServer(CustomPacketPayload payload, ServerPlayer player) {
        Registration<CustomPacketPayload> registration =
                (Registration<CustomPacketPayload>) SERVERBOUND.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to the server");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(player.level().registryAccess());
        registration.codec().encode(buffer, payload);
        CustomPacketPayload received = registration.codec().decode(buffer);
        registration.handler().handle(received, new ServerContext(player));
    }
}
