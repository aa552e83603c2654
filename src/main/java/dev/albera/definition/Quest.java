/*
 * Defines a quest with its dependencies, tasks and rewards. Both convenience constructors chain to
 * the canonical one, which fills defaults, copies the lists into immutable ones, requires at least
 * one task and derives a missing icon from the tasks. The lookup methods scan the stored lists
 * linearly.
 */
package dev.albera.definition;

import java.util.List;

/**
 * Misión completa.
 * Contiene una lista de dependencias, tareas y recompensas.
 */
public record Quest(String id, String title, String subtitle, String description, String icon, String shape,
                    double size, Position position, List<String> dependencies, String dependencyLogic,
                    boolean optional, QuestPolicy policy, List<TaskDefinition> tasks,
                    List<RewardDefinition> rewards) {

    /** Constructor sin subtítulo, icono, forma ni política; usa los valores predeterminados. */
    public Quest(String id, String title, String description, Position position, List<String> dependencies,
                 boolean optional, List<TaskDefinition> tasks, List<RewardDefinition> rewards) {
        // Passing a null icon makes the compact constructor derive the icon from the task targets.
        this(id, title, "", description, null, "circle", 1.0, position,
                dependencies, "AND", optional, QuestPolicy.DEFAULT, tasks, rewards);
    }

    /** Constructor sin política; usa {@link QuestPolicy#DEFAULT}. */
    public Quest(String id, String title, String subtitle, String description, String icon, String shape,
                 double size, Position position, List<String> dependencies, String dependencyLogic,
                 boolean optional, List<TaskDefinition> tasks, List<RewardDefinition> rewards) {
        this(id, title, subtitle, description, icon, shape, size, position,
                dependencies, dependencyLogic, optional, QuestPolicy.DEFAULT, tasks, rewards);
    }

    public Quest {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Quest id cannot be null or blank");
        if (title == null || title.isBlank()) throw new IllegalArgumentException("Quest title cannot be null or blank");
        if (subtitle == null) subtitle = "";
        if (description == null) description = "";
        if (shape == null || shape.isBlank()) shape = "circle";
        // Any size up to and including 0.1 is replaced by 1.0. For example, 0.1 becomes 1.0 while
        // 0.2 is kept.
        if (size <= 0.1D) size = 1.0D;
        // Only blank or null values are defaulted here. Other logic strings are stored as given.
        if (dependencyLogic == null || dependencyLogic.isBlank()) dependencyLogic = "AND";
        if (position == null) position = Position.ZERO;
        dependencies = dependencies != null ? List.copyOf(dependencies) : List.of(); // sin null
        policy = policy != null ? policy : QuestPolicy.DEFAULT;
        tasks = tasks != null ? List.copyOf(tasks) : List.of();
        rewards = rewards != null ? List.copyOf(rewards) : List.of();

        // This runs after tasks has been defaulted, so both a null list and an empty list throw.
        if (tasks.isEmpty()) {
            throw new IllegalArgumentException("Quest must have at least one task: " + id);
        }

        // Auto-cálculo del icono si es nulo o vacío: primer objetivo de tarea con espacio de nombres
        if (icon == null || icon.isBlank()) {
            String detected = null;
            // Example: with task targets "stone" and then "minecraft:oak_log", the first has no
            // colon and is skipped, so the icon becomes "minecraft:oak_log". If no target contains
            // a colon, the icon falls back to the book.
            for (TaskDefinition task : tasks) {
                if (task.target() != null && !task.target().isBlank() && task.target().contains(":")) {
                    detected = task.target();
                    break;
                }
            }
            icon = detected != null ? detected : "minecraft:book";
        }
    }

    /**
     * Returns the first task with a matching id, or null.
     */
    public TaskDefinition getTask(String taskId) {
        for (TaskDefinition task : tasks) {
            if (task.id().equals(taskId)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Returns the first reward with a matching id, or null.
     */
    public RewardDefinition getReward(String rewardId) {
        for (RewardDefinition reward : rewards) {
            if (reward.id().equals(rewardId)) {
                return reward;
            }
        }
        return null;
    }

    /** Indica si alguna recompensa de la misión debe reclamarse manualmente. */
    public boolean hasManualRewards() {
        // A quest with no rewards returns false, so it has nothing to claim by hand.
        for (RewardDefinition reward : rewards) {
            if (!reward.isAutomatic()) return true;
        }
        return false;
    }
}
