/*
 * Keeps the bookmarks of one publication in memory, at most one per page id, loaded from the
 * shared DatabaseAdapter when constructed. New bookmarks get ids that count on from the highest
 * stored id, and removing a bookmark that is already stored queues its id. Nothing reaches storage
 * until saveBookmarks, which writes every current bookmark and then deletes the queued ids.
 */
package com.bridelin.mauritius.eduapp.annotations;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.bridelin.mauritius.eduapp.storage.DatabaseAdapter;
import logging.core.AppLog;

public class BookmarkManager {

    private final String bookmarkKey;

    private final String pubId;

    private final Context context;

    /**
     * Id for the next new bookmark; loadBookmarks resets it to one past the highest stored id.
     */
    private int nextId = 1;

    private int maxCommittedId = nextId;

    private List<Integer> deletedIds = new ArrayList<Integer>();

    private SparseArray<Bookmark> bookmarks = new SparseArray<Bookmark>();

    public BookmarkManager(String pubId, Context context) {
        if (TextUtils.isEmpty(pubId)) {
            throw new IllegalArgumentException("Book's pub-id must be non-empty.");
        }
        this.pubId = pubId;

        // Characters outside the class are dropped, so a pub-id of "a/b c" gives "bookmark_abc".
        this.bookmarkKey = "bookmark_" + pubId.replaceAll("[^A-Za-z0-9-._]", "");
        this.context = context;
        loadBookmarks();
    }

    private void loadBookmarks() {
        DatabaseAdapter adapter = DatabaseAdapter.getInstance();
        int maxId = 0;

        Collection<Bookmark> storedBookmarks = adapter.getBookmarks(pubId);
        for (Bookmark b : storedBookmarks) {
            bookmarks.put(b.getPageId(), b);
            // Tracking the highest id keeps new ids from colliding with stored ones; with nothing
            // stored, nextId starts at 1 and maxCommittedId at 0.
            if (b.getId() > maxId) {
                maxId = b.getId();
            }
        }
        nextId = maxId + 1;
        maxCommittedId = maxId;
        AppLog.log("NextId = " + nextId + ", MaxCommittedId = " + maxCommittedId);
    }

    public void saveBookmarks() {

        DatabaseAdapter adapter = DatabaseAdapter.getInstance();

        List<Bookmark> bookmarkList = new ArrayList<Bookmark>();
        for (int i = 0; i < bookmarks.size(); i++) {
            bookmarkList.add(bookmarks.valueAt(i));
        }
        adapter.saveBookmarks(bookmarkList);
        maxCommittedId = nextId;

        if (deletedIds.size() > 0) {
            adapter.deleteBookmarks(pubId, deletedIds);
            deletedIds.clear();
        }
        AppLog.log("Stored Bookmarks for pub-id " + pubId);
    }

    public void addBookmark(int pageId) {
        int i = bookmarks.indexOfKey(pageId);

        if (i < 0) {
            bookmarks.put(pageId, new Bookmark(nextId++, pageId, pubId));
        }
    }

    public void removeBookmark(int pageId) {
        Bookmark b = bookmarks.get(pageId);
        if (b != null) {
            // Ids above maxCommittedId were added after the last load or save and were never
            // written, so removing them from memory is enough.
            if (b.getId() <= maxCommittedId) {
                deletedIds.add(b.getId());
            }
        }
        bookmarks.remove(pageId);
    }

    public boolean hasBookmark(int pageId) {
        return bookmarks.indexOfKey(pageId) >= 0;
    }
}
