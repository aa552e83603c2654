package dev.albera.client.gui;

import dev.albera.GameFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static dev.albera.client.gui.EditorSteps.*;

/** Job G13: the group, image and text editors on the canvas, the texture picker and images from imports/albera/images. */
class CanvasElementEditorsTest {
    @TempDir
    Path dir;
    GameFixture game;

    @AfterEach
    void stop() {
        if (game != null) game.close();
    }

    /** A tiny PNG, width x height, written with ImageIO. */
    static void png(Path file, int width, int height) throws IOException {
        Files.createDirectories(file.getParent());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
    }

    @Test
    void groupEditorRenamesRecoloursAndDeletes() {
        game = start(dir, EditorSteps.CAMPAIGN);
        // the group box spans the two quests; its top-left corner is free of nodes
        game.run("click 260 150 right");
        fill(game, "Title", "Team");
        click(game, "Emerald");
        has(click(game, "Save"), "message=albera.editor.saved");
        has(game.run("screen"), "text 252,127 \"Team\"");
        has(reloadAndJoinBob(game), "\"title\": \"Team\"", "\"color\": \"emerald\"");
        game.run("leave Bob", "click 260 150 right");
        has(click(game, "Delete group"), "message=albera.editor.saved");
        hasNot(reloadAndJoinBob(game), "\"groups\"");
    }

    @Test
    void imageFromImportsThenFromTexturePicker() throws Exception {
        png(dir.resolve("imports/albera/images/pic.png"), 4, 2);
        // the picker lists the textures of the resource packs: one more pack root on the test classpath
        png(Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("assets/albera_test/textures/t6/tile.png"), 2, 2);
        game = start(dir, EditorSteps.CAMPAIGN);
        click(game, "+ Image");
        has(game.run("screen"), "\"pic.png\"", "image 405,98 84x42 albera_dyn:", "\"Aspect: 2.00:1\"");
        fill(game, "Hover", "Picture");
        has(click(game, "Save"), "message=albera.editor.saved");
        has(game.run("screen"), "image 289,180 227x113 albera_dyn:");
        game.run("click 400 260 right");
        click(game, "Custom");
        click(game, "Browse textures");
        has(game.run("screen"), "Screen TexturePickerModal", "\"1 textures\"");
        click(game, "tile", "double");
        has(game.run("screen"), "Screen ChapterImageEditorModal \"Edit Image\"", "value \"albera_test:textures/t6/tile.png\"");
        has(click(game, "Save"), "message=albera.editor.saved");
        has(reloadAndJoinBob(game), "\"texture\": \"albera_test:textures/t6/tile.png\"", "\"hover_text\": \"Picture\"");
    }

    @Test
    void textEditorFormatsAndSaves() {
        game = start(dir, EditorSteps.CAMPAIGN);
        click(game, "+ Text");
        click(game, "Texto");
        game.run("key ctrl+A BACKSPACE", "type Hi");
        click(game, "B");
        has(game.run("screen"), "value \"Hi§l\"");
        click(game, "6x4");
        has(click(game, "Save"), "message=albera.editor.saved");
        has(reloadAndJoinBob(game), "\"text\": \"Hi§l\"");
    }
}
