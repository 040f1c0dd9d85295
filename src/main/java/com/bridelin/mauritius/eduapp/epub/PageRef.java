/*
 * Immutable record of one search hit: the chapter's id, the chapter's position in the list that
 * was searched, and the excerpt to display. BookSearcher creates these, and the search results
 * list shows the text and passes a tapped one on.
 */
package com.bridelin.mauritius.eduapp.epub;

/**
 * One search hit: the chapter it is in and the excerpt shown for it.
 */
public class PageRef {

    private final String chapterId;

    private final int chapterIndex;

    private final String text;

    public PageRef(String chapterId, int chapterIndex, String text) {
        this.chapterId = chapterId;
        this.chapterIndex = chapterIndex;
        this.text = text;
    }

    public String getChapterId() {
        return chapterId;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public String getText() {
        return text;
    }
}
