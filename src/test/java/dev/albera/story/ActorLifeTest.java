/*
 * Casts a protected Guard and an Elder whose death fails s:escort, damages each in turn, and
 * checks the results for both players. Guard's damage is cancelled and Elder dies. s:escort then
 * stays failed even after its emerald task is met, the talk task on Elder stays open, and the
 * actor_dead task completes.
 */
package dev.albera.story;

import dev.albera.AlberaMod;
import dev.albera.GameFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job E5: an actor's life policy decides what damage does, and its death moves the quests that name it. */
class ActorLifeTest {
    @TempDir
    Path dir;

    /**
     * Both actors use discovery index 1, so two villagers are spawned in the village; Elder's
     * fail_on_death policy names s:escort as the quest to fail.
     */
    private static final String LIFE = """
        { "id": "s:life", "title": "Life", "actors": [
            { "id": "s:guard", "display_name": "Guard", "settlement_discovery_index": 1, "life_policy": "protected" },
            { "id": "s:elder", "display_name": "Elder", "settlement_discovery_index": 1, "life_policy": "fail_on_death", "fail_quest_on_death": "s:escort" } ],
          "chapters": [ { "id": "s:c", "title": "C", "quests": [
            { "id": "s:escort", "title": "Q", "tasks": [ { "id": "s:t", "type": "albera:item", "target": "minecraft:emerald" } ] },
            { "id": "s:greet", "title": "Q", "tasks": [ { "id": "s:t", "type": "albera:talk_to_actor", "target": "s:elder" } ] },
            { "id": "s:mourn", "title": "Q", "tasks": [ { "id": "s:t", "type": "albera:actor_dead", "target": "s:elder" } ] } ] } ] }
        """;

    @Test
    void aProtectedActorTakesNoDamageAndADeathFailsAndCompletesOnlyTheQuestsThatSaySo() {
        try (GameFixture fx = new GameFixture(dir).campaign("life.json", LIFE).start()) {
            fx.run("join Alice", "join Bob", "mark village 100 60 100 120 70 120", "spawn minecraft:villager 110 64 110",
                    "spawn minecraft:villager 112 64 112", "move Alice 108 64 108", "move Bob 109 64 109", "tick 20");
            // The names are looked up after the ticks, so which villager became which actor is
            // taken from the fixture rather than assumed.
            String guard = fx.named("Guard"), elder = fx.named("Elder");

            String out = fx.run("kill Alice " + guard);
            // Under the protected policy the damage is cancelled and health stays full at 20.0 of
            // 20.0.
            assertTrue(out.contains("health now 20.0/20.0 (damage cancelled)"), out);

            out = fx.run("kill Alice " + elder);
            assertTrue(out.contains("it died"), out);
            assertEquals("dead", AlberaMod.getActorWorldState().get("s:life", "s:elder").state());
            // The emerald now meets s:escort's only task, so the loop below shows that a failed
            // quest is not completed afterwards.
            fx.run("give Alice minecraft:emerald 1", "tick 20");
            // Bob did not make the kill, yet Elder's death must move his quests in the same way.
            for (String player : new String[]{"Alice", "Bob"}) {
                assertEquals("FAILED", fx.quest(player, "s:life", "s:escort").state().name(), "a failed quest stays failed: " + player);
                assertEquals("AVAILABLE", fx.quest(player, "s:life", "s:greet").state().name(), "a death is not a talk: " + player);
                assertEquals("COMPLETED", fx.quest(player, "s:life", "s:mourn").state().name(), player);
            }
        }
    }
}
