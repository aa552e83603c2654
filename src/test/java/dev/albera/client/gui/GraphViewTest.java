/*
 * Tests the campaign graph modal opened from the 🗺 header button: node placement and zoom, the
 * details of a selected quest, diagnostics and the progress simulator, plus that a quest edited
 * from the graph is saved once. CAMPAIGN turns Q2's task into a talk to t6:ghost, an actor the
 * campaign lacks, so diagnostics has an error to report.
 */
package dev.albera.client.gui;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job G11: the graph view (header 🗺 in edit mode): graph, diagnostics, simulator. */
class GraphViewTest extends EditorSteps {
    /** Q2 talks to an actor the campaign lacks. */
    static final String CAMPAIGN = EditorSteps.CAMPAIGN.replace("\"id\": \"t6:t2\", \"type\": \"albera:check\"",
            "\"id\": \"t6:t2\", \"type\": \"albera:talk_to_actor\", \"target\": \"t6:ghost\"");

    @BeforeEach
    void openGraph() {
        open(CAMPAIGN, "🗺", "Screen CampaignGraphModal \"Campaign map: T one\"");
    }

    @Test
    void selectZoomDiagnoseAndSimulate() {
        // Q1 sits in the middle of the canvas (217,200), Q2 144 px to its right
        has(run("screen"), "item 353,192 minecraft:book");
        // Zooming in moves Q1's book from x 353 to 374, and 🎯 brings it back to 353.
        click("+");
        has(run("screen"), "item 374,192 minecraft:book");
        click("🎯");
        has(run("screen"), "item 353,192 minecraft:book");
        run("click 217 200");
        has(run("screen"), "\"ID: t6:q1\"", "\"→ Q2\"", "\"Edit quest\"");
        click("Diagnostics");
        // Smith is listed as UNBOUND, and the missing t6:ghost is reported as an error.
        has(run("screen"), "\"[ERROR] Actor No Definido\"", "referencia al actor 't6:ghost'", "\"Smith (t6:smith)  [UNBOUND]\"");
        click("Simulator");
        has(run("screen"), "\"AVAILABLE\"", "\"LOCKED\"");
        // Two clicks on the row at 100,122 are expected to leave Q1 COMPLETED and Q2 AVAILABLE.
        run("click 100 122", "click 100 122");
        String sim = run("screen");
        has(sim, "text 246,119 \"COMPLETED\"", "text 246,143 \"AVAILABLE\"");
    }

    @Test
    void questEditedFromGraphIsSavedOnce() {
        run("click 217 200");
        click("Edit quest");
        fill("Title", "First");
        String saved = click("Save");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of saved messages, which must be exactly 1.
        assertEquals(1, saved.split("message=albera.editor.saved", -1).length - 1, saved);
        hasNot(saved, "albera.editor.conflict");
        has(run("screen"), "Screen CampaignGraphModal", "\"Misión: First\"");
        has(reloadAndJoinBob(), "\"title\": \"First\"");
    }
}
