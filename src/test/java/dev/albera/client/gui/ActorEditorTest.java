/*
 * Exercises the actor editor modal opened from the ♟ header button in edit mode, using
 * EditorSteps' label-based clicks and fills. Each test starts from the shared campaign with its
 * one actor, Smith. A save is judged twice: by the editor-saved message in the command output and
 * by the campaign JSON Bob receives after a reload. The tests cover creating, renaming and
 * deleting actors, typed text surviving panel rebuilds, and the message for each empty required
 * field.
 */
package dev.albera.client.gui;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job G12: the actor editor (header ♟ in edit mode). */
class ActorEditorTest extends EditorSteps {
    @BeforeEach
    void openActors() {
        // The editor is expected to open with Smith selected, which the list marks with ▶.
        open(CAMPAIGN, "♟", "Screen ActorEditorModal", "\"▶ Smith\"");
    }

    @Test
    void makeEditAndDeleteActors() {
        click("+ Nuevo Actor");
        fill("Actor ID", "Guard");
        fill("Display name", "Guard");
        has(click("Save"), "message=albera.editor.saved");
        // The id typed as Guard is expected back as t6:one/guard: prefixed with the campaign id
        // and lower-cased.
        has(run("screen"), "\"▶ Guard\"", "value \"t6:one/guard\"");
        // the search box keeps its focus while the list narrows
        fill("Search...", "smi");
        String found = run("screen");
        // With "smi" typed, Smith stays in the list (unselected, so indented rather than marked ▶)
        // and Guard is filtered out.
        has(found, "value \"smi\" [focused]", "\"  Smith\"");
        hasNot(found, "\"▶ Guard\"");
        click("Smith");
        fill("Display name", "Smithy");
        has(click("Save"), "message=albera.editor.saved");
        fill("Search...", "gua");
        click("Guard");
        has(click("Delete actor"), "message=albera.editor.saved");
        String bob = reloadAndJoinBob();
        // The renamed Smith keeps the skin from the campaign JSON, and the deleted Guard's id must
        // be absent from the whole JSON.
        has(bob, "\"display_name\": \"Smithy\"", "\"skin\": \"steve_custom\"");
        hasNot(bob, "t6:one/guard");
    }

    @Test
    void typedTextSurvivesEveryRebuild() {
        for (int i = 0; i < 6; i++) {  // seven actors: the list scrolls
            click("+ Nuevo Actor");
            click("Save");
        }
        click("Smith");
        // each step below rebuilds the panel: the list's wheel, the search, the fallback dropdown, the behaviour picker
        fill("Display name", "Smithy");
        // A wheel step over the list at 100,200 is one of the rebuilds that must keep the new
        // display name.
        run("scroll 100 200 -1");
        fill("Search...", "smi");
        click("Anchor");
        fill("Target", "minecraft:desert_pyramid");
        choose("Falta en Mundo", "⚡ Generar (Spawn)");
        click("Gear");
        fill("Mano Secundaria", "minecraft:shield");
        // The magnifier opens the behaviour picker, and the following click picks creeper as the
        // behaviour.
        click("🔍");
        click("minecraft:creeper");
        has(click("Save"), "message=albera.editor.saved");
        // Every value set before one of the rebuilds must still reach the saved JSON.
        has(reloadAndJoinBob(), "\"display_name\": \"Smithy\"", "\"anchor_target\": \"minecraft:desert_pyramid\"", "\"fallback\": \"spawn\"",
                "\"behavior\": \"minecraft:creeper\"", "\"off_hand\": \"minecraft:shield\"");
    }

    @Test
    void emptyRequiredFieldsGiveTheirMessage() {
        click("+ Nuevo Actor");
        // Each pair is a field label and the message the editor must show when that field is
        // empty.
        String[][] cases = {{"Actor ID", "ID de actor no puede estar vacío"}, {"Display name", "Nombre visible no puede estar vacío"},
                {"Entity type", "Tipo de entidad no puede estar vacío"}};
        for (String[] c : cases) {
            // Only one field is empty at a time, so each case fails on its own field alone.
            fill(c[0], "");
            // A failed check must send no update_campaign and report no save.
            hasNot(click("Save"), "update_campaign", "albera.editor.saved");
            has(run("screen"), "\"" + c[1] + "\"");
            // Refilling with "x" makes the field valid again before the next case.
            fill(c[0], "x");
        }
    }
}
