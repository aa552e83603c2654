/*
 * Connects the client to a quest-campaign sync protocol. Server payloads are decoded and applied
 * to the shared ClientQuestState singleton. Player and editor actions are either sent to the
 * server or applied only to local state when the server has no channel for them. init must run
 * before any packets or connection events arrive. Every change to ClientQuestState in init is
 * scheduled onto the client thread through execute, because network and connection callbacks may
 * run on another thread.
 */
package dev.albera.client.network;

import dev.albera.client.ClientQuestState;
import dev.albera.definition.Campaign;
import dev.albera.definition.CampaignCodec;
import dev.albera.network.ClaimRewardC2SPayload;
import dev.albera.network.DeleteCampaignC2SPayload;
import dev.albera.network.EditorStateS2CPayload;
import dev.albera.network.ManualCheckC2SPayload;
import dev.albera.network.ResetCampaignProgressC2SPayload;
import dev.albera.network.SyncCampaignsPayload;
import dev.albera.network.SyncProgressPayload;
import dev.albera.network.UpdateCampaignC2SPayload;
import dev.albera.progress.PlayerCampaignProgress;
import dev.albera.progress.ProgressCodec;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientNetworking {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientNetworking.class);

    public static void init() {
        // A malformed campaign is logged and skipped, so the rest still load: three JSON strings
        // with one bad entry give a two-campaign list. The list is fully built before it is handed
        // to setCampaigns.
        ClientPlayNetworking.registerGlobalReceiver(SyncCampaignsPayload.TYPE, (payload, context) -> {
            List<Campaign> campaigns = new ArrayList<>();
            for (String json : payload.campaignJsons()) {
                try {
                    campaigns.add(CampaignCodec.fromJson(json));
                } catch (Exception e) {
                    LOGGER.error("Failed to parse synchronized campaign JSON: {}", e.getMessage());
                }
            }
            // Update state in main thread
            context.client().execute(() -> ClientQuestState.getInstance().setCampaigns(campaigns));
        });

        ClientPlayNetworking.registerGlobalReceiver(SyncProgressPayload.TYPE, (payload, context) -> {
            try {
                // Parsing happens before scheduling, so on failure nothing is queued and the
                // earlier progress stays in place.
                PlayerCampaignProgress progress = ProgressCodec.fromJson(payload.progressJson());
                context.client().execute(() -> ClientQuestState.getInstance().updateProgress(progress));
            } catch (Exception e) {
                LOGGER.error("Failed to parse synchronized progress JSON: {}", e.getMessage());
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(EditorStateS2CPayload.TYPE, (payload, context) -> {
            // The payload's editor fields, including the server's revision, are passed through
            // unchanged. This is how a save or delete started below reports its outcome.
            context.client().execute(() -> ClientQuestState.getInstance().updateEditorState(payload.allowed(), payload.saving(), payload.success(), payload.message(), payload.revision()));
        });

        // Register client connection handlers
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Whether the server accepts ManualCheckC2SPayload is used as the test for the
            // protocol being present. The value is read at join time, before the task is queued.
            boolean alberaServerAvailable = ClientPlayNetworking.canSend(ManualCheckC2SPayload.TYPE);
            client.execute(() -> ClientQuestState.getInstance().onWorldJoin(alberaServerAvailable));
        });
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Clearing on disconnect keeps campaigns and progress from one world out of the next
            // one.
            client.execute(() -> ClientQuestState.getInstance().clearWorldState());
        });
    }

    public static void sendManualCheck(String campaignId, String questId, String taskId) {
        // When the server lacks this channel, the task is completed only in client state and
        // nothing is sent.
        if (ClientPlayNetworking.canSend(ManualCheckC2SPayload.TYPE)) {
            ClientPlayNetworking.send(new ManualCheckC2SPayload(campaignId, questId, taskId));
        } else {
            ClientQuestState.getInstance().completeTaskClientSide(campaignId, questId, taskId);
        }
    }

    public static void sendClaimReward(String campaignId, String questId, String rewardId) {
        if (ClientPlayNetworking.canSend(ClaimRewardC2SPayload.TYPE)) {
            ClientPlayNetworking.send(new ClaimRewardC2SPayload(campaignId, questId, rewardId));
        } else {
            // Fallback for servers without the channel: the reward is marked claimed locally only.
            ClientQuestState.getInstance().claimRewardClientSide(campaignId, questId, rewardId);
        }
    }

    public static void sendCampaignUpdate(Campaign campaign) {
        if (ClientPlayNetworking.canSend(UpdateCampaignC2SPayload.TYPE)) {
            ClientQuestState state = ClientQuestState.getInstance();
            // The editor is marked saving before the send, and it stays so until an
            // EditorStateS2CPayload updates it. The revision last seen by the client goes out with
            // the campaign JSON.
            state.markEditorSaving();
            ClientPlayNetworking.send(new UpdateCampaignC2SPayload(CampaignCodec.toJson(campaign), state.getCampaignRevision()));
        } else {
            ClientQuestState.getInstance().saveCampaignLocally(campaign);
        }
    }

    public static void sendCampaignDelete(String campaignId) {
        if (ClientPlayNetworking.canSend(DeleteCampaignC2SPayload.TYPE)) {
            ClientQuestState state = ClientQuestState.getInstance();
            // Same ordering as sendCampaignUpdate: mark saving, then send the id together with the
            // current revision.
            state.markEditorSaving();
            ClientPlayNetworking.send(new DeleteCampaignC2SPayload(campaignId, state.getCampaignRevision()));
        } else {
            ClientQuestState.getInstance().deleteCampaignLocally(campaignId);
        }
    }

    public static void sendResetCampaignProgress(String campaignId) {
        if (ClientPlayNetworking.canSend(ResetCampaignProgressC2SPayload.TYPE)) {
            ClientPlayNetworking.send(new ResetCampaignProgressC2SPayload(campaignId));
        } else {
            // Without the channel, only the locally held progress for this campaign is reset.
            ClientQuestState.getInstance().resetCampaignProgressLocally(campaignId);
        }
    }
}
