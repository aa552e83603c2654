/*
 * Wires the mod's custom packets into Fabric networking and handles them on the server. init
 * registers the three clientbound and five serverbound payload types with their codecs, then
 * installs a receiver for each serverbound type. Each receiver schedules its work through
 * server.execute and takes the player from the context. Editor requests are gated by the
 * gamemaster permission and always answered with an EditorStateS2CPayload; a denied or failed
 * request also triggers a full campaign resync. The static send helpers serialize campaigns and
 * progress to JSON for the client.
 */
package dev.albera.network;

import dev.albera.AlberaMod;
import dev.albera.definition.Campaign;
import dev.albera.definition.CampaignAccessPolicy;
import dev.albera.definition.CampaignCodec;
import dev.albera.progress.PlayerCampaignProgress;
import dev.albera.progress.ProgressCodec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerNetworking {

  private static final Logger LOGGER = LoggerFactory.getLogger(ServerNetworking.class);

  /**
   * Must run before any of these payloads is sent or received, because Fabric only encodes and
   * decodes payload types that are registered with a codec.
   */
  public static void init() {
    PayloadTypeRegistry.clientboundPlay().register(SyncCampaignsPayload.TYPE, SyncCampaignsPayload.STREAM_CODEC);
    PayloadTypeRegistry.clientboundPlay().register(SyncProgressPayload.TYPE, SyncProgressPayload.STREAM_CODEC);
    PayloadTypeRegistry.clientboundPlay().register(EditorStateS2CPayload.TYPE, EditorStateS2CPayload.STREAM_CODEC);
    PayloadTypeRegistry.serverboundPlay().register(ManualCheckC2SPayload.TYPE, ManualCheckC2SPayload.STREAM_CODEC);
    PayloadTypeRegistry.serverboundPlay().register(ClaimRewardC2SPayload.TYPE, ClaimRewardC2SPayload.STREAM_CODEC);
    PayloadTypeRegistry.serverboundPlay().register(UpdateCampaignC2SPayload.TYPE, UpdateCampaignC2SPayload.STREAM_CODEC);
    PayloadTypeRegistry.serverboundPlay().register(DeleteCampaignC2SPayload.TYPE, DeleteCampaignC2SPayload.STREAM_CODEC);
    PayloadTypeRegistry.serverboundPlay().register(ResetCampaignProgressC2SPayload.TYPE, ResetCampaignProgressC2SPayload.STREAM_CODEC);

    ServerPlayNetworking.registerGlobalReceiver(ManualCheckC2SPayload.TYPE, (payload, context) -> {
      // Work is handed to server.execute, so progress changes run as server tasks and not inside
      // the packet callback itself.
      context.server().execute(() -> {
        ServerPlayer player = context.player();
        AlberaMod.getProgressManager().manualCheckTask(player, payload.campaignId(), payload.questId(), payload.taskId());
      });
    });

    ServerPlayNetworking.registerGlobalReceiver(ClaimRewardC2SPayload.TYPE, (payload, context) -> {
      context.server().execute(() -> {
        ServerPlayer player = context.player();
        AlberaMod.getProgressManager().claimReward(player, payload.campaignId(), payload.questId(), payload.rewardId());
      });
    });

    ServerPlayNetworking.registerGlobalReceiver(UpdateCampaignC2SPayload.TYPE, (payload, context) -> {
      context.server().execute(() -> {
        ServerPlayer player = context.player();

        // A denied request reports allowed=false and resends the campaigns this player may see, so
        // the client receives the server's current list.
        if (!canEdit(player)) {
          sendEditorState(
              player,
              false,
              false,
              false,
              "albera.editor.denied",
              AlberaMod.getCampaignRevision());
          sendCampaignsSync(player, AlberaMod.getInstance().getCampaignsVisibleTo(player));
          return;
        }

        try {
          // Parsing and the update share one try block. Malformed JSON and any exception thrown by
          // updateCampaignFromEditor both end in the albera.editor.invalid reply.
          Campaign campaign = CampaignCodec.fromJson(payload.campaignJson());
          // The client's expectedRevision is passed along with the parsed campaign. The result
          // supplies the success flag, message and revision sent back.
          AlberaMod.CampaignUpdateResult result = AlberaMod.getInstance()
              .updateCampaignFromEditor(campaign, payload.expectedRevision());
          sendEditorState(
              player,
              true,
              false,
              result.success(),
              result.message(),
              result.revision());
          // A successful update sends only the editor state. A failed one also resyncs the
          // campaign list.
          if (!result.success()) {
            sendCampaignsSync(player, AlberaMod.getInstance().getCampaignsVisibleTo(player));
          }
        } catch (Exception e) {
          LOGGER.warn("Rejected campaign update from {}: {}", player.getGameProfile().name(), e.getMessage());
          sendEditorState(
              player,
              true,
              false,
              false,
              "albera.editor.invalid",
              AlberaMod.getCampaignRevision());
          sendCampaignsSync(player, AlberaMod.getInstance().getCampaignsVisibleTo(player));
        }
      });
    });

    ServerPlayNetworking.registerGlobalReceiver(DeleteCampaignC2SPayload.TYPE, (payload, context) -> {
      context.server().execute(() -> {
        ServerPlayer player = context.player();

        if (!canEdit(player)) {
          sendEditorState(
              player,
              false,
              false,
              false,
              "albera.editor.denied",
              AlberaMod.getCampaignRevision());
          sendCampaignsSync(player, AlberaMod.getInstance().getCampaignsVisibleTo(player));
          return;
        }

        // Same shape as the update handler, except that a thrown exception is reported as
        // albera.editor.save_failed instead of invalid.
        try {
          AlberaMod.CampaignUpdateResult result = AlberaMod.getInstance()
              .deleteCampaignFromEditor(payload.campaignId(), payload.expectedRevision());
          sendEditorState(
              player,
              true,
              false,
              result.success(),
              result.message(),
              result.revision());
          if (!result.success()) {
            sendCampaignsSync(player, AlberaMod.getInstance().getCampaignsVisibleTo(player));
          }
        } catch (Exception e) {
          LOGGER.warn("Rejected campaign deletion from {}: {}", player.getGameProfile().name(), e.getMessage());
          sendEditorState(
              player,
              true,
              false,
              false,
              "albera.editor.save_failed",
              AlberaMod.getCampaignRevision());
          sendCampaignsSync(player, AlberaMod.getInstance().getCampaignsVisibleTo(player));
        }
      });
    });

    ServerPlayNetworking.registerGlobalReceiver(ResetCampaignProgressC2SPayload.TYPE, (payload, context) -> {
      context.server().execute(() -> {
        ServerPlayer player = context.player();
        String campaignId = payload.campaignId();
        // Progress is cleared by UUID. getOrInitProgress then builds a fresh record for the same
        // campaign, which is pushed to the client before the green confirmation naming the player
        // and the campaign id.
        AlberaMod.getProgressManager().resetProgress(player.getUUID(), campaignId);
        PlayerCampaignProgress fresh = AlberaMod.getProgressManager().getOrInitProgress(player, campaignId);
        sendProgressSync(player, fresh);
        player.sendSystemMessage(Component.translatable(
          "albera.command.progress.reset.success", player.getName().getString(), campaignId)
          .withStyle(ChatFormatting.GREEN));
      });
    });
  }

  /**
   * Serializes each campaign with CampaignCodec in the collection's iteration order and sends all
   * of them in one packet; an empty collection sends an empty list. Each JSON must fit within
   * MAX_CAMPAIGN_BYTES, or encoding the payload fails.
   */
  public static void sendCampaignsSync(ServerPlayer player, Collection<Campaign> campaigns) {
    List<String> jsons = new ArrayList<>();
    for (Campaign c : campaigns) {
      jsons.add(CampaignCodec.toJson(c));
    }
    ServerPlayNetworking.send(player, new SyncCampaignsPayload(jsons));
  }

  public static void sendProgressSync(ServerPlayer player, PlayerCampaignProgress progress) {
    String json = ProgressCodec.toJson(progress);
    ServerPlayNetworking.send(player, new SyncProgressPayload(json));
  }

  /**
   * Editing rights equal the gamemaster command permission, and this single check gates both
   * update and delete.
   */
  public static boolean canEdit(ServerPlayer player) {
    return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
  }

  /**
   * CampaignAccessPolicy decides visibility and is told only whether the player counts as an
   * editor.
   */
  public static boolean canAccessCampaign(ServerPlayer player, Campaign campaign) {
    return CampaignAccessPolicy.isVisibleTo(campaign, canEdit(player));
  }

  /**
   * Every call in this class passes saving=false. allowed is false only for permission denials.
   */
  public static void sendEditorState(
      ServerPlayer player,
      boolean allowed,
      boolean saving,
      boolean success,
      String message,
      long revision) {
    ServerPlayNetworking.send(player, new EditorStateS2CPayload(allowed, saving, success, message, revision));
  }
}
