/*
 * Asks the server to manually check one task, named by campaign, quest and task ids. The server
 * passes the request to the progress manager's manualCheckTask.
 */
package dev.albera.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ManualCheckC2SPayload(String campaignId, String questId, String taskId) implements CustomPacketPayload {

  public static final Type<ManualCheckC2SPayload> TYPE =
      new Type<>(Identifier.fromNamespaceAndPath("albera", "manual_check"));

  public static final StreamCodec<RegistryFriendlyByteBuf, ManualCheckC2SPayload> STREAM_CODEC =
      StreamCodec.of(
      (buf, val) -> {
        // Ids are capped at 256 characters on both encode and decode, and the decoder reads them
        // in the order they are written.
        buf.writeUtf(val.campaignId(), 256);
        buf.writeUtf(val.questId(), 256);
        buf.writeUtf(val.taskId(), 256);
    },
      buf -> new ManualCheckC2SPayload(buf.readUtf(256), buf.readUtf(256), buf.readUtf(256)));

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
