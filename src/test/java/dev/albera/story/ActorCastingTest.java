/*
 * Checks that actors are cast onto entities only once a player comes near their anchor: Elder in a
 * marked village by its discovery index, Hermit in a marked desert area. It then checks that an
 * actor_state task sees the cast actor as active and that the stored position follows the entity.
 * Deleting the campaign must drop the actor state and leave no entity with an actor name.
 */
package dev.albera.story;

import dev.albera.AlberaMod;
import dev.albera.GameFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Job E3: actors are cast onto entities where their anchor says, tracked, and released with their campaign. */
class ActorCastingTest {
    @TempDir
    Path dir;

    /**
     * Both actors select villagers: Elder through settlement_discovery_index 1, Hermit through a
     * biome anchor on minecraft:desert. The one quest completes through Elder's actor state.
     */
    private static final String CAST = """
        { "id": "s:cast", "title": "Cast", "actors": [
            { "id": "s:elder", "display_name": "Elder", "entity_selector": "minecraft:villager", "settlement_discovery_index": 1 },
            { "id": "s:hermit", "display_name": "Hermit", "entity_selector": "minecraft:villager", "anchor_type": "biome", "anchor_target": "minecraft:desert" } ],
          "chapters": [ { "id": "s:c", "title": "C", "quests": [
            { "id": "s:q", "title": "Q", "tasks": [ { "id": "s:t", "type": "albera:actor_state", "target": "s:elder" } ] } ] } ] }
        """;

    @Test
    void actorsAreCastInAVillageAndABiomeTrackedAndReleasedWhenTheCampaignIsDeleted() {
        try (GameFixture fx = new GameFixture(dir).campaign("cast.json", CAST).start()) {
            fx.run("join Alice", "mark village 100 60 100 120 70 120", "mark biome minecraft:desert 300 60 300 320 70 320");
            // A zombie in the same village must not be picked, since the selector asks for
            // minecraft:villager.
            fx.run("spawn minecraft:zombie 109 64 109");
            String villager = fx.spawn("spawn minecraft:villager 110 64 110"), desertVillager = fx.spawn("spawn minecraft:villager 310 64 310");
            fx.run("tick 20");
            assertNull(AlberaMod.getActorWorldState().get("s:cast", "s:elder"), "not cast before a player comes near");

            fx.run("move Alice 105 64 105", "tick 20");
            assertEquals(villager, fx.named("Elder"));
            assertEquals("active", AlberaMod.getActorWorldState().get("s:cast", "s:elder").state());
            // The desert box starts at 300,300, about 200 blocks from Alice at 105,105, so Hermit
            // is still not cast.
            assertNull(AlberaMod.getActorWorldState().get("s:cast", "s:hermit"));

            fx.run("move Alice 305 64 305", "tick 20");
            assertEquals(desertVillager, fx.named("Hermit"));
            assertEquals("COMPLETED", fx.quest("Alice", "s:cast", "s:q").state().name(), "albera:actor_state sees the actor active");

            // The villager's id returned by spawn is the move target; Elder's stored x must become
            // 140.0, outside the marked box of 100 to 120.
            fx.run("move " + villager + " 140 64 140", "tick 20");
            assertEquals(140.0, AlberaMod.getActorWorldState().get("s:cast", "s:elder").x(), "the anchor follows its entity");

            fx.run("/albera delete \"s:cast\"");
            assertNull(AlberaMod.getActorWorldState().get("s:cast", "s:elder"));
            String entities = fx.run("entities");
            // After the delete, no listed entity may keep either actor name or any text containing
            // albera:.
            assertFalse(entities.contains("Elder") || entities.contains("Hermit") || entities.contains("albera:"), entities);
        }
    }
}
