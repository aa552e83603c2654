/*
 * Asks the server to delete one campaign, sending its id together with the revision the client
 * expects.
 */
package dev.albera.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record DeleteCampaignC2SPayload(String campaignId, long expectedRevision) implements CustomPacketPayload {

  public static final Type<DeleteCampaignC2SPayload> TYPE =
      new Type<>(Identifier.fromNamespaceAndPath("albera", "delete_campaign"));

  public static final StreamCodec<RegistryFriendlyByteBuf, DeleteCampaignC2SPayload> STREAM_CODEC =
      StreamCodec.of(
          (buf, value) -> {
            // No length is given, so the buffer's default string limit applies here rather than
            // the 256 cap used by the quest payloads.
            buf.writeUtf(value.campaignId());
            // VarLong keeps small revisions short; for example, revision 5 takes a single byte.
            buf.writeVarLong(value.expectedRevision());
          },
          buf -> new DeleteCampaignC2SPayload(buf.readUtf(), buf.readVarLong()));

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
