/*
 * Holds one bookmark: its id, the page it marks, the book it belongs to and when it was made. Only
 * the constructors set the fields. The three-argument form stamps the current time, and the
 * four-argument form takes a time that is already known.
 */
package com.bridelin.mauritius.eduapp.annotations;

/**
 * Value holder for one bookmark. The timestamp is epoch milliseconds.
 */
public class Bookmark {

    private int id;

    private int pageId;

    private String bookId;

    private long createdAt;

    public Bookmark(int id, int pageId, String bookId) {
        // Passes System.currentTimeMillis(), so the creation time is the moment this object is
        // built.
        this(id, pageId, bookId, System.currentTimeMillis());
    }

    public Bookmark(int id, int pageId, String bookId, long createdAt) {
        this.id = id;
        this.pageId = pageId;
        this.bookId = bookId;
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public int getPageId() {
        return pageId;
    }

    public String getBookId() {
        return bookId;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
