/*
 * Completes a quest that automatically gives three rewards: a marked paper, bread and an item id
 * that does not exist. It then hands the marked paper to the actor. It checks that only rewards
 * that could be given are recorded as claimed and that the marked item carries its display name
 * and an issue token. Delivery must take that item but leave a plain paper in the hand slot.
 */
package dev.albera.story;

import dev.albera.GameFixture;
import dev.albera.progress.QuestProgress;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job E6: a story item reward gives a marked item, and only that item delivered to the actor completes the delivery. */
class StoryItemTest {
    @TempDir
    Path dir;

    /**
     * s:fetch is done by being in the overworld, so it completes on the first ticks.
     */
    private static final String LETTER = """
        { "id": "s:letter", "title": "Letter", "settings": { "default_reward_claim": "automatic" }, "actors": [
            { "id": "s:elder", "display_name": "Elder", "settlement_discovery_index": 1 } ],
          "chapters": [ { "id": "s:c", "title": "C", "quests": [
            { "id": "s:fetch", "title": "Q", "tasks": [ { "id": "s:t", "type": "albera:dimension", "target": "minecraft:overworld" } ], "rewards": [
              { "id": "s:letter", "type": "albera:story_item", "target": "minecraft:paper", "config": { "story_id": "s:letter", "display_name": "Sealed letter" } },
              { "id": "s:bread", "type": "albera:item", "target": "minecraft:bread" },
              { "id": "s:nothing", "type": "albera:item", "target": "minecraft:no_such_item" } ] },
            { "id": "s:hand", "title": "Q", "dependencies": ["s:fetch"], "tasks": [
              { "id": "s:t", "type": "albera:deliver_item", "target": "s:elder", "config": { "story_id": "s:letter" } } ] } ] } ] }
        """;

    @Test
    void theMarkedItemIsGivenAndHandingItToTheActorCompletesTheDelivery() {
        try (GameFixture fx = new GameFixture(dir).campaign("letter.json", LETTER).start()) {
            // Alice first gets a plain paper, the same item type as the letter, so the delivery
            // must tell them apart by the marking rather than the item id.
            fx.run("join Alice", "give Alice minecraft:paper 1", "mark village 100 60 100 120 70 120",
                    "spawn minecraft:villager 110 64 110", "move Alice 108 64 108", "tick 20");
            QuestProgress fetch = fx.quest("Alice", "s:letter", "s:fetch");
            assertTrue(fetch.isRewardClaimed("s:letter") && fetch.isRewardClaimed("s:bread"));
            assertFalse(fetch.isRewardClaimed("s:nothing"), "an unknown item is not given, so not claimed");
            String inv = fx.run("inv Alice");
            assertTrue(inv.contains("\"Sealed letter\"") && inv.contains("albera_issue_token") && inv.contains("minecraft:bread"), inv);

            // Slot 0 in hand holds the plain paper; the next checks show that the marked letter is
            // still the one taken and that the plain paper stays.
            String out = fx.run("use Alice " + fx.named("Elder") + " 0", "inv Alice");
            assertTrue(out.contains("[chat -> Alice] Elder received the item") && !out.contains("Sealed letter"), out);
            assertTrue(out.contains("slot 0: 1 minecraft:paper \"Paper\""), "the plain paper in hand is kept: " + out);
            assertEquals("COMPLETED", fx.quest("Alice", "s:letter", "s:hand").state().name());
        }
    }
}
