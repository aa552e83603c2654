/*
 * Takes one actor with the downed policy through talk, damage and revival. Using it from too far
 * away does nothing, while using it up close shows the first dialogue whose condition holds and
 * completes a talk task. Lethal damage leaves it downed and glowing at 1 health, and the next use
 * revives it at 10 health with the effect gone.
 */
package dev.albera.story;

import dev.albera.AlberaMod;
import dev.albera.GameFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job E4 (and E5's downed policy): sneak-using an actor talks to it, or revives it when it is downed. */
class ActorTalkTest {
    @TempDir
    Path dir;

    /**
     * The first dialogue needs s:greet completed, and the second has no condition, so it is the
     * line shown while s:greet is still open.
     */
    private static final String TALK = """
        { "id": "s:talk", "title": "Talk", "actors": [
            { "id": "s:smith", "display_name": "Smith", "settlement_discovery_index": 1, "life_policy": "downed", "dialogues": [
              { "text": "Good to see you again.", "requires_quest": "s:greet", "quest_state": "completed" },
              { "text": "Welcome, traveller." } ] } ],
          "chapters": [ { "id": "s:c", "title": "C", "quests": [
            { "id": "s:greet", "title": "Q", "tasks": [ { "id": "s:t", "type": "albera:talk_to_actor", "target": "s:smith" } ] } ] } ] }
        """;

    @Test
    void talkingShowsTheDialogueCompletesTheTaskAndRevivesADownedActor() {
        try (GameFixture fx = new GameFixture(dir).campaign("talk.json", TALK).start()) {
            fx.run("join Alice", "mark village 100 60 100 120 70 120", "spawn minecraft:villager 110 64 110", "move Alice 108 64 108", "tick 20");
            String smith = fx.named("Smith");

            // At 119,119 Alice is about 12.7 blocks from Smith at 110,110 (9 on each axis), which
            // must be too far; at 108,108 (2 on each axis, about 2.8) the next use works.
            String out = fx.run("move Alice 119 64 119", "use Alice " + smith);
            assertTrue(out.contains(": PASS") && !out.contains("Smith:"), "too far away to talk: " + out);

            out = fx.run("move Alice 108 64 108", "use Alice " + smith);
            // The dialogue is chosen while s:greet is still open, so the fallback line shows, and
            // only then is the talk task completed.
            assertTrue(out.contains("[chat -> Alice] Smith: Welcome, traveller."), out);
            assertEquals("COMPLETED", fx.quest("Alice", "s:talk", "s:greet").state().name());
            out = fx.run("use Alice " + smith);
            assertTrue(out.contains("[chat -> Alice] Smith: Good to see you again."), out);

            // The kill is cancelled at 1.0 health, and a further hit of 5 must not kill the downed
            // actor either.
            out = fx.run("kill Alice " + smith, "hit Alice " + smith + " 5");
            assertTrue(out.contains("health now 1.0/20.0 (damage cancelled)") && out.contains("minecraft:glowing") && !out.contains("it died"), out);
            assertEquals("downed", AlberaMod.getActorWorldState().get("s:talk", "s:smith").state());

            out = fx.run("use Alice " + smith, "entities");
            // Revival leaves the actor at half health, 10.0 of 20.0, at its spawn spot 110 64 110.
            assertTrue(out.contains("[chat -> Alice] Smith has been revived") && out.contains("\"Smith\" at 110.0 64.0 110.0 in minecraft:overworld health 10.0/20.0"), out);
            // The glowing effect added on downing must be gone after revival.
            assertFalse(out.contains("effects"), out);
            assertEquals("active", AlberaMod.getActorWorldState().get("s:talk", "s:smith").state());
        }
    }
}
