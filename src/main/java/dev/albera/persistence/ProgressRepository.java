package dev.albera.persistence;

import dev.albera.progress.PlayerCampaignProgress;
import dev.albera.progress.ProgressCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-world player progress, one file per player at <world>/albera/progress/<uuid>.json holding
 * an array of that player's campaign progress in ProgressCodec's form. A player's file is read
 * once and kept in memory; every save writes the file through, so nothing needs flushing.
 */
public final class ProgressRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProgressRepository.class);
    private final Path dir;
    private final Map<UUID, Map<String, PlayerCampaignProgress>> cache = new HashMap<>();

    public ProgressRepository(Path worldDir) {
        this.dir = worldDir.resolve("albera").resolve("progress");
    }

    /**
     * Never null: a campaign with nothing stored gets the initial progress resetProgress also
     * stores.
     */
    public synchronized PlayerCampaignProgress getProgress(UUID player, String campaignId) {
        PlayerCampaignProgress progress = load(player).get(campaignId);
        return progress != null ? progress : PlayerCampaignProgress.initial(campaignId, player.toString());
    }

    /**
     * Keyed by the player and progress.campaignId(). A failed write is logged; the value stays in
     * memory, so reads still see it.
     */
    public synchronized void saveProgress(UUID player, PlayerCampaignProgress progress) {
        Map<String, PlayerCampaignProgress> all = load(player);
        all.put(progress.campaignId(), progress);
        Path target = file(player);
        Path draft = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(dir);
            Files.writeString(draft, ProgressCodec.GSON.toJson(all.values().toArray(new PlayerCampaignProgress[0])), StandardCharsets.UTF_8);
            try {
                Files.move(draft, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
                Files.move(draft, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOGGER.error("Failed to save progress of {}: {}", player, e.getMessage());
        }
    }

    /**
     * An unreadable file is moved aside to <uuid>.json.bad, so the next save does not overwrite
     * it, and the player starts from nothing stored.
     */
    private Map<String, PlayerCampaignProgress> load(UUID player) {
        return cache.computeIfAbsent(player, uuid -> {
            Map<String, PlayerCampaignProgress> all = new LinkedHashMap<>();
            Path target = file(uuid);
            if (!Files.exists(target)) return all;
            try {
                PlayerCampaignProgress[] stored = ProgressCodec.GSON.fromJson(Files.readString(target, StandardCharsets.UTF_8), PlayerCampaignProgress[].class);
                if (stored != null) {
                    for (PlayerCampaignProgress p : stored) all.put(p.campaignId(), p);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to read progress of {}: {}", uuid, e.getMessage());
                try {
                    Files.move(target, target.resolveSibling(target.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ignored) {
                }
            }
            return all;
        });
    }

    private Path file(UUID player) {
        return dir.resolve(player + ".json");
    }
}
