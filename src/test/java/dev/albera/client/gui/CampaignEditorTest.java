/*
 * Drives the campaign editor modal, opened from the ⚙ header button, through saving settings,
 * creating a campaign, resetting progress and deleting a campaign. Results are checked on screen,
 * in files under the temp dir, in chat and payload output, and in the campaign JSON Bob receives
 * after a reload.
 */
package dev.albera.client.gui;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job G9: the campaign editor (header ⚙ in edit mode) as an operator uses it. */
class CampaignEditorTest extends EditorSteps {
    @BeforeEach
    void openEditor() {
        open(CAMPAIGN, "⚙", "Screen CampaignEditorModal \"Edit Campaign\"");
    }

    @Test
    void settingsSaveReachesEveryPlayer() {
        fill("Campaign title", "Renamed");
        click("♟ Actores Narrativos");
        run("key ESC");  // back from the actor editor, the typed title stays
        // LINEAR is clicked and then FLEXIBLE, and the saved mode is FLEXIBLE, so the later choice
        // wins.
        click("Lineal (LINEAR)");
        click("Flexible (FLEXIBLE)");
        has(click("Save"), "message=albera.editor.saved");
        has(run("screen"), "Screen QuestScreen", "\"Renamed\"");
        // the background, longer than an edit box's default 32 characters, is kept whole
        has(reloadAndJoinBob(), "\"title\": \"Renamed\"", "\"progression_mode\": \"FLEXIBLE\"",
                "\"background\": \"minecraft:textures/block/deepslate_tiles.png\"");
    }

    @Test
    void newCampaignGetsStarterChapter() {
        click("➕ Nueva");
        has(run("screen"), "\"New Campaign\"", "\"📥 Importar Campaña\"");
        // The typed id T6:Two is expected to be stored as t6:two and written as t6_two.json, with
        // the colon turned into an underscore.
        fill("ID", "T6:Two");
        fill("Campaign title", "Second");
        has(click("Save"), "message=albera.editor.saved");
        assertTrue(Files.isRegularFile(dir.resolve("config/albera/campaigns/t6_two.json")));
        has(run("screen"), "\"Second\"", "\"Capítulo 1\"", "\"Switch campaign\"");
        // The new campaign must come with a starter chapter whose first quest id is
        // t6:two/capitulo_1/inicio, and t6:one must still be sent alongside it.
        has(reloadAndJoinBob(), "\"id\": \"t6:one\"", "\"id\": \"t6:two\"", "\"t6:two/capitulo_1/inicio\"");
    }

    @Test
    void resetProgressThenDeleteCampaign() {
        // Completing q1 for Player first gives the reset a change to undo: after Confirm, q1 must
        // be back to available.
        run("/albera progress Player complete \"t6:one\" \"t6:q1\"");
        click("Reset progress");
        hasNot(run("screen"), "alpha 0");
        has(click("Confirm"), "[chat -> Player] Reset progress of Player in t6:one", "\"t6:q1\":{\"state\":\"available\"");
        click("⚙");
        click("Delete");
        has(run("screen"), "Delete the campaign");
        has(click("Confirm"), "message=albera.editor.deleted");
        has(run("screen"), "No campaigns loaded");
        // After the delete, no trace of t6:one may reach a newly joined player.
        hasNot(reloadAndJoinBob(), "t6:one");
    }
}
