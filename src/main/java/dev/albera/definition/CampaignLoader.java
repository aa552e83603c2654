/*
 * Rebuilds the in-memory campaign table on each server resource reload: it clears the old set,
 * reads every `.json` under the datapack `campaigns` folder and then every top-level `.json` in
 * the config campaigns folder, and sends each parsed Campaign to validateAndAdd. Excluded ids are
 * dropped, while graph and registry problems are only logged and the campaign is still stored by
 * id. Once both sources are read, the reload callback and getLoadedCampaigns see views of the same
 * map.
 */
package dev.albera.definition;

import dev.albera.domain.QuestGraph;
import dev.albera.domain.ValidationIssue;
import dev.albera.evaluation.TaskEvaluatorRegistry;
import dev.albera.reward.RewardHandlerRegistry;
import dev.albera.story.ActorServerService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and validates JSON campaign files from datapacks (`data/<namespace>/campaigns/*.json`)
 * and from the `config/albera/campaigns/` directory.
 */
public class CampaignLoader implements SimpleSynchronousResourceReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(CampaignLoader.class);
    /**
     * Key Fabric uses to identify this reload listener, returned by getFabricId.
     */
    private static final Identifier ID = Identifier.fromNamespaceAndPath("albera", "campaigns");

    /**
     * May be null, in which case the reload finishes without notifying anyone.
     */
    private final Consumer<Collection<Campaign>> onReloadCallback;
    /**
     * Keyed by campaign id, so a later file with the same id replaces an earlier one. Config files
     * are read after datapack files, so a config campaign overrides a datapack campaign with the
     * same id. The replaced entry keeps its original iteration position.
     */
    private final Map<String, Campaign> loadedCampaigns = new LinkedHashMap<>();

    public CampaignLoader(Consumer<Collection<Campaign>> onReloadCallback) {
        this.onReloadCallback = onReloadCallback;
    }

    @Override
    public Identifier getFabricId() {
        return ID;
    }

    /** Erases campaigns, reloads from the server resource pack and converts JSONs into records. */
    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        // The old set is cleared first, so a campaign removed from every source disappears after
        // the reload. Exclusions are loaded before any file is checked against them in
        // validateAndAdd.
        loadedCampaigns.clear();
        CampaignExclusions.load();

        LOGGER.info("Reloading Albera campaigns...");

        Map<Identifier, Resource> resources = manager.listResources(
                "campaigns",
                id -> id.getPath().endsWith(".json")
        );

        for (Map.Entry<Identifier, Resource> entry : resources.entrySet()) {
            Identifier resId = entry.getKey();
            // The try-with-resources closes each reader even if parsing throws. The catch below
            // confines a bad file to a logged error, so the remaining files still load.
            try (var reader = entry.getValue().openAsReader()) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so each line is rejoined with a plain
                    // newline before the whole text is parsed.
                    sb.append(line).append("\n");
                }

                Campaign campaign = CampaignCodec.fromJson(sb.toString());
                validateAndAdd(campaign, resId.toString());

            } catch (Exception e) {
                LOGGER.error("Failed to parse campaign file: {}", resId, e);
            }
        }

        // Secondary loading from config/albera/campaigns/
        Path configDir = FabricLoader.getInstance().getConfigDir().resolve("albera").resolve("campaigns");
        if (Files.exists(configDir) && Files.isDirectory(configDir)) {
            // Depth 1 yields the directory and its direct children only, so JSON files in
            // subfolders are not loaded.
            try (Stream<Path> stream = Files.walk(configDir, 1)) {
                stream.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".json"))
                        .forEach(path -> {
                            // The per-file catch keeps one unreadable or invalid file from
                            // aborting the stream, while the outer catch covers failures of the
                            // directory walk itself.
                            try {
                                String json = Files.readString(path, StandardCharsets.UTF_8);
                                Campaign parsedCampaign = CampaignCodec.fromJson(json);
                                validateAndAdd(parsedCampaign, path.toString());
                            } catch (Exception ex) {
                                LOGGER.error("Failed to parse config campaign file: {}", path, ex);
                            }
                        });
            } catch (Exception e) {
                LOGGER.error("Failed to scan config campaigns directory: {}", configDir, e);
            }
        }

        LOGGER.info("Successfully loaded {} Albera campaigns.", loadedCampaigns.size());

        if (onReloadCallback != null) {
            // The callback receives the map's live values view, not a copy, so the next reload's
            // clear() also empties what it was given.
            onReloadCallback.accept(loadedCampaigns.values());
        }
    }

    /** Omite campañas excluidas, registra los problemas de validación y añade la campaña. */
    private void validateAndAdd(Campaign campaign, String sourcePath) {
        // Excluded campaigns are skipped before any validation, so they produce no warnings and
        // never reach the map.
        if (CampaignExclusions.isExcluded(campaign.id())) {
            LOGGER.info("Skipping campaign '{}' from {} because it is marked as deleted/excluded.", campaign.id(), sourcePath);
            return;
        }

        QuestGraph graph = new QuestGraph(campaign);
        // An invalid graph does not block loading. Every issue is logged and the campaign is still
        // stored as a draft.
        if (!graph.isValid()) {
            LOGGER.warn("Campaign {} from {} has validation issues (loading as draft/authoring campaign):", campaign.id(), sourcePath);
            for (ValidationIssue issue : graph.getValidationResult().issues()) {
                LOGGER.warn("  [{}] {}: {}", issue.severity(), issue.targetId(), issue.message());
            }
        }

        // Unknown actor selectors, task types and reward types are logged as errors here, but the
        // campaign is added below whatever this check finds.
        hasRegisteredTypes(campaign, sourcePath);

        loadedCampaigns.put(campaign.id(), campaign);
        LOGGER.info(
                "Loaded campaign '{}' with {} chapters and {} quests.",
                campaign.id(),
                campaign.chapters().size(),
                graph.getAllQuests().size()
        );
    }

    /** Valida selectores de actores y tipos registrados de tareas y recompensas. */
    private boolean hasRegisteredTypes(Campaign campaign, String sourcePath) {
        boolean valid = true;
        for (ActorDefinition actor : campaign.actors()) {
            if (!ActorServerService.selectorAvailable(actor)) {
                LOGGER.error("Campaign {} from {} uses unavailable actor entity selector '{}' in {}", campaign.id(), sourcePath, actor.entitySelector(), actor.id());
                valid = false;
            }
        }
        // Every task and reward of every quest is checked, and the loop does not stop at the first
        // problem. As a result, one campaign can log several errors.
        for (Quest quest : campaign.getAllQuests().values()) {
            for (TaskDefinition task : quest.tasks()) {
                if (!TaskEvaluatorRegistry.isRegistered(task.type())) {
                    LOGGER.error("Campaign {} from {} uses unknown task type '{}' in {}", campaign.id(), sourcePath, task.type(), task.id());
                    valid = false;
                }
            }
            for (RewardDefinition reward : quest.rewards()) {
                if (!RewardHandlerRegistry.isRegistered(reward.type())) {
                    LOGGER.error("Campaign {} from {} uses unknown reward type '{}' in {}", campaign.id(), sourcePath, reward.type(), reward.id());
                    valid = false;
                }
            }
        }
        return valid;
    }

    public Map<String, Campaign> getLoadedCampaigns() {
        // The caller gets a read-only view that still reflects later reloads.
        return Collections.unmodifiableMap(loadedCampaigns);
    }
}
