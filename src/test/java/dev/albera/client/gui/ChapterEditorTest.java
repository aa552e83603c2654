package dev.albera.client.gui;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static dev.albera.client.gui.EditModeTest.CAMPAIGN;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job G8: the chapter editor, from the sidebar's "New Chapter" and a chapter's gear. */
class ChapterEditorTest {
    @TempDir
    Path dir;
    EditModeTest.Book book;

    @AfterEach
    void stop() {
        if (book != null) book.close();
    }

    @Test
    void operatorMakesAndDeletesChapters() {
        book = new EditModeTest.Book(dir, CAMPAIGN, EditModeTest.Book.OPERATOR);
        book.click("New Chapter");
        book.click("Título");
        book.run("key ctrl+A BACKSPACE", "type Three");
        EditModeTest.Book.saved(book.click("Save"));
        book.run("click 150 " + book.find("Two")[1]);
        book.click("Delete chapter");
        EditModeTest.Book.saved(book.click("Confirm"));
        book.click("New Chapter");  // two chapters again, but chapter_3 is taken
        EditModeTest.Book.saved(book.click("Save"));
        book.everywhere(c -> {
            assertEquals(List.of("t6:one One", "t6:c/chapter_3 Three", "t6:c/chapter_4 New Chapter"),
                    c.chapters().stream().map(ch -> ch.id() + " " + ch.title()).toList());
            assertEquals("t6:c/chapter_3/inicio", c.getChapter("t6:c/chapter_3").quests().get(0).id());
            assertEquals(List.of(), c.findQuest("t6:one/quest_3").dependencies());
        });
    }

    @Test
    void newChapterIdIsNormalisedAndAnEmptyTitleGetsTheEditorsOwn() {
        book = new EditModeTest.Book(dir, CAMPAIGN, EditModeTest.Book.OPERATOR);
        book.click("New Chapter");
        book.click("ID");
        book.run("key ctrl+A BACKSPACE", "type T6:Upper");
        book.click("Título");
        book.run("key ctrl+A BACKSPACE");
        EditModeTest.Book.saved(book.click("Save"));
        book.everywhere(c -> assertEquals("Capítulo sin título", c.getChapter("t6:upper").title()));
    }
}
