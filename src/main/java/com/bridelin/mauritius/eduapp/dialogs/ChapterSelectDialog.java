/*
 * Shows the book's chapters in a list, each marked with whether the host viewer has a bookmark on
 * it, and reports a tapped chapter's index to the host activity before closing. The title resource
 * and chapter list arrive through the fragment arguments that newInstance fills. onCreate rejects
 * any host that is not an EpubViewer, which is what lets onCreateView cast the activity when
 * reading bookmarks. A checkbox forwards its state to the adapter's bookmarks-only switch, and the
 * dismiss button closes the dialog without a selection.
 */
package com.bridelin.mauritius.eduapp.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.bridelin.mauritius.eduapp.EpubViewer;
import com.bridelin.mauritius.eduapp.R;
import com.bridelin.mauritius.eduapp.adapters.ChapterListAdapter;
import com.bridelin.mauritius.eduapp.epub.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog allowing the user to select a chapter.
 */
public class ChapterSelectDialog extends DialogFragment {

    /**
     * Set in onCreateView only when the host activity implements ChapterSelectListener; while it
     * is null, a click just closes the dialog.
     */
    private ChapterSelectListener listener;

    /**
     * Stores the title resource id and chapter list under the keys "title" and "resources", which
     * onCreateView reads back.
     */
    public static ChapterSelectDialog newInstance(int titleId, ArrayList<Chapter> resourceItems) {
        ChapterSelectDialog frag = new ChapterSelectDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putParcelableArrayList("resources", resourceItems);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set up the dialog window
        getDialog().setCanceledOnTouchOutside(false);
        // The title argument is a string resource id, so setTitle resolves the text from it.
        getDialog().setTitle(getArguments().getInt("title"));

        // Get and configure view objects.
        View v = inflater.inflate(R.layout.dialog_chapter_select, container, false);
        CheckBox bookmarksOnly = (CheckBox) v.findViewById(R.id.dialog_chapter_select_bookmark_only);
        ListView chapterList =  (ListView) v.findViewById(R.id.dialog_chapter_select_list);
        Button dismissButton = (Button) v.findViewById(R.id.dialog_chapter_select_dismiss_button);
        // Position i in this list is the chapter index passed to hasBookmark and later reported
        // to the listener.
        List<Chapter> resources = getArguments().getParcelableArrayList("resources");

        // Create the adapter for the chapter list.
        List<ChapterListAdapter.ChapterListItem> adapterItems = new ArrayList<>(resources.size());
        // Builds one adapter item per chapter; for three chapters with a bookmark only on the
        // second, the items are (0, false), (1, true) and (2, false), each with its title.
        for (int i=0; i < resources.size(); i++){
            Chapter item = resources.get(i);
            adapterItems.add(new ChapterListAdapter.ChapterListItem(i, item.getTitle(), ((EpubViewer)getActivity()).getBookmarks().hasBookmark(i)));
        }
        final ChapterListAdapter adapter = new ChapterListAdapter(getActivity(),
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE), adapterItems);

        chapterList.setAdapter(adapter);
        chapterList.setOnItemClickListener(new ChapterClickListener());

        // The cast is guarded, so a host without the interface still gets a dialog that closes on
        // tap.
        if (getActivity() instanceof ChapterSelectListener) {
            this.listener = (ChapterSelectListener) getActivity();
        }

        bookmarksOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // Fires on every toggle, so unchecking goes back through the same adapter
                // instance.
                adapter.setBookmarksOnly(checked);
            }
        });

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the app's dialog theme
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog);
        // Fails at creation, since onCreateView casts the activity to EpubViewer to read its
        // bookmarks.
        if (!(getActivity() instanceof EpubViewer)) {
            throw new IllegalStateException("Invalid parent activity");
        }
    }

    /**
     * Listener for chapter select.
     */
    public interface ChapterSelectListener {
        void onChapterSelected(int chapterIndex);
    }

    private class ChapterClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reports the index stored in the tapped item, which is the chapter's position in the
            // argument list rather than the row position.
            if (listener != null) {
                ChapterListAdapter.ChapterListItem item = (ChapterListAdapter.ChapterListItem) parent.getItemAtPosition(position);
                listener.onChapterSelected(item.getIndex());
            }

            // Dismisses whether or not a listener was found.
            dismiss();
        }
    }
}
