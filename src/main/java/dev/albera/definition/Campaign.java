package dev.albera.definition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A campaign definition that contains chapters, quests, and actor definitions.
 */
public record Campaign(
    int schemaVersion,
    String id,
    String title,
    String description,
    CampaignSettings settings,
    List<Chapter> chapters,
    List<ActorDefinition> actors
) {
    /**
     * No actors.
     */
    public Campaign(
        int schemaVersion,
        String id,
        String title,
        String description,
        CampaignSettings settings,
        List<Chapter> chapters
    ) {
        this(schemaVersion, id, title, description, settings, chapters, List.of());
    }

    /**
     * Default settings and no actors.
     */
    public Campaign(int schemaVersion, String id, String title, String description, List<Chapter> chapters) {
        this(schemaVersion, id, title, description, CampaignSettings.DEFAULT, chapters, List.of());
    }

    /**
     * Version 1 is stored as 2, so schemaVersion() never returns 1 and with-copies pass validation
     * again. Every other version throws.
     */
    public Campaign {
        // Schema compatibility: v1 is treated as v2
        if (schemaVersion == 1) {
            schemaVersion = 2;
        } else if (schemaVersion != 2) {
            throw new IllegalArgumentException(
                "Unsupported schema_version: " + schemaVersion + ". Expected 2."
            );
        }

        // Validate required fields
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Campaign id cannot be null or blank");
        }
        if (title == null || title.isBlank()) {
            throw new IllegalArgumentException("Campaign title cannot be null or blank");
        }

        // Normalize optional fields
        if (description == null) {
            description = "";
        }
        settings = settings == null ? CampaignSettings.DEFAULT : settings;

        // Defensively copy chapters and actors
        chapters = chapters == null ? List.of() : List.copyOf(chapters);
        // Copies keep caller lists out of the record. A null element in either list throws.
        actors = actors == null ? List.of() : List.copyOf(actors);

        // Must have at least one chapter
        if (chapters.isEmpty()) {
            throw new IllegalArgumentException("Campaign must have at least one chapter: " + id);
        }
    }

    /**
     * Each with-method runs the canonical constructor, so replacements are validated and copied. A
     * null or empty chapter list throws.
     */
    public Campaign withChapters(List<Chapter> replacement) {
        return new Campaign(schemaVersion, id, title, description, settings, replacement, actors);
    }

    public Campaign withActors(List<ActorDefinition> replacement) {
        return new Campaign(schemaVersion, id, title, description, settings, chapters, replacement);
    }

    public Campaign withSettings(CampaignSettings replacement) {
        return new Campaign(schemaVersion, id, title, description, replacement, chapters, actors);
    }

    /**
     * Linear scan where the first match wins. A null or unknown id returns null.
     */
    public ActorDefinition findActor(String actorId) {
        for (ActorDefinition actor : actors) {
            if (actor.id().equals(actorId)) return actor;
        }
        return null;
    }

    /**
     * Find a chapter by its ID.
     * @param chapterId the chapter ID to look for
     * @return the chapter, or null if not found
     */
    public Chapter getChapter(String chapterId) {
        for (Chapter chapter : chapters) {
            if (chapter.id().equals(chapterId)) {
                return chapter;
            }
        }
        return null;
    }

    /**
     * Find a quest by its ID across all chapters.
     * @param questId the quest ID to look for
     * @return the quest, or null if not found
     */
    public Quest findQuest(String questId) {
        for (Chapter chapter : chapters) {
            Quest quest = chapter.getQuest(questId);
            if (quest != null) {
                return quest;
            }
        }
        return null;
    }

    /**
     * Get all quests in the campaign from all chapters.
     * @return immutable map of quest ID to quest
     */
    public Map<String, Quest> getAllQuests() {
        // Keeps chapter and quest order. On a duplicate quest id, the later quest replaces the
        // value but keeps the first key's position, while findQuest returns the earlier one.
        Map<String, Quest> allQuests = new LinkedHashMap<>();
        for (Chapter chapter : chapters) {
            for (Quest quest : chapter.quests()) {
                allQuests.put(quest.id(), quest);
            }
        }
        return Collections.unmodifiableMap(allQuests);
    }
}
