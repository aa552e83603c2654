/*
 * Checks two client features by driving a GameFixture with text commands: the toast shown when a
 * quest completes, and the settings dialog whose corner choices are written to
 * config/albera/client.json and read back after a restart. Both tests load the same XP campaign,
 * in which Bob completes "Five" once he has 5 XP and "Ten" once he has 10. Each test sets the
 * client's suppress-toasts window to zero before the step whose toast it checks.
 */
package dev.albera.client;

import dev.albera.GameFixture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static dev.albera.client.QuestBookTest.has;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs G4 and G5: the toast of a completed quest, and the settings dialog with config/albera/client.json. */
class ToastAndSettingsTest {
    /**
     * Both quests use the same task id and type and differ only in amount, so added XP counts
     * toward both: a total of 5 completes Five and a total of 10 completes Ten.
     */
    static final String XP = """
        { "id": "x:xp", "title": "Xp", "chapters": [ { "id": "x:c", "title": "C", "quests": [
          { "id": "x:five", "title": "Five", "tasks": [ { "id": "x:t", "type": "albera:xp", "amount": 5 } ] },
          { "id": "x:ten", "title": "Ten", "position": { "x": 3, "y": 0 }, "tasks": [ { "id": "x:t", "type": "albera:xp", "amount": 10 } ] } ] } ] }
        """;

    @TempDir
    Path dir;

    @Test
    void completingAQuestShowsItsToastOutsideTheJoinWindow() {
        // Try-with-resources closes the fixture even when an assertion fails part way.
        try (GameFixture fx = new GameFixture(dir).campaign("xp.json", XP).start()) {
            // These first 5 XP complete Five while the suppress window set at join is still open,
            // so the next line expects no toast.
            fx.run("connect Bob", "xp add Bob 5", "tick 20");
            has(fx.run("toasts"), "No toast is shown");
            // A zero window means the next completion falls outside it.
            ClientQuestState.getInstance().setSuppressToastsWindow(0);
            // Another 5 XP brings Bob to 10, which completes Ten, so the toast is expected to
            // carry Ten's title.
            has(fx.run("xp add Bob 5", "tick 20", "toasts"), "Toast QuestToast in slot 0", "\"Ten\"");
        }
    }

    @Test
    void theSettingsDialogChangesTheCornersAndKeepsThemAfterARestart() throws IOException {
        try (GameFixture fx = new GameFixture(dir).campaign("xp.json", XP).start()) {
            fx.run("connect Bob", "key key.albera.open", "key O");
            // The test expects the click at 150,100 to set the toast corner to Top left and the
            // click at 330,155 to set the HUD corner to Top right; the remaining strings pin where
            // the section labels and buttons are laid out.
            has(fx.run("click 150 100", "click 330 155", "screen"), "\"Toast corner: Top left\"", "\"HUD corner: Top right\"",
                    "text 144,142 \"HUD\"", "widget Button 324,154 172x18 \"HUD corner", "text 144,202 \"General\"", "widget Button 324,214 172x18 \"Completion sound");
            // This click must be the one that writes client.json, because the file is read
            // straight after it.
            fx.run("click 350 290");
            String json = Files.readString(dir.resolve("config/albera/client.json"));
            assertTrue(json.contains("\"toastCorner\": \"TOP_LEFT\"") && json.contains("\"hudCorner\": \"TOP_RIGHT\""), json);

            // The restart keeps the same temp dir, so the dialog must show the corners read back
            // from the saved client.json.
            fx.restart().run("connect Bob", "key key.albera.open", "key O");
            has(fx.run("screen"), "\"Toast corner: Top left\"", "\"HUD corner: Top right\"");
            ClientQuestState.getInstance().setSuppressToastsWindow(0);
            // Bob has gained no XP in this test, so 2 XP leaves Five in progress and the HUD is
            // expected to draw it at the top right (x 482); 3 more make 5 and complete Five, whose
            // toast is expected in slot 0.
            String out = fx.run("key ESC", "key ESC", "xp add Bob 2", "tick 20", "hud", "xp add Bob 3", "tick 20", "toasts");
            has(out, "text 482,13 \"Five\"", "Toast QuestToast in slot 0\n  item 16,16 minecraft:book");
        }
    }
}
