/*
 * Single-method callback that computes a task's new progress from player, definition, current
 * progress and context.
 */
package dev.albera.evaluation;

import dev.albera.definition.TaskDefinition;
import dev.albera.progress.TaskProgress;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface TaskEvaluator {
    TaskProgress evaluate(ServerPlayer player, TaskDefinition taskDef, TaskProgress current, Object context);
}
