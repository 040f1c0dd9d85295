/*
 * Shows the notebook as two swipeable tabs inside a dialog: the first holds notes for the chapter
 * passed in, and the second holds notes across all chapters. newInstance packs the title, the
 * current chapter index and the chapter list into the arguments. onCreateView reads them into
 * fields and builds a pager whose inner adapter reads the resources field when it creates the
 * second page. The host must be an EpubViewer, checked in onCreate, because onCreateView casts it
 * to fetch its note manager.
 */
package com.bridelin.mauritius.eduapp.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bridelin.mauritius.eduapp.EpubViewer;
import com.bridelin.mauritius.eduapp.R;
import com.bridelin.mauritius.eduapp.annotations.NoteManager;
import com.bridelin.mauritius.eduapp.epub.Chapter;
import com.bridelin.mauritius.eduapp.fragments.AllNotesFragment;
import com.bridelin.mauritius.eduapp.fragments.ChapterNotesFragment;

import java.util.ArrayList;

/**
 * Class for launching the notebook dialog.
 */
public class NotebookDialog extends DialogFragment {

    private NoteManager notebook;
    private ArrayList<Chapter> resources;

    public static NotebookDialog newInstance(int titleId, int chapterIndex, ArrayList<Chapter> resourceItems) {
        NotebookDialog frag = new NotebookDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putInt("chapter", chapterIndex);
        args.putParcelableArrayList("resources", resourceItems);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resizes the dialog window when the soft keyboard appears, rather than letting the
        // keyboard cover the content.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Set up the dialog window
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setTitle(getArguments().getInt("title"));

        int chapter = getArguments().getInt("chapter");
        // Must be assigned before the pager gets its adapter, since NotebookPagerAdapter.getItem
        // reads this field for the all-notes page.
        resources = getArguments().getParcelableArrayList("resources");
        notebook = ((EpubViewer)getActivity()).getNotes();

        // Get and configure view objects.
        View v = inflater.inflate(R.layout.dialog_notebook, container, false);
        ViewPager pager = (ViewPager) v.findViewById(R.id.dialog_notebook_pager);

        // The child fragment manager ties the page fragments to this dialog rather than to the
        // activity.
        pager.setAdapter(new NotebookPagerAdapter(getChildFragmentManager(), getContext(), chapter));
        TabLayout tabStrip = (TabLayout) v.findViewById(R.id.dialog_notebook_tabs);
        // Tab labels come from the adapter's getPageTitle.
        tabStrip.setupWithViewPager(pager);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the app's dialog theme
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog);
        if (!(getActivity() instanceof EpubViewer)) {
            throw new IllegalStateException("Invalid parent activity");
        }
    }

    /**
     * Fixed two-page adapter: page 0 is the chapter's notes and page 1 is all notes. getCount
     * keeps the pager from asking for any other page, for which getItem would return null.
     */
    private class NotebookPagerAdapter extends FragmentPagerAdapter {
        private final Context context;
        private final int chapter;

        public NotebookPagerAdapter(FragmentManager fm, Context context, int chapter) {
            super(fm);
            this.context = context;
            this.chapter = chapter;
        }

        @Override
        public Fragment getItem(int page) {
            Fragment result = null;

            switch (page) {
                case 0:
                    result = ChapterNotesFragment.newInstance(chapter);
                    break;
                case 1:
                    result = AllNotesFragment.newInstance(resources, chapter);
                    break;
            }

            return result;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String result;

            switch (position) {
                case 0:
                    result = getString(R.string.notebook_chapter_notes_title);
                    break;
                case 1:
                    result = getString(R.string.notebook_all_notes_title);
                    break;
                default:
                    // Fallback label for positions outside the two defined pages.
                    result = "N/A";
                    break;
            }

            return result;
        }
    }
}
