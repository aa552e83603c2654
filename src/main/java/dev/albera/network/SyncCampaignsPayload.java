/*
 * Sends the server's campaign definitions to a client as a list of JSON strings, one string per
 * campaign.
 */
package dev.albera.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SyncCampaignsPayload(List<String> campaignJsons) implements CustomPacketPayload {

  public static final Type<SyncCampaignsPayload> TYPE =
      new Type<>(Identifier.fromNamespaceAndPath("albera", "sync_campaigns"));

  public static final StreamCodec<RegistryFriendlyByteBuf, SyncCampaignsPayload> STREAM_CODEC =
      StreamCodec.of(
      (buf, val) -> {
        // The count is written first as a VarInt so the decoder knows how many strings follow.
        // With two campaigns, the stream is 2, then the first JSON, then the second.
        buf.writeVarInt(val.campaignJsons().size());
        for (String json : val.campaignJsons()) buf.writeUtf(json, UpdateCampaignC2SPayload.MAX_CAMPAIGN_BYTES);
    },
      buf -> {
        int size = buf.readVarInt();
        // Each string uses UpdateCampaignC2SPayload's MAX_CAMPAIGN_BYTES cap, so any campaign JSON
        // accepted on upload also fits here.
        List<String> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(buf.readUtf(UpdateCampaignC2SPayload.MAX_CAMPAIGN_BYTES));
        return new SyncCampaignsPayload(list);
    });

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
