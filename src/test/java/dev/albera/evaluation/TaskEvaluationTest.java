/*
 * Plays scripted sessions with GameFixture and checks quest states after server ticks. One
 * campaign has a quest for each task kind and pays its rewards automatically. Two more campaigns,
 * in LINEAR and FLEXIBLE mode, check AND and OR dependencies, and a repeatable quest is cycled
 * through its cooldown. The helpers done and states turn quest states into short strings for
 * comparison.
 */
package dev.albera.evaluation;

import dev.albera.GameFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job E1: the server tick evaluates each player's tasks while they play. */
class TaskEvaluationTest {
    @TempDir
    Path dir;

    /**
     * FLEXIBLE mode and automatic claims let each quest complete and pay out as soon as its task
     * is met. The location, structure, biome and dimension kinds each appear both as their own
     * type and as a location subtype.
     */
    private static final String EXPLORE = """
        { "id": "e:explore", "title": "Explore", "settings": { "progression_mode": "FLEXIBLE", "default_reward_claim": "automatic" },
          "chapters": [ { "id": "e:c", "title": "C", "quests": [
            { "id": "e:coal", "title": "Q", "tasks": [ { "id": "e:t", "type": "albera:item", "target": "minecraft:coal", "amount": 3 } ],
              "rewards": [ { "id": "e:gem", "type": "albera:item", "target": "minecraft:diamond", "amount": 2 },
                           { "id": "e:xp", "type": "albera:xp", "amount": 7 },
                           { "id": "e:say", "type": "albera:command", "target": "/say reward for @s" } ] },
            { "id": "e:xp", "title": "Q", "tasks": [ { "id": "e:t", "type": "albera:xp", "amount": 20 } ] },
            { "id": "e:village", "title": "Q", "tasks": [ { "id": "e:t", "type": "albera:location", "config": { "subtype": "village" } } ] },
            { "id": "e:igloo", "title": "Q", "tasks": [ { "id": "e:t", "type": "albera:structure", "target": "minecraft:igloo" } ] },
            { "id": "e:in_igloo", "title": "Q", "tasks": [ { "id": "e:t", "type": "albera:location", "target": "minecraft:igloo", "config": { "subtype": "structure" } } ] },
            { "id": "e:desert", "title": "Q", "tasks": [ { "id": "e:t", "type": "albera:biome", "target": "minecraft:desert" } ] },
            { "id": "e:in_desert", "title": "Q", "tasks": [ { "id": "e:t", "type": "albera:location", "config": { "subtype": "biome", "target": "minecraft:desert" } } ] },
            { "id": "e:spot", "title": "Q", "tasks": [ { "id": "e:t", "type": "albera:location", "config": { "x": 500, "y": 64, "z": 500, "radius": 4, "dimension": "minecraft:overworld" } } ] },
            { "id": "e:nether", "title": "Q", "tasks": [ { "id": "e:t", "type": "albera:dimension", "target": "minecraft:the_nether" } ] },
            { "id": "e:in_nether", "title": "Q", "tasks": [ { "id": "e:t", "type": "albera:location", "target": "minecraft:the_nether", "config": { "subtype": "dimension" } } ] },
            { "id": "e:stone", "title": "Q", "tasks": [ { "id": "e:t", "type": "albera:advancement", "target": "minecraft:story/mine_stone" } ] },
            { "id": "e:seq", "title": "Q", "policy": { "sequential_tasks": true }, "tasks": [
              { "id": "e:first", "type": "albera:location", "config": { "x": 500, "y": 64, "z": 500 } },
              { "id": "e:then", "type": "albera:biome", "target": "minecraft:desert" } ] } ] } ] }
        """;
    /**
     * Sets the order of the done string; the names are quest ids without the "e:" prefix.
     */
    private static final List<String> QUESTS = List.of("coal", "xp", "village", "igloo", "in_igloo", "desert", "in_desert", "spot", "nether", "in_nether", "stone", "seq");

    @Test
    void eachTaskTypeCompletesAsThePlayerGetsThereAndPaysItsRewards() {
        try (GameFixture fx = new GameFixture(dir).campaign("explore.json", EXPLORE).start()) {
            // Two coal of the three required, so nothing completes.
            fx.run("join Alice", "give Alice minecraft:coal 2", "tick 20");
            assertEquals("", done(fx));

            String out = fx.run("give Alice minecraft:coal 1", "tick 20");
            assertEquals("coal", done(fx));
            // The command reward resolves @s to Alice, and the chat line shows her as the one who
            // ran /say.
            assertTrue(out.contains("[chat -> Alice] [Alice] reward for Alice"), out);
            out = fx.run("inv Alice");
            assertTrue(out.contains("xp 7 points") && out.contains("2 minecraft:diamond"), out);

            // The 7 points from the coal reward plus these 13 make the 20 that the xp quest needs.
            fx.run("xp add Alice 13", "tick 20");
            assertEquals("coal xp", done(fx));
            fx.run("mark village 100 60 100 110 70 110", "move Alice 105 64 105", "tick 20");
            assertEquals("coal xp village", done(fx));
            // One igloo visit completes both the structure task and the location task with the
            // structure subtype.
            fx.run("mark structure minecraft:igloo 200 60 200 210 70 210", "move Alice 205 64 205", "tick 20");
            assertEquals("coal xp village igloo in_igloo", done(fx));
            fx.run("mark biome minecraft:desert 300 60 300 310 70 310", "move Alice 305 64 305", "tick 20");
            assertEquals("coal xp village igloo in_igloo desert in_desert", done(fx));
            // 502, 64, 502 lies about 2.8 blocks from 500, 64, 500, inside the radius of 4.
            fx.run("move Alice 502 64 502", "tick 20");
            assertEquals("coal xp village igloo in_igloo desert in_desert spot", done(fx));
            // The move to the nether completes both dimension quests, and the granted advancement
            // completes stone.
            fx.run("move Alice 0 64 0 minecraft:the_nether", "tick 20", "grant Alice minecraft:story/mine_stone", "tick 20");
            assertEquals("coal xp village igloo in_igloo desert in_desert spot nether in_nether stone", done(fx));
            // The desert was visited before the first task was done, so it does not count for the second.
            assertEquals("IN_PROGRESS", fx.quest("Alice", "e:explore", "e:seq").state().name());
        }
    }

    private static String campaign(String id, String mode) {
        // A task to stand within 3 blocks of 50, 64, 50, shared by both dependent quests.
        String near = "[ { \"id\": \"d:t\", \"type\": \"albera:location\", \"config\": { \"x\": 50, \"y\": 64, \"z\": 50, \"radius\": 3 } } ]";
        return """
            { "id": "%s", "title": "D", "settings": { "progression_mode": "%s" }, "chapters": [ { "id": "d:c", "title": "C", "quests": [
              { "id": "d:a", "title": "Q", "tasks": [ { "id": "d:t", "type": "albera:item", "target": "minecraft:coal" } ] },
              { "id": "d:b", "title": "Q", "tasks": [ { "id": "d:t", "type": "albera:item", "target": "minecraft:stick" } ] },
              { "id": "d:and", "title": "Q", "dependencies": ["d:a", "d:b"], "tasks": %s },
              { "id": "d:or", "title": "Q", "dependencies": ["d:a", "d:b"], "dependency_logic": "OR", "tasks": %s } ] } ] }
            """.formatted(id, mode, near, near);
    }

    /** In LINEAR mode a locked quest's tasks wait; in FLEXIBLE mode they count, and the quest completes once unlocked. */
    @Test
    void dependentsUnlockByAndOrInLinearAndFlexibleMode() {
        try (GameFixture fx = new GameFixture(dir).campaign("linear.json", campaign("d:linear", "LINEAR"))
                .campaign("flexible.json", campaign("d:flexible", "FLEXIBLE")).start()) {
            // Visits the spot while both dependents are still locked, then leaves it.
            fx.run("join Alice", "move Alice 50 64 50", "tick 20", "move Alice 0 64 0", "tick 20");
            assertEquals("AVAILABLE AVAILABLE LOCKED LOCKED", states(fx, "d:linear"));
            assertEquals("AVAILABLE AVAILABLE LOCKED LOCKED", states(fx, "d:flexible"));

            fx.run("give Alice minecraft:coal 1", "tick 20");
            // Coal completes a and unlocks the OR quest. In LINEAR mode the earlier visit was not
            // counted, so the quest is only available. In FLEXIBLE mode the visit counted, so it
            // completes at once.
            assertEquals("COMPLETED AVAILABLE LOCKED AVAILABLE", states(fx, "d:linear"));
            assertEquals("COMPLETED AVAILABLE LOCKED COMPLETED", states(fx, "d:flexible"));

            fx.run("give Alice minecraft:stick 1", "tick 20");
            // The stick completes b, which also unlocks the AND quest.
            assertEquals("COMPLETED COMPLETED AVAILABLE AVAILABLE", states(fx, "d:linear"));
            assertEquals("COMPLETED COMPLETED COMPLETED COMPLETED", states(fx, "d:flexible"));
        }
    }

    /**
     * Repeatable, with a one-second cooldown, and pays 1 XP point automatically on each
     * completion.
     */
    private static final String DAILY = """
        { "id": "r:daily", "title": "R", "chapters": [ { "id": "r:c", "title": "C", "quests": [
          { "id": "r:q", "title": "Q", "policy": { "repeatable": true, "repeat_cooldown_seconds": 1 },
            "tasks": [ { "id": "r:t", "type": "albera:location", "config": { "x": 50, "y": 64, "z": 50, "radius": 3 } } ],
            "rewards": [ { "id": "r:xp", "type": "albera:xp", "amount": 1, "claim": "automatic" } ] } ] } ] }
        """;

    @Test
    void aRepeatableQuestComesBackAfterEachCooldown() throws InterruptedException {
        try (GameFixture fx = new GameFixture(dir).campaign("daily.json", DAILY).start()) {
            fx.run("join Alice");
            for (int cycle = 1; cycle <= 3; cycle++) {
                // One visit and leave per cycle. The XP total rises by 1 each time, so it equals
                // the cycle number.
                fx.run("move Alice 50 64 50", "tick 20", "move Alice 0 64 0", "tick 20");
                assertEquals("COMPLETED", fx.quest("Alice", "r:daily", "r:q").state().name(), "cycle " + cycle);
                assertTrue(fx.run("inv Alice").contains("xp " + cycle + " points"), "cycle " + cycle);
                // The cooldown is waited out in real time, a little longer than its one second,
                // before a tick brings the quest back to available.
                Thread.sleep(1100);
                fx.run("tick 20");
                assertEquals("AVAILABLE", fx.quest("Alice", "r:daily", "r:q").state().name(), "cycle " + cycle);
            }
        }
    }

    private static String done(GameFixture fx) {
        // Names of the completed quests joined in QUESTS order; the string is empty when none are
        // completed.
        return QUESTS.stream().filter(q -> fx.quest("Alice", "e:explore", "e:" + q).state().name().equals("COMPLETED")).collect(Collectors.joining(" "));
    }

    private static String states(GameFixture fx, String campaign) {
        // States of a, b, and and or for Alice in the given campaign, separated by spaces.
        return List.of("a", "b", "and", "or").stream().map(q -> fx.quest("Alice", campaign, "d:" + q).state().name()).collect(Collectors.joining(" "));
    }
}
