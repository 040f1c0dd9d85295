/*
 * Searches the chapters by parsing each chapter file with Jsoup, taking its visible text and
 * scanning a lower-cased copy of it for the lower-cased query. Each occurrence becomes a PageRef
 * holding the chapter id, the chapter's position in the list and an excerpt cut from the original
 * text, so the excerpt keeps its original letter case.
 */
package com.bridelin.mauritius.eduapp.epub;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;

import logging.core.AppLog;

/**
 * Finds a word in a book's chapter files.
 */
public class BookSearcher {

    /**
     * Characters of text kept on each side of a hit in its excerpt.
     */
    private static final int EXCERPT_CONTEXT = 30;

    /**
     * Returns one PageRef per occurrence of query in the chapters' text, case ignored, in book
     * order. A chapter file that can't be read is logged and skipped.
     */
    public static List<PageRef> search(List<Chapter> chapters, String query, String packagePath) {
        List<PageRef> results = new ArrayList<>();
        String needle = query.toLowerCase(Locale.ROOT);
        for (int i = 0; i < chapters.size(); i++) {
            Chapter chapter = chapters.get(i);
            String text;
            try {
                // The path is built by plain string joining, so packagePath must end with a
                // separator before the relative href.
                text = Jsoup.parse(new File(packagePath + chapter.getHref()), "UTF-8").text();
            } catch (IOException e) {
                AppLog.exception(e, "Unable to search chapter " + chapter.getHref());
                continue;
            }
            String haystack = text.toLowerCase(Locale.ROOT);
            // The next scan starts after the end of the current match, so overlapping matches are
            // not counted: "aa" in "aaaa" gives two hits, at 0 and 2.
            for (int at = haystack.indexOf(needle); at >= 0; at = haystack.indexOf(needle, at + needle.length())) {
                // Example: in a text of 200 characters, a 5-character hit at 100 gives start 70
                // and end 135, so the excerpt is "…", then characters 70 to 134, then "…". A hit
                // at 10 gives start 0 and no leading ellipsis.
                int start = Math.max(0, at - EXCERPT_CONTEXT);
                int end = Math.min(text.length(), at + needle.length() + EXCERPT_CONTEXT);
                String excerpt = (start > 0 ? "…" : "") + text.substring(start, end) + (end < text.length() ? "…" : "");
                // i is the chapter's position in the chapters list, which is different from its
                // manifest id.
                results.add(new PageRef(chapter.getId(), i, excerpt));
            }
        }
        return results;
    }
}
