/*
 * Asks the server to reset the sending player's progress in one campaign. Only the campaign id
 * travels, and the player is taken from the connection.
 */
package dev.albera.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ResetCampaignProgressC2SPayload(String campaignId) implements CustomPacketPayload {

  public static final Type<ResetCampaignProgressC2SPayload> TYPE =
      new Type<>(Identifier.fromNamespaceAndPath("albera", "reset_campaign_progress"));

  public static final StreamCodec<RegistryFriendlyByteBuf, ResetCampaignProgressC2SPayload> STREAM_CODEC =
      StreamCodec.of(
      (buf, value) -> buf.writeUtf(value.campaignId()),
      buf -> new ResetCampaignProgressC2SPayload(buf.readUtf()));

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
