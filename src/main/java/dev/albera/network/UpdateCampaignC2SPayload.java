/*
 * Uploads an edited campaign from the client editor as JSON, together with the revision the client
 * expects the server to hold.
 */
package dev.albera.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UpdateCampaignC2SPayload(String campaignJson, long expectedRevision) implements CustomPacketPayload {

  /**
   * Two mebibytes, applied to the JSON on both encode and decode. SyncCampaignsPayload reuses this
   * limit for each campaign it sends.
   */
  public static final int MAX_CAMPAIGN_BYTES = 2 * 1024 * 1024;

  public static final Type<UpdateCampaignC2SPayload> TYPE =
      new Type<>(Identifier.fromNamespaceAndPath("albera", "update_campaign"));

  public static final StreamCodec<RegistryFriendlyByteBuf, UpdateCampaignC2SPayload> STREAM_CODEC =
      StreamCodec.of(
          (buf, value) -> {
            buf.writeUtf(value.campaignJson(), MAX_CAMPAIGN_BYTES);
            // The revision follows the JSON, and the decoder reads the two in that order.
            buf.writeVarLong(value.expectedRevision());
          },
          buf -> new UpdateCampaignC2SPayload(buf.readUtf(MAX_CAMPAIGN_BYTES), buf.readVarLong()));

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
