/*
 * Lists the notes of the chapter passed in the arguments, held by the host EpubViewer's
 * NoteManager. The list is always rebuilt from NoteManager after an add or a removal instead of
 * being edited in place, so the rows stay in NoteManager's order. The host activity must be an
 * EpubViewer.
 */
package com.bridelin.mauritius.eduapp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.bridelin.mauritius.eduapp.EpubViewer;
import com.bridelin.mauritius.eduapp.R;
import com.bridelin.mauritius.eduapp.annotations.Note;
import com.bridelin.mauritius.eduapp.annotations.NoteManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The notebook's first tab: the notes of one chapter. The button adds the typed note, a tap on a
 * note removes it.
 */
public class ChapterNotesFragment extends Fragment {

    /**
     * Read from the arguments in onCreateView, before either listener can run.
     */
    private int chapter;
    private ArrayAdapter<String> adapter;

    public static ChapterNotesFragment newInstance(int chapter) {
        ChapterNotesFragment frag = new ChapterNotesFragment();
        Bundle args = new Bundle();
        args.putInt("chapter", chapter);
        frag.setArguments(args);

        return frag;
    }

    private NoteManager getNotes() {
        return ((EpubViewer) getActivity()).getNotes();
    }

    private List<Note> chapterNotes() {
        List<Note> notes = getNotes().getNotesForPage(chapter);
        // Gives an empty list when NoteManager has none, so refresh and the tap handler need no
        // null check.
        return notes != null ? notes : new ArrayList<Note>();
    }

    private void refresh() {
        // The whole adapter is cleared and refilled, so row positions match the order of
        // chapterNotes().
        adapter.clear();
        for (Note note : chapterNotes()) {
            adapter.add(note.getText());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chapter = getArguments().getInt("chapter");

        View v = inflater.inflate(R.layout.fragment_chapter_notes, container, false);
        ListView list = (ListView) v.findViewById(R.id.chapter_notes_list);
        final EditText text = (EditText) v.findViewById(R.id.chapter_notes_text);

        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        refresh();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Fetches the notes again and removes the one at the tapped position by its id.
                // This works only because refresh built the rows in the same order.
                getNotes().removeNote(chapter, chapterNotes().get(position).getId());
                refresh();
            }
        });

        v.findViewById(R.id.chapter_notes_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds whatever was typed. Whether empty text becomes a note is up to NoteManager;
                // NotebookTest expects an empty entry not to be listed.
                getNotes().addNote(chapter, text.getText().toString());
                // Clears the field so the same text is not added twice.
                text.setText("");
                refresh();
            }
        });

        return v;
    }
}
