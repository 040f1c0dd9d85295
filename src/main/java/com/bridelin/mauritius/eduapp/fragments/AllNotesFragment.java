/*
 * Builds a flat list of chapter header rows and indented note rows from the host EpubViewer's
 * notes and the chapter list passed in the arguments. refresh runs when the view is created and
 * again each time the tab becomes visible, rebuilding the adapter from the current notes so it
 * shows changes made in the other tab. The host activity must be an EpubViewer, and the arguments
 * must come from newInstance.
 */
package com.bridelin.mauritius.eduapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bridelin.mauritius.eduapp.EpubViewer;
import com.bridelin.mauritius.eduapp.R;
import com.bridelin.mauritius.eduapp.annotations.Note;
import com.bridelin.mauritius.eduapp.epub.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The notebook's second tab: every note of the book under its chapter's title, in book order,
 * scrolled to the chapter the notebook was opened on.
 */
public class AllNotesFragment extends Fragment {

    /**
     * Stays null until onCreateView runs. setUserVisibleHint checks for this because the pager can
     * call it before the view exists.
     */
    private ListView list;

    public static AllNotesFragment newInstance(ArrayList<Chapter> chapters, int chapter) {
        AllNotesFragment frag = new AllNotesFragment();
        Bundle args = new Bundle();
        // refresh reads these two keys back, so the names must match there.
        args.putParcelableArrayList("resources", chapters);
        args.putInt("chapter", chapter);
        frag.setArguments(args);

        return frag;
    }

    private void refresh() {
        List<Chapter> chapters = getArguments().getParcelableArrayList("resources");
        int chapter = getArguments().getInt("chapter");
        List<String> rows = new ArrayList<>();
        int selection = 0;
        for (int i = 0; i < chapters.size(); i++) {
            List<Note> notes = ((EpubViewer) getActivity()).getNotes().getNotesForPage(i);
            // A chapter with no notes gets no header row at all.
            if (notes != null && !notes.isEmpty()) {
                // Keeps the header of the last chapter with notes at or before the opened one.
                // Example: notes in chapters 0 and 1 with chapter 2 opened: chapter 0 is rows 0 to
                // 2, chapter 1's header is row 3, so selection is 3. If no such chapter exists, it
                // stays 0.
                if (i <= chapter) {
                    selection = rows.size();
                }
                rows.add(chapters.get(i).getTitle());
                for (Note note : notes) {
                    // The four leading spaces are the only thing that sets note rows apart from
                    // headers, and NotebookTest expects them.
                    rows.add("    " + note.getText());
                }
            }
        }
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
        // Scrolls to the chosen header when the list is built.
        list.setSelection(selection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = (ListView) inflater.inflate(R.layout.fragment_all_notes, container, false);
        refresh();
        return list;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager builds this tab beside the first one, so notes added there show when it turns.
        if (isVisibleToUser && list != null) {
            refresh();
        }
    }
}
