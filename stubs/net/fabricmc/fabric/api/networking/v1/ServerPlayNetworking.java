// Stand-in for Fabric's ServerPlayNetworking: server receivers by payload type, and sending to a player's client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> HANDLERS = new HashMap<>();
    /** Where the decoded copy of each sent payload goes (set by the launcher). */
    public static BiConsumer<ServerPlayer, CustomPacketPayload> clientSink;

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().isRegistered(type.id())) {
            throw new IllegalArgumentException("Cannot register handler: no serverbound payload type " + type.id());
        }
        return HANDLERS.putIfAbsent(type.id(), handler) == null;
    }

    /**
     * This query exists only in this stub; the client stub's canSend relies on it.
     */
    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return HANDLERS.containsKey(type.id());
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.clientboundPlay().roundTrip(payload);
        if (clientSink != null) clientSink.accept(player, copy);
    }

    /** A payload from the player's client: decoded from its bytes and handed to the registered receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer from, CustomPacketPayload payload) {
        // This entry point has no Fabric counterpart: payloads arrive here after a codec round
        // trip, not over a connection.
        CustomPacketPayload copy = PayloadTypeRegistry.serverboundPlay().roundTrip(payload);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) HANDLERS.get(copy.type().id());
        if (handler == null) throw new IllegalStateException("No receiver for " + copy.type().id());
        handler.receive(copy, new Context() {
            @Override public ServerPlayer player() { return from; }
            @Override public MinecraftServer server() { return from.getServer(); }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Fabric's Context also has responseSender(); this one has only player() and server().
     */
    public interface Context {
        ServerPlayer player();

        MinecraftServer server();
    }
}
