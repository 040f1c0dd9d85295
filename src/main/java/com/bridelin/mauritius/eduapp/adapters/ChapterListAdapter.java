/*
 * Turns a fixed list of chapter rows into checkable text rows in a ListView, where the check mark
 * shows whether the chapter is bookmarked. The full list is kept. setBookmarksOnly rebuilds the
 * shown list from it and notifies the view, and every count, item, id and view lookup reads the
 * shown list, so positions always refer to the current filter. Item ids are each chapter's index
 * in the book rather than its row position, so a filtered row still names the right chapter.
 */
package com.bridelin.mauritius.eduapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists chapter titles with a check mark on the bookmarked ones, optionally only those.
 */
public class ChapterListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<ChapterListItem> allItems;
    /**
     * This is either the same list object as allItems or a filtered copy of it; allItems itself is
     * never changed.
     */
    private List<ChapterListItem> shownItems;

    public ChapterListAdapter(Context context, LayoutInflater inflater, List<ChapterListItem> items) {
        this.inflater = inflater;
        this.allItems = items;
        this.shownItems = items;
    }

    public void setBookmarksOnly(boolean bookmarksOnly) {
        // The list is reset first, so turning the filter off brings back every row.
        shownItems = allItems;
        if (bookmarksOnly) {
            shownItems = new ArrayList<>();
            for (ChapterListItem item : allItems) {
                if (item.bookmarked) {
                    shownItems.add(item);
                }
            }
        }
        // Without this the ListView would keep the old count and positions after the filter
        // changes.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public ChapterListItem getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the chapter's book index, not the row position. Example: with chapters 1 and 3
        // bookmarked and the filter on, position 1 gives id 3.
        return shownItems.get(position).index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when the list offers one. The cast relies on the root of the
        // checked-item layout being a CheckedTextView.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_checked, parent, false));
        ChapterListItem item = getItem(position);
        row.setText(item.title);
        row.setChecked(item.bookmarked);
        return row;
    }

    /**
     * One row: the chapter's index in the book, its title and whether it is bookmarked.
     */
    public static class ChapterListItem {
        private final int index;
        private final String title;
        private final boolean bookmarked;

        public ChapterListItem(int index, String title, boolean bookmarked) {
            this.index = index;
            this.title = title;
            this.bookmarked = bookmarked;
        }

        public int getIndex() {
            return index;
        }
    }
}
