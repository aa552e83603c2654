package dev.albera.definition;

/**
 * Descriptor de las reglas de dependencias, visibilidad, repetición y orden de tareas de una misión.
 *
 * <p>visibility admite ALWAYS, AFTER_DEPENDENCIES y AFTER_COMPLETION.</p>
 */
public record QuestPolicy(int minRequiredDependencies, String visibility, boolean repeatable,
                          int repeatCooldownSeconds, boolean sequentialTasks) {

    /**
     * Defaults are no minimum dependency count, always visible, not repeatable, no cooldown and
     * tasks in any order.
     */
    public static final QuestPolicy DEFAULT = new QuestPolicy(0, "ALWAYS", false, 0, false);

    /** Construcción canónica: normaliza valores vacíos y bloquea configuración imposible. */
    public QuestPolicy {
        if (minRequiredDependencies < 0) throw new IllegalArgumentException("min_required_dependencies cannot be negative");
        visibility = visibility == null || visibility.isBlank() ? "ALWAYS" : visibility;
        // The comparison is case-sensitive, so "always" throws.
        if (!visibility.equals("ALWAYS") && !visibility.equals("AFTER_DEPENDENCIES") && !visibility.equals("AFTER_COMPLETION")) {
            throw new IllegalArgumentException("Unsupported quest visibility: " + visibility);
        }
        // Zero is allowed. Only negative cooldowns are rejected.
        if (repeatCooldownSeconds < 0) throw new IllegalArgumentException("repeat_cooldown_seconds cannot be negative");
    }
}
