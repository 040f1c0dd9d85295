/*
 * Robolectric tests of the EPUB reader on a book that TestSupport.setUpBook places before each
 * test: opening and paging, the chapter list dialog with its bookmark filter, and bookmarks that
 * last across viewer instances through DatabaseAdapter. The open and shownUrl helpers are also
 * used by NotebookTest.
 */
package com.bridelin.mauritius.eduapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.bridelin.mauritius.eduapp.storage.DatabaseAdapter;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The EPUB reader, opened the way MainActivity opens it, on a book on the SD card.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubTest {

    static ActivityController<EpubViewer> open(String book) {
        // Uses the same extra and URL form that CurriculumTest shows MainActivity sending for a
        // book link.
        return TestSupport.start(EpubViewer.class, new Intent().putExtra("book", "file:///android_asset/www/books/" + book));
    }

    static String shownUrl(EpubViewer viewer) {
        // The page the WebView last loaded, which identifies the chapter being shown.
        return shadowOf((WebView) viewer.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpBook();
    }

    @Test
    public void opensTheBookAtItsFirstChapterAndPagesThroughIt() {
        EpubViewer viewer = open("algebra.epub").get();
        // The book is unpacked under the app cache, in a folder named after the file.
        assertTrue(new File(viewer.getCacheDir(), "extracted_resource/algebra_epub/algebra_epub").exists());
        assertEquals("Algebra Basics", TestSupport.text(viewer, R.id.header));
        assertEquals("Numbers", TestSupport.text(viewer, R.id.pageNum));
        // The viewer opens on the first chapter: the header shows the book title and pageNum shows
        // the chapter title.
        assertTrue(shownUrl(viewer).endsWith("/extracted_resource/algebra_epub/OEBPS/text/one.xhtml"));

        viewer.findViewById(R.id.prevBtn).performClick();
        // Pressing prev on the first chapter leaves it in place.
        assertEquals("Numbers", TestSupport.text(viewer, R.id.pageNum));
        viewer.findViewById(R.id.nextBtn).performClick();
        viewer.findViewById(R.id.nextBtn).performClick();
        viewer.findViewById(R.id.nextBtn).performClick();
        // Three presses of next from Numbers end on Sums, the third chapter, so next on the last
        // chapter doesn't move.
        assertEquals("Sums", TestSupport.text(viewer, R.id.pageNum));
        assertTrue(shownUrl(viewer).endsWith("/OEBPS/text/three.xhtml"));
        viewer.findViewById(R.id.prevBtn).performClick();
        assertEquals("Shapes", TestSupport.text(viewer, R.id.pageNum));

        viewer.findViewById(R.id.backBtn).performClick();
        // The back button finishes the viewer.
        assertTrue(viewer.isFinishing());

        EpubViewer missing = open("geometry.epub").get();
        // A book that isn't on the card shows an error in the header instead of crashing.
        assertEquals(missing.getString(R.string.error_epub_missing), TestSupport.text(missing, R.id.header));
    }

    @Test
    public void chapterListMarksBookmarksFiltersAndOpensTheTappedChapter() {
        EpubViewer viewer = open("algebra.epub").get();
        viewer.findViewById(R.id.nextBtn).performClick();
        // Bookmarks Shapes, the second chapter, which row 1 must then show as checked.
        viewer.findViewById(R.id.bookmark).performClick();

        DialogFragment dialog = TestSupport.clickForDialog(viewer, R.id.chapter_select, "dialog_chapter_select");
        ListView list = dialog.getView().findViewById(R.id.dialog_chapter_select_list);
        assertEquals(3, list.getAdapter().getCount());
        CheckedTextView first = (CheckedTextView) list.getAdapter().getView(0, null, list);
        assertEquals("Numbers", first.getText().toString());
        assertFalse(first.isChecked());
        assertTrue(((CheckedTextView) list.getAdapter().getView(1, null, list)).isChecked());

        ((CheckBox) dialog.getView().findViewById(R.id.dialog_chapter_select_bookmark_only)).setChecked(true);
        // Turning on bookmarks-only leaves just the one bookmarked chapter.
        assertEquals(1, list.getAdapter().getCount());
        ((CheckBox) dialog.getView().findViewById(R.id.dialog_chapter_select_bookmark_only)).setChecked(false);
        // With the filter off again, position 2 and id 2 both mean Sums.
        list.performItemClick(null, 2, 2);
        // Lets posted work such as the dialog dismissal finish before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("Sums", TestSupport.text(viewer, R.id.pageNum));
        assertFalse(dialog.isAdded());

        dialog = TestSupport.clickForDialog(viewer, R.id.chapter_select, "dialog_chapter_select");
        dialog.getView().findViewById(R.id.dialog_chapter_select_dismiss_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void bookmarksToggleAndOutliveTheViewerThroughTheDatabase() {
        ActivityController<EpubViewer> controller = open("algebra.epub");
        EpubViewer viewer = controller.get();
        viewer.findViewById(R.id.nextBtn).performClick();
        viewer.findViewById(R.id.bookmark).performClick();
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.findViewById(R.id.bookmark).isActivated());
        viewer.findViewById(R.id.prevBtn).performClick();
        assertFalse(viewer.findViewById(R.id.bookmark).isActivated());
        // Runs the full lifecycle so the next viewer has to read the bookmark back from storage.
        controller.pause().stop().destroy();

        controller = open("algebra.epub");
        viewer = controller.get();
        // A reopened viewer starts on the first chapter, which is not bookmarked.
        assertFalse(viewer.findViewById(R.id.bookmark).isActivated());
        viewer.findViewById(R.id.nextBtn).performClick();
        assertTrue(viewer.findViewById(R.id.bookmark).isActivated());
        // The stored page id is 1, the index of the chapter that was bookmarked.
        assertEquals(1, DatabaseAdapter.getInstance().getBookmarks(TestSupport.pubId).iterator().next().getPageId());

        viewer.findViewById(R.id.bookmark).performClick();
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
        controller.pause();
        // After pause the database holds no bookmarks, so the removal is saved by pause at the
        // latest.
        assertTrue(DatabaseAdapter.getInstance().getBookmarks(TestSupport.pubId).isEmpty());
    }
}
