/*
 * Server-to-client status report for the campaign editor. It says whether the player may edit,
 * whether a save is in progress and whether the last request succeeded, and it carries a message
 * and the current campaign revision.
 */
package dev.albera.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record EditorStateS2CPayload(
    boolean allowed,
    boolean saving,
    boolean success,
    String message,
    long revision
) implements CustomPacketPayload {

  public static final Type<EditorStateS2CPayload> TYPE =
      new Type<>(Identifier.fromNamespaceAndPath("albera", "editor_state"));

  public static final StreamCodec<RegistryFriendlyByteBuf, EditorStateS2CPayload> STREAM_CODEC =
      StreamCodec.of(
          (buf, value) -> {
            // The three flags go first and are decoded by position, so swapping any two of them
            // silently changes their meaning on the client.
            buf.writeBoolean(value.allowed());
            buf.writeBoolean(value.saving());
            buf.writeBoolean(value.success());
            // ServerNetworking passes keys such as albera.editor.denied here, or the message from
            // an update result. The message is capped at 512 characters each way.
            buf.writeUtf(value.message(), 512);
            buf.writeVarLong(value.revision());
          },
          buf -> new EditorStateS2CPayload(
              buf.readBoolean(),
              buf.readBoolean(),
              buf.readBoolean(),
              buf.readUtf(512),
              buf.readVarLong()));

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
