/*
 * Groups a chapter's quests with its optional groups, images and texts. Each shorter constructor
 * chains to the canonical one with the book icon, default appearance and empty lists, and the
 * compact constructor normalizes everything so that no component is ever null.
 */
package dev.albera.definition;

import java.util.List;

/**
 * Capítulo que agrupa misiones con objetos decorativos independientes.
 */
public record Chapter(String id, String title, String description, String icon, ChapterAppearance appearance, List<Quest> quests, List<QuestGroup> groups, List<ChapterImage> images, List<ChapterText> texts) {
    public Chapter(String id, String title, String description, List<Quest> quests) {
        this(id, title, description, "minecraft:book", ChapterAppearance.DEFAULT, quests, List.of(), List.of(), List.of());
    }

    public Chapter(String id, String title, String description, String icon, List<Quest> quests) {
        this(id, title, description, icon, ChapterAppearance.DEFAULT, quests, List.of(), List.of(), List.of());
    }

    public Chapter(String id, String title, String description, String icon, ChapterAppearance appearance, List<Quest> quests) {
        this(id, title, description, icon, appearance, quests, List.of(), List.of(), List.of());
    }

    public Chapter(String id, String title, String description, String icon, ChapterAppearance appearance, List<Quest> quests, List<QuestGroup> groups) {
        this(id, title, description, icon, appearance, quests, groups, List.of(), List.of());
    }

    public Chapter(String id, String title, String description, String icon, ChapterAppearance appearance, List<Quest> quests, List<QuestGroup> groups, List<ChapterImage> images) {
        this(id, title, description, icon, appearance, quests, groups, images, List.of());
    }

    public Chapter {
        // Only id and title are required. Every other null or blank value is replaced by a default
        // below.
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Chapter id cannot be null or blank");
        if (title == null || title.isBlank()) throw new IllegalArgumentException("Chapter title cannot be null or blank");
        if (description == null) description = "";
        if (icon == null || icon.isBlank()) icon = "minecraft:book";
        if (appearance == null) appearance = ChapterAppearance.DEFAULT;
        // List.copyOf makes each list immutable and independent of the caller's list. It also
        // throws on null elements, so a chapter can never hold a null quest, group, image or text.
        quests = quests != null ? List.copyOf(quests) : List.of();
        groups = groups != null ? List.copyOf(groups) : List.of();
        images = images != null ? List.copyOf(images) : List.of();
        texts = texts != null ? List.copyOf(texts) : List.of();
    }

    /**
     * This is a linear scan that returns the first quest whose id matches, or null when none does
     * (including a null questId). Duplicate ids are not rejected, so later duplicates are
     * unreachable here.
     */
    public Quest getQuest(String questId) {
        for (Quest quest : quests) {
            if (quest.id().equals(questId)) {
                return quest;
            }
        }
        return null;
    }

    /**
     * This uses the same first-match linear scan as getQuest, returning null when no group has the
     * id.
     */
    public QuestGroup getGroup(String groupId) {
        for (QuestGroup g : groups) {
            if (g.id().equals(groupId)) return g;
        }
        return null;
    }
}
