package dev.albera.client.gui;

import dev.albera.GameFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static dev.albera.client.gui.EditorSteps.*;

/** Job G12: the actor editor (header ♟ in edit mode). */
class ActorEditorTest {
    @TempDir
    Path dir;
    GameFixture game;

    @AfterEach
    void stop() {
        if (game != null) game.close();
    }

    GameFixture openActors() {
        game = start(dir, EditorSteps.CAMPAIGN);
        click(game, "♟");
        has(game.run("screen"), "Screen ActorEditorModal", "\"▶ Smith\"");
        return game;
    }

    @Test
    void makeEditAndDeleteActors() {
        openActors();
        click(game, "+ Nuevo Actor");
        fill(game, "Actor ID", "Guard");
        fill(game, "Display name", "Guard");
        has(click(game, "Save"), "message=albera.editor.saved");
        has(game.run("screen"), "\"▶ Guard\"", "value \"t6:one/guard\"");
        // the search box keeps its focus while the list narrows
        fill(game, "Search...", "smi");
        String found = game.run("screen");
        has(found, "value \"smi\" [focused]", "\"  Smith\"");
        hasNot(found, "\"▶ Guard\"");
        click(game, "Smith");
        fill(game, "Display name", "Smithy");
        has(click(game, "Save"), "message=albera.editor.saved");
        fill(game, "Search...", "gua");
        click(game, "Guard");
        has(click(game, "Delete actor"), "message=albera.editor.saved");
        String bob = reloadAndJoinBob(game);
        has(bob, "\"display_name\": \"Smithy\"", "\"skin\": \"steve_custom\"");
        hasNot(bob, "t6:one/guard");
    }

    @Test
    void emptyRequiredFieldsGiveTheirMessage() {
        openActors();
        click(game, "+ Nuevo Actor");
        String[][] cases = {{"Actor ID", "ID de actor no puede estar vacío"}, {"Display name", "Nombre visible no puede estar vacío"},
                {"Entity type", "Tipo de entidad no puede estar vacío"}};
        for (String[] c : cases) {
            fill(game, c[0], "");
            hasNot(click(game, "Save"), "update_campaign", "albera.editor.saved");
            has(game.run("screen"), "\"" + c[1] + "\"");
            fill(game, c[0], "x");
        }
    }
}
