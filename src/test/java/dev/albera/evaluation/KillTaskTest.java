/*
 * Spawns mobs, has players hit or kill them, and reads the task counters of two kill quests, each
 * needing two kills. One quest targets the zombie id and the other the undead tag.
 */
package dev.albera.evaluation;

import dev.albera.GameFixture;
import dev.albera.progress.QuestProgress;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job E2: a player's kills count for kill tasks of the right entity type or tag, and only for that player. */
class KillTaskTest {
    @TempDir
    Path dir;

    private static final String HUNT = """
        { "id": "k:hunt", "title": "Hunt", "chapters": [ { "id": "k:c", "title": "C", "quests": [
          { "id": "k:zombies", "title": "Q", "tasks": [ { "id": "k:t", "type": "albera:kill", "target": "minecraft:zombie", "amount": 2 } ] },
          { "id": "k:undead", "title": "Q", "tasks": [ { "id": "k:t", "type": "albera:kill", "target": "#minecraft:undead", "amount": 2 } ] } ] } ] }
        """;

    @Test
    void killsCountByEntityIdAndTagForTheKillerOnly() {
        try (GameFixture fx = new GameFixture(dir).campaign("hunt.json", HUNT).start()) {
            fx.run("join Alice", "join Bob");
            // Each spawn returns an id string that the later hit and kill commands name.
            String zombie = fx.spawn("spawn minecraft:zombie Alice"), other = fx.spawn("spawn minecraft:zombie Bob");
            String skeleton = fx.spawn("spawn minecraft:skeleton Alice"), cow = fx.spawn("spawn minecraft:cow Alice");

            // Alice's cow matches neither task, and her hit on the zombie is not a kill; her
            // skeleton counts only for the undead tag. Bob's zombie counts for both of his tasks
            // and for none of Alice's.
            fx.run("kill Alice " + cow, "hit Alice " + zombie, "kill Alice " + skeleton, "kill Bob " + other);
            assertEquals("0 1", counts(fx, "Alice"));
            assertEquals("1 1", counts(fx, "Bob"));

            fx.run("kill Alice " + zombie);
            // Killing the zombie raises both of Alice's counters: zombies reaches 1 of 2 and stays
            // in progress, while undead reaches 2 of 2 and completes.
            assertEquals("1 2", counts(fx, "Alice"));
            assertEquals("IN_PROGRESS", fx.quest("Alice", "k:hunt", "k:zombies").state().name());
            assertEquals("COMPLETED", fx.quest("Alice", "k:hunt", "k:undead").state().name());
        }
    }

    private static String counts(GameFixture fx, String player) {
        // Returns the two task values as "zombies undead". Each quest has a single task, k:t.
        QuestProgress zombies = fx.quest(player, "k:hunt", "k:zombies"), undead = fx.quest(player, "k:hunt", "k:undead");
        return zombies.getTask("k:t").value() + " " + undead.getTask("k:t").value();
    }
}
