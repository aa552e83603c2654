/*
 * Carries a client's request to claim one reward, named by campaign, quest and reward ids, to the
 * server on the albera:claim_reward channel.
 */
package dev.albera.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimRewardC2SPayload(String campaignId, String questId, String rewardId) implements CustomPacketPayload {

  public static final Type<ClaimRewardC2SPayload> TYPE =
      new Type<>(Identifier.fromNamespaceAndPath("albera", "claim_reward"));

  public static final StreamCodec<RegistryFriendlyByteBuf, ClaimRewardC2SPayload> STREAM_CODEC =
      StreamCodec.of(
      (buf, val) -> {
        // Each id is a length-prefixed string capped at 256 characters on both write and read. The
        // decoder reads the ids back in this same order, so the field order is the wire format.
        buf.writeUtf(val.campaignId(), 256);
        buf.writeUtf(val.questId(), 256);
        buf.writeUtf(val.rewardId(), 256);
    },
      buf -> new ClaimRewardC2SPayload(buf.readUtf(256), buf.readUtf(256), buf.readUtf(256)));

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
