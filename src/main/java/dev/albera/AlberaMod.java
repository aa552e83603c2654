package dev.albera;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.albera.command.AlberaCommands;
import dev.albera.definition.Campaign;
import dev.albera.definition.CampaignCodec;
import dev.albera.definition.CampaignExclusions;
import dev.albera.definition.CampaignLoader;
import dev.albera.network.ServerNetworking;
import dev.albera.persistence.ProgressRepository;
import dev.albera.progress.ProgressManager;
import dev.albera.story.ActorServerService;
import dev.albera.story.ActorWorldRepository;
import dev.albera.story.ActorWorldState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entrypoint. Registers the payloads, commands, campaign loader and game events, and holds
 * the loaded campaigns, the campaign revision and the progress and actor state of the running
 * world.
 */
public class AlberaMod implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(AlberaMod.class);
    /** Player tasks are evaluated and actors cast and reconciled once every this many ticks. */
    private static final int EVALUATION_INTERVAL_TICKS = 20;

    private static AlberaMod instance;
    /**
     * Keyed by campaign id in load order. Never null, so client screens can read it without a
     * server.
     */
    private static final Map<String, Campaign> loadedCampaigns = new LinkedHashMap<>();
    /** One counter for all campaigns, raised on every reload and editor change. */
    private static long campaignRevision = 0L;
    private static MinecraftServer serverInstance;
    private static ProgressRepository progressRepository;
    private static ProgressManager progressManager;
    private static ActorWorldRepository actorWorldRepository;
    private static ActorWorldState actorWorldState;

    private int tickCounter = 0;

    /**
     * The message is a lang key. The revision is the new one after a success and the unchanged
     * one after a rejection.
     */
    public record CampaignUpdateResult(boolean success, String message, long revision) {
    }

    @Override
    public void onInitialize() {
        instance = this;
        ServerNetworking.init();
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> AlberaCommands.register(dispatcher));
        ResourceManagerHelper.get(PackType.SERVER_DATA).registerReloadListener(new CampaignLoader(this::onCampaignsReloaded));
        ActorServerService.register();

        // A second AFTER_DEATH listener, after the actor one: a player's kill counts for kill tasks.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (progressManager != null && source.getEntity() instanceof ServerPlayer player) {
                progressManager.triggerEvaluation(player, entity);
            }
        });

        ServerLifecycleEvents.SERVER_STARTED.register(this::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(this::onServerStopping);
        ServerTickEvents.END_SERVER_TICK.register(this::onEndServerTick);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.player;
            resyncPlayer(player);
            // Receipts recorded in actors.json before the progress save are applied last.
            progressManager.replayActorDeliveries(player);
        });
    }

    public static AlberaMod getInstance() {
        return instance;
    }

    public static Map<String, Campaign> getLoadedCampaigns() {
        return loadedCampaigns;
    }

    /** Null until a server has started, because progress is stored with the world. */
    public static ProgressManager getProgressManager() {
        return progressManager;
    }

    public static ProgressRepository getProgressRepository() {
        return progressRepository;
    }

    /** Null without a running world, or when the world's actors.json failed to load. */
    public static ActorWorldState getActorWorldState() {
        return actorWorldState;
    }

    public static long getCampaignRevision() {
        return campaignRevision;
    }

    public static MinecraftServer getServerInstance() {
        return serverInstance;
    }

    /** Returns true only when actors.json was written. */
    public boolean saveActorWorldState() {
        if (actorWorldRepository == null || actorWorldState == null) return false;
        try {
            actorWorldRepository.save(actorWorldState);
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to save actor world state", e);
            return false;
        }
    }

    /** The loaded campaigns the player may see, in load order. */
    public Collection<Campaign> getCampaignsVisibleTo(ServerPlayer player) {
        List<Campaign> visible = new ArrayList<>();
        for (Campaign campaign : loadedCampaigns.values()) {
            if (ServerNetworking.canAccessCampaign(player, campaign)) visible.add(campaign);
        }
        return visible;
    }

    /**
     * Stores the campaign in config/albera/campaigns, which wins over datapacks on reload, and
     * applies it. Graph issues do not reject it: drafts are saved as they are.
     */
    public CampaignUpdateResult updateCampaignFromEditor(Campaign campaign, long expectedRevision) {
        if (expectedRevision != campaignRevision) {
            return new CampaignUpdateResult(false, "albera.editor.conflict", campaignRevision);
        }
        // Written before anything in memory changes, so a failed write leaves the server as it was.
        try {
            Path dir = FabricLoader.getInstance().getConfigDir().resolve("albera").resolve("campaigns");
            Files.createDirectories(dir);
            Files.writeString(campaignFile(dir, campaign.id()), CampaignCodec.toJson(campaign), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.error("Failed to save campaign {}", campaign.id(), e);
            return new CampaignUpdateResult(false, "albera.editor.save_failed", campaignRevision);
        }
        // A deleted id would otherwise be dropped again by the next reload.
        CampaignExclusions.unexclude(campaign.id());
        loadedCampaigns.put(campaign.id(), campaign);
        rebuildGraphs();
        ActorServerService.hotReloadCampaignActors(serverInstance, campaign);
        raiseRevisionAndResync();
        return new CampaignUpdateResult(true, "albera.editor.saved", campaignRevision);
    }

    /**
     * The config file that already holds this id, so an edit replaces it instead of adding a second
     * file with the same id for a reload to choose from. Otherwise <id with unsafe chars as _>.json.
     */
    private static Path campaignFile(Path dir, String campaignId) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json"))::iterator) {
                try {
                    JsonElement id = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject().get("id");
                    if (id != null && campaignId.equals(id.getAsString())) return file;
                } catch (Exception ignored) {
                    // An unreadable file is not this campaign's.
                }
            }
        }
        return dir.resolve(campaignId.replaceAll("[^a-zA-Z0-9.-]", "_") + ".json");
    }

    /**
     * Deletes by tombstone. The campaign file is kept, so /albera restore and a reload bring it
     * back, together with the players' progress.
     */
    public CampaignUpdateResult deleteCampaignFromEditor(String campaignId, long expectedRevision) {
        if (expectedRevision != campaignRevision) {
            return new CampaignUpdateResult(false, "albera.editor.conflict", campaignRevision);
        }
        if (!loadedCampaigns.containsKey(campaignId)) {
            return new CampaignUpdateResult(false, "albera.editor.not_found", campaignRevision);
        }
        CampaignExclusions.exclude(campaignId);
        loadedCampaigns.remove(campaignId);
        rebuildGraphs();
        ActorServerService.clearCampaignActors(serverInstance, campaignId);
        raiseRevisionAndResync();
        return new CampaignUpdateResult(true, "albera.editor.deleted", campaignRevision);
    }

    /**
     * The loader passes its live view, which the next reload clears, so it is copied. During world
     * start this runs before the server exists; server start then builds the graphs.
     */
    private void onCampaignsReloaded(Collection<Campaign> campaigns) {
        loadedCampaigns.clear();
        for (Campaign campaign : campaigns) {
            loadedCampaigns.put(campaign.id(), campaign);
        }
        rebuildGraphs();
        raiseRevisionAndResync();
    }

    /** updateCampaigns rebuilds every graph, so it is given the full set. */
    private static void rebuildGraphs() {
        if (progressManager != null) progressManager.updateCampaigns(loadedCampaigns.values());
    }

    /** Every online player gets the new revision and the campaigns it may now see. */
    private void raiseRevisionAndResync() {
        campaignRevision++;
        if (serverInstance == null || progressManager == null) return;
        for (ServerPlayer player : List.copyOf(serverInstance.getPlayerList().getPlayers())) {
            resyncPlayer(player);
        }
    }

    /**
     * Editor state first, then the visible campaigns, then each one's progress, which also
     * initialises the states of new quests.
     */
    private void resyncPlayer(ServerPlayer player) {
        ServerNetworking.sendEditorState(player, ServerNetworking.canEdit(player), false, true, "", campaignRevision);
        Collection<Campaign> visible = getCampaignsVisibleTo(player);
        ServerNetworking.sendCampaignsSync(player, visible);
        for (Campaign campaign : visible) {
            ServerNetworking.sendProgressSync(player, progressManager.getOrInitProgress(player, campaign.id()));
        }
    }

    private void onServerStarted(MinecraftServer server) {
        serverInstance = server;
        Path worldDir = server.getWorldPath(LevelResource.ROOT);
        actorWorldRepository = new ActorWorldRepository(worldDir);
        try {
            actorWorldState = actorWorldRepository.load();
        } catch (Exception e) {
            // The repository is dropped as well, so nothing is saved over the file that failed to
            // load. Actors stay inactive until the file is fixed and the world restarted.
            LOGGER.error("Failed to load actor world state from {}", worldDir, e);
            actorWorldRepository = null;
            actorWorldState = null;
        }
        progressRepository = new ProgressRepository(worldDir);
        progressManager = new ProgressManager(progressRepository);
        rebuildGraphs();
    }

    /** Statics are cleared, because another world may start in the same process. */
    private void onServerStopping(MinecraftServer server) {
        saveActorWorldState();
        serverInstance = null;
        progressManager = null;
        progressRepository = null;
        actorWorldRepository = null;
        actorWorldState = null;
    }

    /** Reconcile runs every 20 ticks, often enough for its 200-tick rebind. */
    private void onEndServerTick(MinecraftServer server) {
        if (progressManager == null || ++tickCounter % EVALUATION_INTERVAL_TICKS != 0) return;
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            progressManager.triggerEvaluation(player, null);
            ActorServerService.discoverAndCast(player);
        }
        ActorServerService.reconcile(server);
    }
}
