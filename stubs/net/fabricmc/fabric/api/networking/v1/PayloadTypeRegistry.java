// Stand-in for Fabric's PayloadTypeRegistry: per direction, payload id -> codec; a payload crosses as bytes.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();
    private final Map<Identifier, StreamCodec<? super B, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    /**
     * Returns nothing here, whereas Fabric's register returns the type paired with its codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered");
        }
    }

    public boolean isRegistered(Identifier id) {
        return codecs.containsKey(id);
    }

    /** Writes the payload with its registered codec into a byte buffer and reads a new payload back from the bytes. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T roundTrip(T payload) {
        // roundTrip exists only in this stub: it encodes and decodes in memory in place of a
        // network trip, which Fabric's registry does not offer.
        StreamCodec<B, T> codec = (StreamCodec<B, T>) codecs.get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered");
        B buf = (B) new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        T copy = codec.decode(buf);
        if (((RegistryFriendlyByteBuf) buf).readableBytes() != 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left unread bytes");
        }
        return copy;
    }
}
