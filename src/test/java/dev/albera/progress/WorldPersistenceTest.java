/*
 * Plays a small campaign through GameFixture, restarts the game and checks that quest states, the
 * actor's downed state and its entity UUID are read back. After the restart, the same downed actor
 * must still be revived and then accept the story item, which completes the dependent quest. A
 * second test walks a player through 257 stops and expects 256 settlements after the restart, with
 * the actor still active.
 */
package dev.albera.progress;

import dev.albera.AlberaMod;
import dev.albera.GameFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job E7: quest progress and the actors' world state are saved with the world and back after a new start. */
class WorldPersistenceTest {
    @TempDir
    Path dir;

    /**
     * p:coal needs coal and rewards a story item tagged p:letter, claimed automatically. p:hand
     * depends on p:coal and is done by delivering that item to p:smith, whose downed policy keeps
     * it from dying.
     */
    private static final String KEEP = """
        { "id": "p:keep", "title": "Keep", "settings": { "default_reward_claim": "automatic" }, "actors": [
            { "id": "p:smith", "display_name": "Smith", "settlement_discovery_index": 1, "life_policy": "downed" } ],
          "chapters": [ { "id": "p:c", "title": "C", "quests": [
            { "id": "p:coal", "title": "Q", "tasks": [ { "id": "p:t", "type": "albera:item", "target": "minecraft:coal" } ], "rewards": [
              { "id": "p:letter", "type": "albera:story_item", "target": "minecraft:paper", "config": { "story_id": "p:letter" } } ] },
            { "id": "p:hand", "title": "Q", "dependencies": ["p:coal"], "tasks": [
              { "id": "p:t", "type": "albera:deliver_item", "target": "p:smith", "config": { "story_id": "p:letter" } } ] } ] } ] }
        """;

    @Test
    void progressAndActorStateAreAsTheyWereAfterANewStart() {
        try (GameFixture fx = new GameFixture(dir).campaign("keep.json", KEEP).start()) {
            // Alice already holds the coal, so once she stands in the marked village and the ticks
            // run, Smith is cast and p:coal can complete, which gives her the letter.
            fx.run("join Alice", "give Alice minecraft:coal 1", "mark village 100 60 100 120 70 120",
                    "spawn minecraft:villager 110 64 110", "move Alice 108 64 108", "tick 20");
            // With the downed policy this leaves Smith downed, not dead; its entity UUID is kept
            // so it can be compared after the restart.
            fx.run("kill Alice " + fx.named("Smith"));
            UUID smith = AlberaMod.getActorWorldState().get("p:keep", "p:smith").entityUuid();

            // Everything asserted from here on is read after the restart; Alice has to join again
            // before her quests are looked up.
            fx.restart().run("join Alice");
            assertEquals("COMPLETED", fx.quest("Alice", "p:keep", "p:coal").state().name());
            assertEquals("AVAILABLE", fx.quest("Alice", "p:keep", "p:hand").state().name());
            assertEquals("downed", AlberaMod.getActorWorldState().get("p:keep", "p:smith").state());
            assertEquals(smith, AlberaMod.getActorWorldState().get("p:keep", "p:smith").entityUuid());

            // The first use revives the downed Smith, and the second hands over the letter from
            // the p:coal reward, which completes p:hand.
            String out = fx.run("use Alice " + fx.named("Smith"), "use Alice " + fx.named("Smith"));
            assertTrue(out.contains("Smith has been revived") && out.contains("Smith received the item"), out);
            assertEquals("COMPLETED", fx.quest("Alice", "p:keep", "p:hand").state().name());
        }
    }

    @Test
    void aWorldWithMoreThan256VillagesSeenStillLoadsItsActors() {
        try (GameFixture fx = new GameFixture(dir).campaign("keep.json", KEEP).start()) {
            fx.run("join Alice", "mark village 0 60 0 60000 70 10", "spawn minecraft:villager 2 64 2");
            // Moves Alice along x in steps of 200, from 0 to 51200, ticking at each stop; every
            // stop lies inside the one box marked 0 to 60000 on x and 0 to 10 on z.
            for (int i = 0; i < 257; i++) fx.run("move Alice " + i * 200 + " 64 5", "tick 20");
            fx.restart();
            // 257 stops were made but 256 settlements are expected, and Smith, cast at the first
            // stop, must still load as active.
            assertEquals(256, AlberaMod.getActorWorldState().settlements().size());
            assertEquals("active", AlberaMod.getActorWorldState().get("p:keep", "p:smith").state());
        }
    }
}
