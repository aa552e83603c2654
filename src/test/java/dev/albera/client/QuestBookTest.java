/*
 * Exercises the quest book, its quest dialog and the HUD tracker on a server running the mod,
 * asserting on the screen, HUD, clipboard and inventory text the game prints. open() starts both
 * campaigns, connects a player and switches the book to "Book". The AfterEach closes whatever
 * fixture a test left in fx. has() is also used by ClientOnlyModeTest, so its alpha check applies
 * there too.
 */
package dev.albera.client;

import dev.albera.GameFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs G1–G3, N1 and N2: the quest book, its quest dialog and the HUD tracker, on a server with the mod. */
class QuestBookTest {
    /**
     * b:talk needs a talk with actor b:smith, and b:check has a check task plus a manual
     * two-diamond reward. b:far, in the second chapter, needs 5 XP.
     */
    static final String BOOK = """
        { "id": "b:book", "title": "Book", "actors": [ { "id": "b:smith", "display_name": "Smith", "settlement_discovery_index": 1 } ],
          "chapters": [ { "id": "b:one", "title": "First", "quests": [
            { "id": "b:talk", "title": "Greet", "tasks": [ { "id": "b:t", "type": "albera:talk_to_actor", "target": "b:smith" } ] },
            { "id": "b:check", "title": "Look", "position": { "x": 3, "y": 0 }, "tasks": [ { "id": "b:c", "type": "albera:check" } ],
              "rewards": [ { "id": "b:gem", "type": "albera:item", "target": "minecraft:diamond", "amount": 2, "claim": "manual" } ] } ] },
            { "id": "b:two", "title": "Second", "quests": [ { "id": "b:far", "title": "Far", "tasks": [ { "id": "b:x", "type": "albera:xp", "amount": 5 } ] } ] } ] }
        """;
    /**
     * The book first shows this campaign, so tests click once to reach "Book".
     */
    static final String OTHER = """
        { "id": "b:other", "title": "Other", "chapters": [ { "id": "b:o", "title": "Only", "quests": [
          { "id": "b:oq", "title": "Oq", "tasks": [ { "id": "b:x", "type": "albera:check" } ] } ] } ] }
        """;

    @TempDir
    Path dir;
    /**
     * Stays null when a test fails before starting a game, which stop() allows for.
     */
    GameFixture fx;

    /** Starts the game with both campaigns, connects the player's client and opens the book on the "Book" campaign. */
    String open(String connect) {
        fx = new GameFixture(dir).campaign("book.json", BOOK).campaign("other.json", OTHER).start();
        fx.run(connect, "key key.albera.open");
        return fx.run("click 30 25", "screen");
    }

    @AfterEach
    void stop() {
        if (fx != null) fx.close();
    }

    /** The output holds every expected piece, and no text is drawn invisible (a colour without alpha). */
    static void has(String out, String... expected) {
        for (String e : expected) assertTrue(out.contains(e), () -> "missing \"" + e + "\" in:\n" + out);
        // Text drawn with a colour whose alpha is zero prints as "(alpha 0", and such text would
        // be invisible on screen.
        assertFalse(out.contains("(alpha 0"), out);
    }

    @Test
    void theKeyOpensTheBookToBrowseCampaignsChaptersAndQuests() {
        // Builds the fixture itself instead of calling open(), because it checks the first screen
        // before the campaign switch.
        fx = new GameFixture(dir).campaign("book.json", BOOK).campaign("other.json", OTHER).start();
        fx.run("connect Bob", "key key.albera.open");
        // Bob joins without op, so the editor is locked; Alex joins with op in the next test and
        // sees Edit mode.
        has(fx.run("screen"), "Screen QuestScreen", "text 10,23 \"Other\"", "text 34,58 \"Only\"", "text 548,342 \"Editor locked\"");
        has(fx.run("click 30 25", "hover 305 197", "screen"), "text 10,23 \"Book\"", "text 34,58 \"First\"", "text 34,69 \"0/2\"",
                "text 34,92 \"Second\"", "tooltip 305,197 \"Greet | Status: Available\"", "X 1.5  Y 0.0  ·  1.4x");
        // Dragging moves the view coordinates, and one scroll notch raises the zoom from 1.4x to
        // 1.5x.
        has(fx.run("drag 250 150 290 170", "screen"), "X 1.0  Y -0.3  ·  1.4x");
        has(fx.run("scroll 400 200 1", "screen"), "·  1.5x");
        has(fx.run("click 40 100", "hover 418 202", "screen"), "tooltip 418,202 \"Far | Status: Available\"");
        // The same key that opened the book closes it.
        has(fx.run("key key.albera.open", "screen"), "No screen is open");
    }

    @Test
    void theQuestDialogShowsTasksRewardsAndCopiesTheActorHintAndPins() {
        String out = open("connect Alex op");
        has(out, "text 560,342 \"Edit mode\"");
        out = fx.run("click 305 197", "screen");
        has(out, "text 166,47 \"Greet\"", "text 181,159 \"Hablar con Smith\"", "text 146,97 \"👤 Smith | 📍 Aldea #1\"");
        has(fx.run("click 470 100", "clipboard"), "Clipboard: Aldea #1");
        Locale before = Locale.getDefault();
        // A comma locale would break the copied command if coordinates were formatted by the
        // default locale. finally restores the JVM default for other tests.
        Locale.setDefault(Locale.GERMANY);  // a comma as decimal separator
        try {
            // The village mark, the villager inside it and one evaluation tick let the actor be
            // found and cast. The hint then copies a teleport command instead of the settlement
            // name, with 110.25 and 110.75 rounded to 110.3 and 110.8.
            fx.run("mark village 100 60 100 120 70 120", "spawn minecraft:villager 110.25 64 110.75", "move Alex 105 64 105", "tick 20");
            has(fx.run("click 470 100", "clipboard"), "Clipboard: /tp @s 110.3 64.0 110.8");
        } finally {
            Locale.setDefault(before);
        }
        // The star pins the quest, and the HUD shows its title.
        has(fx.run("click 474 51", "screen"), "text 472,49 \"★\"", "text 594,14 \"Greet\"");
        has(fx.run("click 492 51", "click 532 197", "screen"), "text 166,47 \"Look\"", "text 178,141 \"Completar casilla\"", "text 381,141 \"2x Diamond\"");
    }

    @Test
    void aCheckTaskIsTickedOffThroughTheServer() {
        open("connect Bob");
        String out = fx.run("click 532 197", "click 225 120", "screen");
        // The sync payload shows claimable rather than completed, because the quest's reward is
        // manual; the server-side repository also holds the task as complete.
        has(out, "albera:sync_progress", "\"b:check\":{\"state\":\"claimable\"", "text 396,78 \"1/1 tareas (100%)\"", "text 230,112 \"✓\"");
        assertTrue(fx.quest("Bob", "b:book", "b:check").getTask("b:c").complete(), out);
    }

    @Test
    void aManualRewardIsClaimedAndGiven() {
        open("connect Bob");
        has(fx.run("click 532 197", "click 225 120", "screen"), "text 166,59 \"Reward ready\"", "text 412,112 \"!\"");
        has(fx.run("click 405 120", "screen"), "text 166,59 \"Claimed\"", "text 412,112 \"✓\"");
        has(fx.run("inv Bob"), "2 minecraft:diamond");
    }

    @Test
    void aPinnedQuestShowsOnTheHudWithItsTaskCountsUntilDone() {
        open("connect Bob");
        // A right click on Far pins it for the HUD, and ESC closes the book so the HUD can be
        // read.
        fx.run("click 40 100", "click 418 202 right", "key ESC");
        has(fx.run("hud"), "text 14,13 \"Far\"", "text 14,26 \"· Gain XP 0/5\"");
        has(fx.run("xp add Bob 2", "tick 20", "hud"), "text 14,26 \"· Gain XP 2/5\"");
        // Reaching 5 XP completes the quest, and a done quest drops off the tracker.
        has(fx.run("xp add Bob 3", "tick 20", "hud"), "The HUD draws nothing");
    }
}
