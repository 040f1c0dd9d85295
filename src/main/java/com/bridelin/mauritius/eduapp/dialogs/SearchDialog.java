/*
 * Runs a text search over the book inside a dialog. The user submits a query, and a background
 * task runs BookSearcher over the chapter list and package path taken from the arguments. The hits
 * are shown grouped by chapter in an expandable list. The view switches by visibility between an
 * initial prompt, a progress panel, the result list and a no-results message; onCreateView hides
 * all but the prompt, and SearchTask moves between the others. Picking a hit passes its PageRef to
 * the host activity through SearchResultListener and closes the dialog.
 */
package com.bridelin.mauritius.eduapp.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.bridelin.mauritius.eduapp.R;
import com.bridelin.mauritius.eduapp.adapters.SearchResultsAdapter;
import com.bridelin.mauritius.eduapp.epub.BookSearcher;
import com.bridelin.mauritius.eduapp.epub.Chapter;
import com.bridelin.mauritius.eduapp.epub.PageRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A dialog to handle searching.
 */
public class SearchDialog extends DialogFragment implements SearchResultsAdapter.ResultSelectionListener {

    private List<Chapter> resources;
    /**
     * Path of the book package, passed to BookSearcher together with the chapters and the query.
     */
    private String packagePath;
    private SearchView searchView;
    private ExpandableListView resultsList;
    private Button dismissButton;
    private View progressLayout;
    private TextView noResultsView;

    /**
     * Set on submit and cleared in onPostExecute, so a second SearchTask is not started while one
     * is running.
     */
    private boolean searching = false;

    public static SearchDialog newInstance(int titleId, String packagePath, ArrayList<Chapter> resourceItems) {
        SearchDialog frag = new SearchDialog();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putParcelableArrayList("resources", resourceItems);
        args.putString("packagePath", packagePath);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Set up the dialog window
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setTitle(getArguments().getInt("title"));

        resources = getArguments().getParcelableArrayList("resources");
        packagePath = getArguments().getString("packagePath");

        // Get and configure view objects.
        View v = inflater.inflate(R.layout.dialog_book_search, container, false);
        searchView = (SearchView) v.findViewById(R.id.dialog_book_search_searchview);
        resultsList = (ExpandableListView) v.findViewById(R.id.dialog_book_search_list);
        dismissButton = (Button) v.findViewById(R.id.dialog_book_search_dismiss);
        progressLayout = v.findViewById(R.id.dialog_book_search_progress_layout);
        noResultsView = (TextView) v.findViewById(R.id.dialog_book_search_no_results);
        final TextView enterSearch = (TextView) v.findViewById(R.id.dialog_book_search_enter_search);

        progressLayout.setVisibility(View.GONE);
        resultsList.setVisibility(View.GONE);
        noResultsView.setVisibility(View.GONE);

        searchView.setQueryHint(getString(R.string.search_hint));
        // Shows the query field expanded and focused at once, rather than as a collapsed search
        // icon.
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never starts a search; only a submit does.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit that arrives while a search is in progress is ignored entirely.
                if (!searching) {
                    searching = true;
                    enterSearch.setVisibility(View.GONE);
                    // An empty query starts no task.
                    if (!TextUtils.isEmpty(query)) {
                        new SearchTask(query).execute();
                    }
                }

                // Returning false lets SearchView also carry out its own default submit action.
                return false;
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
    }

    @Override
    public void onResultSelected(PageRef result) {
        if (result != null) {
            if (getActivity() instanceof SearchResultListener) {
                ((SearchResultListener) getActivity()).onSearchResultSelected(result);
                dismiss();
            }
        }
    }

    /**
     * Keeps the search off the UI thread. onPreExecute and onPostExecute change views on the UI
     * thread, while doInBackground searches and builds the adapter, storing it in resultsAdapter
     * for onPostExecute to attach.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {

        private String query;
        private SearchResultsAdapter resultsAdapter;

        SearchTask(String query) {
            this.query = query;
        }

        @Override
        protected void onPreExecute() {
            progressLayout.setVisibility(View.VISIBLE);
            resultsList.setVisibility(View.GONE);
            noResultsView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Blocking search across all chapters, run on the background thread.
            List<PageRef> results = BookSearcher.search(resources, query, packagePath);
            Map<String, ArrayList<PageRef>> resultsByChapter = new HashMap<>();

            // Add the results to a HashMap where the ID is the chapter ID.
            for (PageRef result : results) {
                // Groups hits under their chapter id, creating each chapter's list on its first
                // hit.
                ArrayList<PageRef> chRes = resultsByChapter.get(result.getChapterId());
                if (chRes == null) {
                    chRes = new ArrayList<>();
                    resultsByChapter.put(result.getChapterId(), chRes);
                }

                chRes.add(result);
            }

            // Prepare adapter objects
            List<Chapter> keyList = new ArrayList<>(resultsByChapter.keySet().size());
            List<List<PageRef>> valueList = new ArrayList<>(resultsByChapter.keySet().size());

            // Walks the chapters in book order rather than map order, so groups come in reading
            // order and chapters without hits are left out. For hits found in c3 and then c1,
            // keyList becomes [c1, c3] when c1 comes first in resources.
            for (Chapter resource : resources) {
                if (resultsByChapter.containsKey(resource.getId())) {
                    keyList.add(resource);
                    valueList.add(resultsByChapter.get(resource.getId()));
                }
            }

            // Prepare the results list adapter.
            resultsAdapter = new SearchResultsAdapter(query, keyList, valueList);
            // The list's context stays when the dialog is dismissed mid-search; getActivity() does not.
            resultsAdapter.setup((LayoutInflater) resultsList.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE), resultsList.getContext());
            // Selections in the list come back to onResultSelected.
            resultsAdapter.setResultSelectionListener(SearchDialog.this);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressLayout.setVisibility(View.GONE);
            // With no groups, the no-results message is shown instead of the list.
            if (resultsAdapter.getGroupCount() > 0) {
                resultsList.setAdapter(resultsAdapter);
                resultsList.deferNotifyDataSetChanged();
                // Every chapter group starts expanded, so all hits show without tapping.
                for (int i = 0; i < resultsAdapter.getGroupCount(); i++) {
                    resultsList.expandGroup(i);
                }

                resultsList.setVisibility(View.VISIBLE);
            } else {
                noResultsView.setVisibility(View.VISIBLE);
            }

            // Clears the flag so the next submit can start a new search.
            searching = false;
        }
    }

    public interface SearchResultListener {
        void onSearchResultSelected(PageRef ref);
    }
}
