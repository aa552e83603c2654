/*
 * Describes one quest task, requiring a non-blank id and type and raising any amount below 1 to 1.
 * Target and config may be null.
 */
package dev.albera.definition;

import com.google.gson.JsonObject;

/**
 * Definición de una tarea de misión.
 */
public record TaskDefinition(String id, String type, String target, int amount, JsonObject config) {

    public TaskDefinition(String id, String type, String target, int amount) {
        this(id, type, target, amount, null);
    }

    public TaskDefinition {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Task id cannot be null or blank");
        if (type == null || type.isBlank()) throw new IllegalArgumentException("Task type cannot be null or blank");
        if (amount <= 0) amount = 1;
    }
}
