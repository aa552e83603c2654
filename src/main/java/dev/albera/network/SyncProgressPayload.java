/*
 * Carries one player's progress in a campaign from server to client, serialized as a single JSON
 * string.
 */
package dev.albera.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SyncProgressPayload(String progressJson) implements CustomPacketPayload {

  public static final Type<SyncProgressPayload> TYPE =
      new Type<>(Identifier.fromNamespaceAndPath("albera", "sync_progress"));

  public static final StreamCodec<RegistryFriendlyByteBuf, SyncProgressPayload> STREAM_CODEC =
      StreamCodec.of(
      (buf, val) -> buf.writeUtf(val.progressJson(), 2097152),
      buf -> new SyncProgressPayload(buf.readUtf(2097152)));

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
