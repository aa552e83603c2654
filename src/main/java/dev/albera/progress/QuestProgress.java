/*
 * Holds a player's state for one quest. The compact constructor turns null fields into LOCKED or
 * empty values and copies the collections into unmodifiable, insertion-ordered views. Every with
 * method returns a new instance instead of changing this one. withState stamps startedAt and
 * completedAt the first time a matching state is entered.
 */
package dev.albera.progress;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a player's overall progress on a quest, including the states
 * of all its tasks and claimed rewards.
 */
public record QuestProgress(
        QuestState state,
        Instant startedAt,
        Instant completedAt,
        Map<String, TaskProgress> tasks,
        Set<String> claimedRewards
) {
    public QuestProgress {
        if (state == null) state = QuestState.LOCKED;
        // The copy keeps later changes to the caller's map or set out of this record.
        tasks = tasks == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(tasks));
        claimedRewards = claimedRewards == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(claimedRewards));
    }

    public static QuestProgress initial(QuestState state) {
        return new QuestProgress(state, null, null, Map.of(), Set.of());
    }

    public TaskProgress getTask(String taskId) {
        // An untracked task reads as TaskProgress.INITIAL, meaning 0 and not complete.
        return tasks.getOrDefault(taskId, TaskProgress.INITIAL);
    }

    public boolean isRewardClaimed(String rewardId) {
        return claimedRewards.contains(rewardId);
    }

    public QuestProgress withTaskProgress(String taskId, TaskProgress taskProg) {
        Map<String, TaskProgress> newTasks = new LinkedHashMap<>(tasks);
        newTasks.put(taskId, taskProg);
        return new QuestProgress(state, startedAt, completedAt, newTasks, claimedRewards);
    }

    public QuestProgress withState(QuestState newState) {
        Instant newStarted = startedAt;
        Instant newCompleted = completedAt;
        // Existing timestamps are kept, so re-entering a state never moves them; only a new
        // QuestProgress, as in a repeat reset, clears them.
        if (newState == QuestState.IN_PROGRESS && newStarted == null) {
            newStarted = Instant.now();
        } else if (newState.isFinished() && newCompleted == null) {
            newCompleted = Instant.now();
        }
        return new QuestProgress(newState, newStarted, newCompleted, tasks, claimedRewards);
    }

    public QuestProgress withRewardClaimed(String rewardId) {
        Set<String> newClaimed = new LinkedHashSet<>(claimedRewards);
        newClaimed.add(rewardId);
        return new QuestProgress(state, startedAt, completedAt, tasks, newClaimed);
    }
}
