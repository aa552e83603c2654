package dev.albera.progress;

/**
 * Snapshot of a player's progress on a specific task within a quest.
 *
 * @param value    Current progress value (e.g. 45 out of 100)
 * @param complete Whether the task is considered complete
 */
public record TaskProgress(int value, boolean complete) {

    public static final TaskProgress INITIAL = new TaskProgress(0, false);

    /**
     * Complete at or above the target: 100 of 100 and 120 of 100 both complete. The value is kept
     * unclamped.
     */
    public TaskProgress withValue(int newValue, int targetAmount) {
        boolean isComplete = newValue >= targetAmount;
        return new TaskProgress(newValue, isComplete);
    }

    /**
     * Keeps the value, so a task can be complete below its target.
     */
    public TaskProgress withCompleted(boolean isComplete) {
        return new TaskProgress(this.value, isComplete);
    }
}
