/*
 * Tests in-book search on a freshly written algebra.epub opened in an EpubViewer: search() taps
 * the search button, submits the query in the dialog's SearchView and drains the main looper.
 * Because setUpBook makes AsyncTasks run inline, results are in place when search() returns,
 * unless a test swaps the executor as the dismissal test does. The last test calls
 * BookSearcher.search directly on chapter files in a temporary folder.
 */
package com.bridelin.mauritius.eduapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bridelin.mauritius.eduapp.epub.BookSearcher;
import com.bridelin.mauritius.eduapp.epub.Chapter;
import com.bridelin.mauritius.eduapp.epub.PageRef;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EpubViewer viewer;

    private DialogFragment search(String query) {
        // Opens the dialog found by its tag; setQuery with true then submits the query, which is
        // what starts a search, where false would only fill in the field.
        DialogFragment dialog = TestSupport.clickForDialog(viewer, R.id.search_book, "dialog_book_search");
        ((SearchView) dialog.getView().findViewById(R.id.dialog_book_search_searchview)).setQuery(query, true);
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static boolean shown(DialogFragment dialog, int id) {
        return dialog.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpBook();
        viewer = EpubTest.open("algebra.epub").get();
    }

    @Test
    public void hitsAreGroupedByChapterInBookOrderAndATappedHitOpensItsChapter() {
        // Upper case on purpose: it must match "Triangle" in chapter one and "triangle" in chapter
        // two, while chapter three has neither, hence two groups.
        DialogFragment dialog = search("TRIANGLE");
        assertEquals("Search this book",
                ((SearchView) dialog.getView().findViewById(R.id.dialog_book_search_searchview)).getQueryHint());
        ExpandableListView list = dialog.getView().findViewById(R.id.dialog_book_search_list);
        ExpandableListAdapter results = list.getExpandableListAdapter();
        assertEquals(2, results.getGroupCount());
        assertEquals("Numbers", ((TextView) results.getGroupView(0, true, null, list)).getText().toString());
        assertEquals("Shapes", ((TextView) results.getGroupView(1, true, null, list)).getText().toString());
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
        TextView hit = (TextView) results.getChildView(1, 0, true, null, list);
        assertEquals("A triangle has three sides.", hit.getText().toString());

        // The tapped hit is in chapter two, so the page label should then show that chapter's
        // title and the dialog should be gone.
        hit.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Shapes", TestSupport.text(viewer, R.id.pageNum));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void aWordFoundNowhereShowsNoResultsAndAnEmptyQuerySearchesNothing() {
        DialogFragment dialog = search("hexagon");
        assertTrue(shown(dialog, R.id.dialog_book_search_no_results));
        assertFalse(shown(dialog, R.id.dialog_book_search_list));
        dialog.dismiss();

        // The first dialog was dismissed, so this opens a new one; an empty query should leave
        // only the prompt to enter a search showing.
        dialog = search("");
        assertTrue(shown(dialog, R.id.dialog_book_search_enter_search));
        assertFalse(shown(dialog, R.id.dialog_book_search_no_results));
        assertFalse(shown(dialog, R.id.dialog_book_search_progress_layout));
    }

    @Test
    public void aSearchStillRunningWhenTheDialogIsDismissedEndsQuietly() {
        List<Runnable> background = new ArrayList<>();
        // Replaces setUpBook's inline executor, so the search task is queued in the list instead
        // of running during search().
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        DialogFragment dialog = search("triangle");
        dialog.getView().findViewById(R.id.dialog_book_search_dismiss).performClick();
        ShadowLooper.idleMainLooper();
        // Runs the search only after the dialog is dismissed; the test passes if this throws
        // nothing and the dialog stays removed.
        background.get(0).run();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
    }

    private Chapter chapter(String id, String href) {
        Chapter chapter = new Chapter();
        chapter.setId(id);
        chapter.setHref(href);
        return chapter;
    }

    @Test
    public void searcherIgnoresCaseFindsEveryHitAndSkipsUnreadableChapters() throws Exception {
        Files.write(new File(folder.getRoot(), "a.xhtml").toPath(), ("<p>Sum and SUM. "
                + "Long text that runs on and on well past the hit; a sum at the end.</p>").getBytes());
        Files.write(new File(folder.getRoot(), "c.xhtml").toPath(), "<p>No match here.</p><p>sUm</p>".getBytes());
        List<PageRef> hits = BookSearcher.search(Arrays.asList(chapter("a", "a.xhtml"), chapter("b", "gone.xhtml"),
                chapter("c", "c.xhtml")), "sum", folder.getRoot().getPath() + "/");

        // Four hits: "Sum", "SUM" and "sum" in a.xhtml plus "sUm" in c.xhtml, each occurrence
        // counted on its own, while chapter b's missing file is skipped without ending the search.
        assertEquals(4, hits.size());
        assertEquals("a", hits.get(0).getChapterId());
        assertEquals(0, hits.get(2).getChapterIndex());
        assertEquals("c", hits.get(3).getChapterId());
        // The index is the chapter's position in the list passed in, so c is 2 even though b gave
        // nothing.
        assertEquals(2, hits.get(3).getChapterIndex());
        // The expected snippets fit up to 30 characters each side of the hit, tags dropped: hit
        // one starts at 0, so "Sum" plus the next 30 characters, cut with "…"; hit three keeps the
        // 30 characters before "sum" and the 12 that end the text.
        assertEquals("Sum and SUM. Long text that runs …", hits.get(0).getText());
        assertEquals("…n and on well past the hit; a sum at the end.", hits.get(2).getText());
    }
}
