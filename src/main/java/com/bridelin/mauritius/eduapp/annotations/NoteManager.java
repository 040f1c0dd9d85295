/*
 * Keeps the notes of one publication in memory, grouped into one list per page id, loaded from the
 * shared DatabaseAdapter when constructed. It uses the same id scheme as BookmarkManager: new
 * notes take ids that count on from the highest stored id, and removing a stored note queues its
 * id. saveNotes then writes each page's list and deletes the queued ids.
 */
package com.bridelin.mauritius.eduapp.annotations;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import com.bridelin.mauritius.eduapp.storage.DatabaseAdapter;
import logging.core.AppLog;

public class NoteManager {

    private int nextId = 1;

    /**
     * Ids at or below this were loaded or saved, so removing them must also reach storage.
     */
    private int maxCommittedId = nextId;

    private List<Integer> deletedIds = new ArrayList<Integer>();

    /**
     * Notes stored by page-id.
     */
    private SparseArray<List<Note>> notesByPage = new SparseArray<List<Note>>();
    private final String noteKey;

    private final String pubId;

    private final Context context;

    public NoteManager(String pubId, Context context) {
        this.pubId = pubId;

        this.context = context;
        this.noteKey = "notes_" + pubId.replaceAll("[^A-Za-z0-9-._]", "");
        loadNotes();
    }

    private void loadNotes() {
        DatabaseAdapter adapter = DatabaseAdapter.getInstance();
        int maxId = 0;

        Collection<Note> notes = adapter.getNotes(pubId);

        // A null or empty result leaves the map empty, so ids start at 1.
        if(notes != null && notes.size()>0) {
            for (Note n : notes) {
                List<Note> pageNotes = notesByPage.get(n.getPageId());
                if (pageNotes == null) {
                    pageNotes = new ArrayList<Note>();
                    notesByPage.put(n.getPageId(), pageNotes);
                }
                pageNotes.add(n);
                if (n.getId() > maxId) {
                    maxId = n.getId();
                }

            }
        }
        nextId = maxId + 1;
        maxCommittedId = maxId;
        AppLog.log("NextId = " + nextId + ", MaxCommittedId = " + maxCommittedId);

    }

    /**
     * Returns the live list, so changes to it change this manager's state. A page that never had a
     * note gives null, and a page whose notes were all removed gives an empty list.
     */
    public List<Note> getNotesForPage(int pageId) {
        return notesByPage.get(pageId);
    }

    public void saveNotes() {
        DatabaseAdapter adapter = DatabaseAdapter.getInstance();
        // Each page's list goes to storage in its own call, empty lists included.
        for (int i = 0; i < notesByPage.size(); i++) {
            adapter.saveNotes(notesByPage.valueAt(i));
        }

        maxCommittedId = nextId;

        if (deletedIds.size() > 0) {
            adapter.deleteNotes(pubId, deletedIds);
            deletedIds.clear();
        }
        AppLog.log("Stored Notes for pub-id " + pubId);
    }

    public void removeNote(int pageId, int noteId) {
        List<Note> pageNotes = notesByPage.get(pageId);
        if (pageNotes != null) {
            // The scan runs to the end of the list, so every note with a matching id is removed.
            for (ListIterator<Note> li = pageNotes.listIterator(); li.hasNext(); ) {
                Note n = li.next();
                if (n.getId() == noteId) {
                    li.remove();

                    if (noteId <= maxCommittedId) {
                        deletedIds.add(noteId);
                    }
                }
            }
        }
    }

    public void addNote(int pageId, final String text) {
        // Null or empty text adds nothing and uses no id.
        if (!TextUtils.isEmpty(text)) {
            List<Note> pageNotes = notesByPage.get(pageId);

            if (pageNotes == null) {
                pageNotes = new ArrayList<Note>();
                notesByPage.put(pageId, pageNotes);
            }
            pageNotes.add(new Note(nextId++, pageId, pubId, text));
        }
    }
}
