package dev.albera.definition;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent list of excluded campaign IDs. Entries act as tombstones.
 *
 * <p>The list persists to {@code config/albera/disabled_campaigns.json}
 * (or a caller-supplied path during tests). Use {@link #setCustomConfigPathForTesting}
 * to redirect the file to a temp directory in JUnit tests.
 */
public final class CampaignExclusions {

    private static final Logger LOGGER = LoggerFactory.getLogger(CampaignExclusions.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Insertion order is kept, so the saved file lists ids in the order they were added.
     */
    private static final Set<String> EXCLUDED_IDS = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Every public accessor loads on first use when this is false.
     */
    private static boolean loaded = false;
    private static Path customConfigPath = null;

    private CampaignExclusions() {
    }

    /** Redirect the persistence file for unit tests. Pass null to reset. */
    public static void setCustomConfigPathForTesting(Path path) {
        customConfigPath = path;
    }

    private static Path getFilePath() {
        if (customConfigPath != null) {
            return customConfigPath;
        }
        // If the loader cannot supply a config directory, the file goes under config/albera
        // relative to the working directory.
        try {
            return FabricLoader.getInstance().getConfigDir().resolve("albera").resolve("disabled_campaigns.json");
        } catch (Throwable t) {
            return Path.of("config", "albera", "disabled_campaigns.json");
        }
    }

    /** Read the on-disk exclusion list into memory. Idempotent; safe to call repeatedly. */
    public static synchronized void load() {
        // Clearing first makes a reload replace the set instead of merging it, so ids removed from
        // the file disappear.
        EXCLUDED_IDS.clear();
        Path path = getFilePath();
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path)) {
                Set<String> loadedIds = GSON.fromJson(reader,
                        new TypeToken<LinkedHashSet<String>>() {}.getType());
                // Gson yields null for an empty file, which leaves the set empty.
                if (loadedIds != null) {
                    EXCLUDED_IDS.addAll(loadedIds);
                }
                LOGGER.info("Loaded {} excluded campaign IDs from {}", EXCLUDED_IDS.size(), path);
            } catch (Exception e) {
                LOGGER.error("Failed to load disabled campaigns from {}", path, e);
            }
        }
        // Set even when the file is missing or the read failed, so accessors do not retry. A later
        // save then writes the in-memory set over the file.
        loaded = true;
    }

    /** Persist the in-memory list to disk. */
    public static synchronized void save() {
        Path path = getFilePath();
        try {
            // A bare file name has no parent to create.
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            // The writer truncates the file, so every save rewrites the whole set.
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(EXCLUDED_IDS, writer);
            }
            LOGGER.info("Saved {} excluded campaign IDs to {}", EXCLUDED_IDS.size(), path);
        } catch (Exception e) {
            LOGGER.error("Failed to save disabled campaigns to {}", path, e);
        }
    }

    /** Returns true if {@code campaignId} is on the persistent exclusion list. */
    public static boolean isExcluded(String campaignId) {
        if (!loaded) load();
        return EXCLUDED_IDS.contains(campaignId);
    }

    /**
     * Add {@code campaignId} to the exclusion list (tombstone) and persist.
     * Adding a campaign that is already excluded is a no-op.
     */
    public static synchronized void exclude(String campaignId) {
        if (!loaded) load();
        // add returns false for a duplicate, so nothing is written.
        if (EXCLUDED_IDS.add(campaignId)) {
            save();
            LOGGER.info("Added campaign '{}' to exclusions (tombstone)", campaignId);
        }
    }

    /** Remove {@code campaignId} from the exclusion list and persist. Returns true if it was present. */
    public static synchronized boolean unexclude(String campaignId) {
        if (!loaded) load();
        if (EXCLUDED_IDS.remove(campaignId)) {
            save();
            LOGGER.info("Removed campaign '{}' from exclusions", campaignId);
            return true;
        }
        return false;
    }

    /** Returns a snapshot of all excluded campaign IDs. */
    public static Set<String> getExcludedIds() {
        if (!loaded) load();
        // The copy means later exclusions do not show up in the returned set.
        return Collections.unmodifiableSet(new LinkedHashSet<>(EXCLUDED_IDS));
    }
}
