/*
 * Tests storage rules: BookmarkManager and NoteManager read one book's rows when built and write
 * on save, checked through the DatabaseAdapter singleton, then direct database calls, unzipping
 * and relative paths. Each test uses its own book URN so rows from other tests cannot mix in.
 */
package com.bridelin.mauritius.eduapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bridelin.mauritius.eduapp.annotations.Bookmark;
import com.bridelin.mauritius.eduapp.annotations.BookmarkManager;
import com.bridelin.mauritius.eduapp.annotations.Note;
import com.bridelin.mauritius.eduapp.annotations.NoteManager;
import com.bridelin.mauritius.eduapp.files.FileUtils;
import com.bridelin.mauritius.eduapp.storage.DatabaseAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under bookmarks, notes and book extraction.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private final DatabaseAdapter db = DatabaseAdapter.getInstance();

    private static List<Integer> ids(Iterable<?> items) {
        List<Integer> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(item instanceof Note ? ((Note) item).getId() : ((Bookmark) item).getId());
        }
        return ids;
    }

    @Test
    public void bookmarkIdsContinueAfterTheStoredOnesAndOnlySavedOnesAreDeleted() {
        BookmarkManager bookmarks = new BookmarkManager("urn:a", context);
        bookmarks.addBookmark(0);
        // A second bookmark on page 0 adds no row: the save below stores ids 1 and 2 only, for
        // pages 0 and 2.
        bookmarks.addBookmark(0);
        bookmarks.addBookmark(2);
        bookmarks.saveBookmarks();
        assertEquals(Arrays.asList(1, 2), ids(db.getBookmarks("urn:a")));

        bookmarks = new BookmarkManager("urn:a", context);
        assertTrue(bookmarks.hasBookmark(2));
        bookmarks.removeBookmark(0);
        // Gets id 3, continuing after the stored maximum of 2; the expected order 3, 2 follows
        // page order, page 1 before page 2.
        bookmarks.addBookmark(1);
        bookmarks.saveBookmarks();
        assertEquals(Arrays.asList(3, 2), ids(db.getBookmarks("urn:a")));
        assertEquals(1, db.getBookmarks("urn:a").iterator().next().getPageId());
        assertThrows(IllegalArgumentException.class, () -> new BookmarkManager("", context));
    }

    @Test
    public void noteIdsContinueAfterTheStoredOnesAndOnlySavedOnesAreDeleted() {
        NoteManager notes = new NoteManager("urn:notes", context);
        notes.addNote(0, "one");
        notes.addNote(0, "two");
        notes.addNote(1, "");
        notes.saveNotes();

        notes = new NoteManager("urn:notes", context);
        notes.addNote(1, "three");
        notes.removeNote(0, 1);
        notes.removeNote(1, 3);
        notes.saveNotes();
        assertEquals(Arrays.asList(2), ids(db.getNotes("urn:notes")));
        notes = new NoteManager("urn:notes", context);
        // Gets id 3, as the highest id stored for this book is now 2.
        notes.addNote(0, "four");
        assertEquals(Arrays.asList(2, 3), ids(notes.getNotesForPage(0)));
    }

    @Test
    public void databaseKeepsBooksApartRejectsEmptyDeletesAndRollsBackABadBatch() {
        // Both books use id 1: rows are told apart by book URN, so deleting id 1 in one book
        // leaves the other's row.
        db.saveBookmarks(Arrays.asList(new Bookmark(1, 4, "urn:db-a"), new Bookmark(1, 5, "urn:db-b")));
        db.saveNotes(Arrays.asList(new Note(1, 4, "urn:db-a", "a"), new Note(1, 5, "urn:db-b", "b")));
        // -1 marks a rejected delete, for an empty id list or an empty URN; a real delete returns
        // the number of rows removed, 1 here.
        assertEquals(-1, db.deleteBookmarks("urn:db-a", new ArrayList<Integer>()));
        assertEquals(-1, db.deleteNotes("", Arrays.asList(1)));
        assertEquals(1, db.deleteBookmarks("urn:db-a", Arrays.asList(1)));
        assertEquals(1, db.deleteNotes("urn:db-b", Arrays.asList(1)));
        assertTrue(db.getBookmarks("urn:db-a").isEmpty());
        assertEquals(5, db.getBookmarks("urn:db-b").iterator().next().getPageId());
        assertEquals("a", db.getNotes("urn:db-a").iterator().next().getText());
        assertTrue(db.getNotes("urn:db-b").isEmpty());

        // The null text of the second note makes the batch throw, and the first note must not be
        // kept either, so the whole batch is rolled back.
        assertThrows(IllegalArgumentException.class, () -> db.saveNotes(
                Arrays.asList(new Note(7, 1, "urn:db-c", "kept?"), new Note(8, 1, "urn:db-c", null))));
        assertTrue(db.getNotes("urn:db-c").isEmpty());
    }

    @Test
    public void unzipSkipsEntriesLeavingTheTargetAndMendsBareDataStatic() throws Exception {
        File zip = TestSupport.writeZip("t.zip", "../evil.txt", "x", "ch.xhtml", "<p data-static class=\"a\">",
                "img/A.PNG", "png");
        String target = folder.getRoot().getPath() + "/book/";
        assertTrue(FileUtils.unzipTo(new FileInputStream(zip), target));
        // The "../" entry would land in the temporary folder's root, next to book/; it is skipped,
        // yet unzipTo still returns true.
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
        assertEquals("<p data-static=\"\" class=\"a\">", new String(Files.readAllBytes(new File(target, "ch.xhtml").toPath())));
        // The extension is written in lower case: A.PNG becomes A.png.
        assertTrue(new File(target, "img/A.png").exists());
    }

    @Test
    public void relativePathClimbsOutOfTheFilesFolderOnly() {
        // A base ending in a file name counts from its folder, a/b, so e.png is reached one level
        // up, under d.
        assertEquals("../d/e.png", FileUtils.relativePath("a/b/c.xhtml", "a/d/e.png"));
        assertEquals("c/d.png", FileUtils.relativePath("a/b/", "a/b/c/d.png"));
        assertEquals("c.xhtml", FileUtils.relativePath("a/b/c.xhtml", "a/b/c.xhtml"));
        assertEquals("", FileUtils.relativePath("a/b/c.xhtml", "a/b"));
        // Paths with no leading folder in common throw, whereas a/b and a/d above share a.
        assertThrows(RuntimeException.class, () -> FileUtils.relativePath("x/y", "a/b"));
    }
}
