/*
 * Shows search hits in an expandable list. Group i is chapters.get(i), shown by its title, and its
 * children are the excerpts in hitsPerChapter.get(i). The two lists are matched only by position,
 * so they must have the same length and order. setup must be called with an inflater before the
 * list draws any row, because both view methods inflate through it. A tap on a hit row goes to the
 * listener given to setResultSelectionListener, if one has been set.
 */
package com.bridelin.mauritius.eduapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.bridelin.mauritius.eduapp.epub.Chapter;
import com.bridelin.mauritius.eduapp.epub.PageRef;

import java.util.List;

/**
 * Search hits grouped by chapter: a group per chapter title, a child per hit. A tapped hit goes to
 * the ResultSelectionListener.
 */
public class SearchResultsAdapter extends BaseExpandableListAdapter {

    private final List<Chapter> chapters;
    /**
     * Runs parallel to chapters: entry i holds the hits of chapter i, and an empty inner list
     * gives a group with no children.
     */
    private final List<List<PageRef>> hitsPerChapter;
    /**
     * Stays null until setup runs.
     */
    private LayoutInflater inflater;
    private ResultSelectionListener listener;

    public SearchResultsAdapter(String query, List<Chapter> chapters, List<List<PageRef>> hitsPerChapter) {
        this.chapters = chapters;
        this.hitsPerChapter = hitsPerChapter;
    }

    public void setup(LayoutInflater inflater, Context context) {
        this.inflater = inflater;
    }

    public void setResultSelectionListener(ResultSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getGroupCount() {
        return chapters.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return hitsPerChapter.get(groupPosition).size();
    }

    @Override
    public Chapter getGroup(int groupPosition) {
        return chapters.get(groupPosition);
    }

    @Override
    public PageRef getChild(int groupPosition, int childPosition) {
        return hitsPerChapter.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are plain positions, so they change if the lists are rebuilt.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child position is unique only within its group. hasStableIds returning false tells
        // the list not to rely on ids across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false));
        view.setText(getGroup(groupPosition).getTitle());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
        final PageRef hit = getChild(groupPosition, childPosition);
        view.setText(hit.getText());
        // A fresh listener is set on every bind, so a recycled row always reports the hit it
        // currently shows, which the listener captures as the final hit.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap made before any listener is set is ignored.
                if (listener != null) {
                    listener.onResultSelected(hit);
                }
            }
        });
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public interface ResultSelectionListener {
        void onResultSelected(PageRef result);
    }
}
