package dev.albera.client.gui;

import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Job G13: the group, image and text editors on the canvas, the texture picker and images from imports/albera/images. */
class CanvasElementEditorsTest extends EditorSteps {
    /** A tiny PNG, width x height, written with ImageIO. */
    static void png(Path file, int width, int height) throws IOException {
        Files.createDirectories(file.getParent());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
    }

    @Test
    void groupEditorRenamesRecoloursAndDeletes() {
        start(CAMPAIGN);
        // the group box spans the two quests; its top-left corner is free of nodes
        run("click 260 150 right");
        fill("Title", "Team");
        click("Emerald");
        has(click("Save"), "message=albera.editor.saved");
        has(run("screen"), "text 252,127 \"Team\"");
        has(reloadAndJoinBob(), "\"title\": \"Team\"", "\"color\": \"emerald\"");
        run("leave Bob", "click 260 150 right");
        has(click("Delete group"), "message=albera.editor.saved");
        hasNot(reloadAndJoinBob(), "\"groups\"");
    }

    @Test
    void imageFromImportsThenFromTexturePicker() throws Exception {
        png(dir.resolve("imports/albera/images/pic.png"), 4, 2);
        // the picker lists the textures of the resource packs: one more pack root on the test classpath
        png(Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("assets/albera_test/textures/t6/tile.png"), 2, 2);
        start(CAMPAIGN);
        click("+ Image");
        has(run("screen"), "\"pic.png\"", "image 405,98 84x42 albera_dyn:", "\"Aspect: 2.00:1\"");
        has(click("Save"), "message=albera.editor.saved");
        has(run("screen"), "image 289,180 227x113 albera_dyn:");
        run("click 400 260 right");
        click("Custom");
        fill("Hover", "Picture");  // kept through the texture picker
        click("Browse textures");
        has(run("screen"), "Screen TexturePickerModal", "minecraft:textures/block/stone.png");
        fill("Search textures...", "t6");
        has(run("screen"), "\"1 textures\"");
        click("tile", "double");
        has(run("screen"), "Screen ChapterImageEditorModal \"Edit Image\"", "value \"albera_test:textures/t6/tile.png\"");
        has(click("Save"), "message=albera.editor.saved");
        has(reloadAndJoinBob(), "\"texture\": \"albera_test:textures/t6/tile.png\"", "\"hover_text\": \"Picture\"");
    }

    @Test
    void textEditorFormatsAndSaves() {
        start(CAMPAIGN);
        click("+ Text");
        fill("Texto", "Hi");
        click("B");
        run("window 700 400");  // the text stays through a resize, and the preview shows it inside its box
        has(run("screen"), "value \"Hi§l\"", "text 170,209 \"Hi\"");
        click("6x4");
        has(click("Save"), "message=albera.editor.saved");
        has(reloadAndJoinBob(), "\"text\": \"Hi§l\"");
    }
}
