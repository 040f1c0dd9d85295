/*
 * Holds one note's text with its id, page id, book id, and creation and update times in
 * milliseconds; only the constructors set these fields.
 */
package com.bridelin.mauritius.eduapp.annotations;

public class Note {

    private int id;

    private int pageId;

    private String bookId;

    private long createdAt;

    private long updatedAt;

    private String text;

    public Note(int id, int pageId, String bookId, String text) {
        // The two timestamps come from separate calls to the clock, so they can differ by a
        // millisecond.
        this(id, pageId, bookId, text, System.currentTimeMillis(), System.currentTimeMillis());
    }

    public Note(int id, int pageId, String bookId, String text, long createdAt, long updatedAt) {
        this.id = id;
        this.pageId = pageId;
        this.bookId = bookId;
        this.text = text;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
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

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getText() {
        return text;
    }
}
