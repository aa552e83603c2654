// Stand-in for Fabric's ClientPlayNetworking: client receivers by payload type; payloads to and from the server in the
// same process, always through their codecs as bytes.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> HANDLERS = new HashMap<>();
    /** Where sent payloads go: set by the launcher when connected to a server with the mod, else null. */
    public static Consumer<CustomPacketPayload> serverSink;

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().isRegistered(type.id())) {
            throw new IllegalArgumentException("Cannot register handler: no clientbound payload type " + type.id());
        }
        return HANDLERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return serverSink != null && ServerPlayNetworking.hasReceiver(type);
    }

    public static void send(CustomPacketPayload payload) {
        if (!canSend(payload.type())) throw new IllegalStateException("Cannot send " + payload.type().id() + ": the server does not accept it");
        serverSink.accept(payload);
    }

    /** A payload from the server: decoded from its bytes and handed to the registered receiver (dropped if none). */
    @SuppressWarnings("unchecked")
    public static void receive(CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.clientboundPlay().roundTrip(payload);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) HANDLERS.get(copy.type().id());
        if (handler != null) handler.receive(copy, Minecraft::getInstance);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
