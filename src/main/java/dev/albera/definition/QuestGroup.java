/*
 * Groups quests by id for display and logic, requiring only a non-blank id and defaulting the
 * title, the color and a null id list.
 */
package dev.albera.definition;

import java.util.List;

/**
 * Agrupación visual/lógica de misiones.
 */
public record QuestGroup(String id, String title, String color, List<String> questIds) {

    public QuestGroup {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("QuestGroup id cannot be null or blank");
        if (title == null || title.isBlank()) title = "Grupo";
        if (color == null || color.isBlank()) color = "blue";
        questIds = questIds != null ? List.copyOf(questIds) : List.of();
    }
}
