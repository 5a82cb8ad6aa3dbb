// Stand-in for NeoForge: sends payloads; to the server means straight to the joined server player's handler.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer player = Minecraft.getInstance().getServerPlayer();
        if (player == null) {
            throw new IllegalStateException("The client has not joined a server");
        }
        // NeoForge sends over the client connection; here the handler runs synchronously, right
        // now.
        NetworkRegistry.sendToServer(payload, player);
        for (CustomPacketPayload other : payloads) {
            NetworkRegistry.sendToServer(other, player);
        }
    }
}
