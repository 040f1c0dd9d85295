/*
 * Robolectric tests of the notebook dialog on the book from TestSupport.setUpBook. The helpers
 * open the dialog from the notes button, type and add notes on the chapter tab, switch the pager
 * to the all-notes tab, and read a tab's rows as strings. The test adds notes in two chapters,
 * checks the grouped list, removes one note, and reopens the book to check that the notes were
 * kept.
 */
package com.bridelin.mauritius.eduapp;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bridelin.mauritius.eduapp.fragments.AllNotesFragment;
import com.bridelin.mauritius.eduapp.fragments.ChapterNotesFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotebookTest {

    /**
     * The notebook dialog currently shown, or null once the test has dismissed it.
     */
    private DialogFragment notebook;

    private ListView tab(Class<? extends Fragment> type) {
        // Looks for the tab among the dialog's child fragments, which are present only while the
        // pager holds them.
        for (Fragment tab : notebook.getChildFragmentManager().getFragments()) {
            if (type.isInstance(tab)) {
                return (ListView) tab.getView().findViewById(
                        type == AllNotesFragment.class ? R.id.all_notes_list : R.id.chapter_notes_list);
            }
        }
        // Fails the test when the wanted tab isn't attached.
        throw new AssertionError(type + " not shown");
    }

    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Both tabs fill their adapters with plain strings, so the cast holds.
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    private void open(EpubViewer viewer, String... notes) {
        if (notebook != null) {
            // Closes the previous dialog before a new one is opened.
            notebook.dismiss();
        }
        notebook = TestSupport.clickForDialog(viewer, R.id.notes, "dialog_notebook");
        for (String note : notes) {
            ((EditText) notebook.getView().findViewById(R.id.chapter_notes_text)).setText(note);
            notebook.getView().findViewById(R.id.chapter_notes_add).performClick();
        }
    }

    private List<String> allNotes() {
        ((ViewPager) notebook.getView().findViewById(R.id.dialog_notebook_pager)).setCurrentItem(1);
        // Lets the pager finish its page change before the rows are read.
        ShadowLooper.idleMainLooper();
        return rows(tab(AllNotesFragment.class));
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.setUpBook();
    }

    @Test
    public void notesAreAddedPerChapterListedTogetherRemovedAndKept() {
        ActivityController<EpubViewer> controller = EpubTest.open("algebra.epub");
        EpubViewer viewer = controller.get();
        // The third, empty note is expected not to show up in the list.
        open(viewer, "Learn tables", "Check sums", "");
        assertEquals(List.of("Learn tables", "Check sums"), rows(tab(ChapterNotesFragment.class)));
        // Pausing and resuming between chapters must not lose the notes.
        controller.pause().resume();

        viewer.findViewById(R.id.nextBtn).performClick();
        open(viewer, "Square corners");
        assertEquals(List.of("Square corners"), rows(tab(ChapterNotesFragment.class)));
        // Headers appear in book order, each followed by its own notes indented by four spaces.
        assertEquals(List.of("Numbers", "    Learn tables", "    Check sums", "Shapes", "    Square corners"), allNotes());

        viewer.findViewById(R.id.prevBtn).performClick();
        open(viewer);
        // Tapping the first row removes Learn tables from chapter one.
        tab(ChapterNotesFragment.class).performItemClick(null, 0, 0);
        assertEquals(List.of("Check sums"), rows(tab(ChapterNotesFragment.class)));
        notebook.dismiss();
        // Cleared so that open doesn't dismiss the same dialog a second time.
        notebook = null;
        controller.pause().stop().destroy();

        open(EpubTest.open("algebra.epub").get());
        // A new viewer on the same book still lists the remaining notes, so they were saved before
        // destroy.
        assertEquals(List.of("Numbers", "    Check sums", "Shapes", "    Square corners"), allNotes());
    }
}
