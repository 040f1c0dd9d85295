/*
 * Shows an EPUB book in a WebView, one spine chapter at a time. onCreate wires the WebView and the
 * buttons, asks for runtime permissions if needed, and then starts LoadBookTask. That task finds
 * the book file, unzips it into the cache and reads container.xml, the OPF and the nav file to
 * build the chapter list and the per-book bookmark and note managers. onPostExecute hands these to
 * the activity and shows chapter 0. Every way of moving around (the arrow buttons, the chapter
 * dialog and the search dialog) goes through showPage, and every action is ignored until ready is
 * set. Bookmarks and notes are saved in onPause.
 */
package com.bridelin.mauritius.eduapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bridelin.mauritius.eduapp.annotations.BookmarkManager;
import com.bridelin.mauritius.eduapp.annotations.NoteManager;
import com.bridelin.mauritius.eduapp.dialogs.ChapterSelectDialog;
import com.bridelin.mauritius.eduapp.dialogs.NotebookDialog;
import com.bridelin.mauritius.eduapp.dialogs.SearchDialog;
import com.bridelin.mauritius.eduapp.epub.Chapter;
import com.bridelin.mauritius.eduapp.epub.PageRef;
import com.bridelin.mauritius.eduapp.files.FileLocator;
import com.bridelin.mauritius.eduapp.files.FileUtils;

import logging.core.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import name.cpr.VideoEnabledWebChromeClient;
import name.cpr.VideoEnabledWebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class EpubViewer  extends AppCompatActivity implements SearchDialog.SearchResultListener, ChapterSelectDialog.ChapterSelectListener {

  /**
   * Set by LoadBookTask on its background thread once the OPF has been parsed; showPage and every
   * button handler do nothing while it is false.
   */
  private boolean ready = false;
  private String bookPath;
  /**
   * Index into chapters of the chapter on screen; it is also the key used to add and remove
   * bookmarks and to open the notebook.
   */
  private int currentPage = 0;
  /**
   * Absolute path of this book's extraction folder under the cache, always ending with a separator
   * so entry names can be appended directly.
   */
  private String extractDir;
  /**
   * Equals chapters.size() after a successful load and stays 0 if loading fails, which is how
   * onPostExecute picks the error path.
   */
  private int pageCount;
  private List<Chapter> chapters;
  private LoadBookTask extractTask = null;
  private ProgressDialog loadingDialog;
  private WebView webView;
  private VideoEnabledWebChromeClient videoChrome;
  /**
   * Directory holding the OPF file, with a trailing slash; manifest hrefs are resolved against it
   * both for page URLs and for the search dialog.
   */
  private String baseDir;
  private Animation flipAnimation;
  private Animation backAnimation;
  private BookmarkManager bookmarks;
  private ImageButton bookmarkButton;
  private NoteManager notes;
  private TextView pageNumView;
  private TextView headerView;

  private void showPage(int page) {
    if (ready && page >= 0 && page < chapters.size()) {
      currentPage = page;
      Chapter currentChapter = chapters.get(page);
      String url = "file://" + getBaseDir() + currentChapter.getHref();
      pageNumView.setText(currentChapter.getTitle());
      bookmarkButton.setActivated(bookmarks.hasBookmark(currentPage));
      webView.startAnimation(flipAnimation);
      webView.loadUrl(url);
    }
  }

  /**
   * Returns true only when both permissions are already granted. Otherwise it starts an
   * asynchronous request with code 100 and returns false, and loading resumes in
   * onRequestPermissionsResult.
   */
  private boolean checkPermissions() {
    boolean permissionsProvided = true;

    String[] permissions = {Manifest.permission.INTERNET,
        Manifest.permission.READ_EXTERNAL_STORAGE};

    List<String> permissionsRequired = new ArrayList<>();

    for (String permission : permissions) {
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        permissionsRequired.add(permission);
      }
    }

    if (!permissionsRequired.isEmpty()) {
      // Request the permissions we need.
      ActivityCompat.requestPermissions(
          this,
          permissionsRequired.toArray(new String[permissionsRequired.size()]),
          100);
      permissionsProvided = false;
    }

    return permissionsProvided;
  }

  private String getBaseDir() {
    return baseDir;
  }

  @Override
  public void onSearchResultSelected(PageRef pageRef) {
    // A search result carries a chapter index; anything outside 0..pageCount-1 is dropped.
    if (pageRef != null && pageRef.getChapterIndex() >= 0 && pageRef.getChapterIndex() < pageCount) {
      showPage(pageRef.getChapterIndex());
    }
  }

  @Override
  public void onChapterSelected(int chapter) {
    if (chapter >= 0 && chapter < pageCount) {
      showPage(chapter);
    }
  }

  public BookmarkManager getBookmarks() {
    return bookmarks;
  }

  public NoteManager getNotes() {
    return notes;
  }

  @Override
  public void onBackPressed() {
    // If a video is playing, let it handle the back press, don't exit the epub view.
    if (!videoChrome.onBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_epub_viewer);

    View mainLayout = findViewById(R.id.mainLayout);
    ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);

    flipAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.flip);
    backAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.flip);

    Typeface duffyScript = Typeface.createFromAsset(this.getAssets(), "fonts/DUFFYSCRIPT_REGULAR.OTF");

    pageNumView = (TextView) findViewById(R.id.pageNum);
    pageNumView.setTypeface(duffyScript);

    headerView = (TextView) findViewById(R.id.header);
    headerView.setTypeface(duffyScript);

    loadingDialog = new ProgressDialog(this);
    webView = (WebView) findViewById(R.id.webView);
    // The chrome client gets both layouts so it can move a playing video from the page into
    // videoLayout at full screen; the cast requires the layout's webView to be a
    // VideoEnabledWebView.
    videoChrome = new VideoEnabledWebChromeClient(mainLayout, videoLayout, null, (VideoEnabledWebView) webView);
    webView.setWebChromeClient(videoChrome);
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setDisplayZoomControls(true);
    webSettings.setMediaPlaybackRequiresUserGesture(false);
    webSettings.setDomStorageEnabled(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setAllowUniversalAccessFromFileURLs(false);
    webSettings.setAllowFileAccessFromFileURLs(false);
    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

    loadingDialog.setTitle(R.string.loading_book_title);
    loadingDialog.setMessage(getString(R.string.loading_book_message));
    // Cancelling the dialog while the book loads closes the viewer instead of leaving an empty
    // screen.
    loadingDialog.setCancelable(true);
    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(final DialogInterface dialog) {
        finish();
      }
    });
    loadingDialog.show();

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        // Only the first finished page dismisses the dialog. Clearing the field makes later
        // chapter loads skip this step and tells onDestroy there is nothing left to dismiss.
        if (loadingDialog != null) {
          loadingDialog.dismiss();
          loadingDialog = null;
        }
        view.setVisibility(View.VISIBLE);
        super.onPageFinished(view, url);
      }
    });

    ImageButton backBtn = (ImageButton) findViewById(R.id.backBtn);
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        finish();
      }
    });

    ImageButton prevBtn = (ImageButton) findViewById(R.id.prevBtn);
    prevBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (ready && currentPage > 0) {
          showPage(currentPage - 1);
        }
      }
    });

    ImageButton nextBtn = (ImageButton) findViewById(R.id.nextBtn);
    nextBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // pageCount bounds the forward step; for example, with 5 chapters the next button stops at
        // index 4.
        if (ready && currentPage + 1 < pageCount) {
          showPage(currentPage + 1);
        }
      }
    });

    ImageButton selectChapter = (ImageButton) findViewById(R.id.chapter_select);
    selectChapter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (ready) {
          FragmentManager fm = getSupportFragmentManager();
          // Each dialog gets its own copy of the chapter list rather than the activity's list.
          ChapterSelectDialog dialog = ChapterSelectDialog.newInstance(
              R.string.dialog_select_chapter_title,
              new ArrayList<Chapter>(chapters));
          dialog.show(fm, "dialog_chapter_select");
        }
      }
    });

    ImageButton searchBook = (ImageButton) findViewById(R.id.search_book);
    searchBook.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (ready) {
          FragmentManager fm = getSupportFragmentManager();
          SearchDialog dialog = SearchDialog.newInstance(
              R.string.dialog_book_search_title, getBaseDir(), new ArrayList<Chapter>(chapters));
          dialog.show(fm, "dialog_book_search");
        }
      }
    });

    bookmarkButton = (ImageButton) findViewById(R.id.bookmark);
    bookmarkButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (ready) {
          // The activated state is flipped first and then read back, so the new state decides
          // whether the current index is added or removed.
          bookmarkButton.setActivated(!bookmarkButton.isActivated());
          // Toggle bookmark.
          if (bookmarkButton.isActivated()) {
            // Add bookmark.
            bookmarks.addBookmark(currentPage);
            Toast.makeText(
                EpubViewer.this, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
          } else {
            // Remove bookmark.
            bookmarks.removeBookmark(currentPage);
            Toast.makeText(
                EpubViewer.this, R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
          }
          // Bookmarks persisted in onPause().
        }
      }
    });

    ImageButton notesButton = (ImageButton) findViewById(R.id.notes);
    notesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        if (ready) {
          FragmentManager fm = getSupportFragmentManager();
          NotebookDialog dialog = NotebookDialog.newInstance(
              R.string.dialog_notebook_title,
              currentPage,
              new ArrayList<Chapter>(chapters));
          dialog.show(fm, "dialog_notebook");
        }
      }
    });

    // The "book" extra is a path that doInBackground reduces to its last file name.
    bookPath = getIntent().getStringExtra("book");
    boolean permissionsGranted = true;
    // Runtime permission checks exist only from Android M onward; earlier versions grant
    // permissions at install, so loading starts at once.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      permissionsGranted = checkPermissions();
    }
    if (permissionsGranted) {
      extractTask = new LoadBookTask();
      extractTask.execute(bookPath);
    }
  }

  @Override
  protected void onDestroy() {
    if (extractTask != null) {
      // Cancelling with interruption stops a load that is still running when the activity goes
      // away; a cancelled AsyncTask does not deliver onPostExecute.
      extractTask.cancel(true);
    }
    // The WebView is detached from its parent before it is destroyed; nulling it afterwards makes
    // onPause and onResume skip it.
    if (webView != null && webView.getParent() != null) {
      ((ViewGroup) webView.getParent()).removeView(webView);
      webView.destroy();
      webView = null;
    }
    if (loadingDialog != null) {
      loadingDialog.dismiss();
      loadingDialog = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (webView != null) {
      webView.onPause();
    }
    // bookmarks and notes stay null until a book has loaded, so nothing is saved before that.
    if (bookmarks != null) {
      bookmarks.saveBookmarks();
    }
    if (notes != null) {
      notes.saveNotes();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 100: {
        // Every result must be granted. An empty grantResults array, as from an interrupted
        // request, leaves granted true and loading starts.
        boolean granted = true;
        for (int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            granted = false;
          }
        }
        if (granted) {
          // Permissions were granted, do the task that requires them.
          extractTask = new LoadBookTask();
          extractTask.execute(bookPath);
        } else {
          Toast.makeText(this, "Required permissions not granted, cannot continue.", Toast.LENGTH_LONG).show();
          AppLog.log("Permissions not granted.");
          finish();
        }
        break;
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (webView != null) {
      webView.onResume();
    }
  }

  /**
   * Runs extraction and parsing off the main thread and collects the chapter list, title,
   * publication id and the bookmark and note managers in its own fields. onPostExecute then copies
   * these into the activity on the main thread.
   */
  private class LoadBookTask extends AsyncTask<String, Integer, String> {

    private List<Chapter> chapters;
    private String bookTitle;
    private String pubId;
    private BookmarkManager bookmarks;
    private NoteManager notes;

    /**
     * Reads the OPF package file. The element with id "title" gives the header text, the one with
     * id "pub-id" keys the BookmarkManager and NoteManager, and each spine itemref is matched to
     * its manifest item by idref to build chapters in reading order. An itemref with no manifest
     * match is skipped, so the chapters after it shift down by one index. A missing title or id
     * element gives an empty string.
     */
    private List<Chapter> readChapters(File opfFile) throws IOException {
      InputStream input = null;
      List<Chapter> chapters;
      try {
        input = new FileInputStream(opfFile);

        // The XML parser keeps tag names such as "spine" and "itemref" as written and adds no HTML
        // wrapper elements, so the selectors below match the OPF structure directly.
        Document doc = Jsoup.parse(input, "UTF-8", "", Parser.xmlParser());
        Element name = doc.select("[id=title]").first();
        bookTitle = name != null ? name.text().trim() : "";

        Element pubIdElm = doc.select("[id=pub-id]").first();
        pubId = pubIdElm != null ? pubIdElm.text().trim() : "";

        bookmarks = new BookmarkManager(pubId, getApplicationContext());
        notes = new NoteManager(pubId, getApplicationContext());

        chapters = new ArrayList<>();
        Elements items = doc.select("spine itemref");

        for (Element item : items) {
          Elements selection = doc.select("manifest item[id='" + item.attr("idref") + "']");
          Element match = selection.first();
          if (match != null) {
            Chapter chapter = new Chapter();
            chapter.setId(match.attr("id"));
            chapter.setHref(match.attr("href"));
            chapters.add(chapter);
          }
        }

        // After we've finished reading our chapters, try to read the nav file (if there is one)
        // to get the chapter names.
        Element navItem = doc.select("manifest item[properties*=nav]").first();
        if (navItem != null) {
          String navPath = navItem.attr("href");
          // The nav href is relative to the OPF directory, so it is joined to baseDir before the
          // file is opened.
          navPath = getBaseDir() + navPath;
          resolveNavTitles(getBaseDir(), navPath, chapters);
        }

      } finally {
        if (input != null) {
          try {
            input.close();
          } catch (IOException ignored) {
          }
        }
      }
      return chapters;
    }

    /**
     * Gives each chapter the text of the first nav link whose href contains the chapter's path as
     * FileUtils.relativePath computes it from the nav file. Because the match is on "contains", it
     * also catches hrefs that carry a "#" fragment. Chapters with no matching link get no title
     * here.
     */
    private void resolveNavTitles(String baseDir, String navFilePath, List<Chapter> chapters)
        throws IOException {
      InputStream input = null;
      try {
        File navFile = new File(navFilePath);
        String navPath = navFile.getAbsolutePath();
        input = new FileInputStream(navFile);
        Document doc = Jsoup.parse(input, "UTF-8", "", Parser.xmlParser());
        for (Chapter chapter : chapters) {
          // Look up the nav entries linking to this chapter and take the first one's text as its
          // title; links to its sub-sections follow it.
          Elements selection = doc.select("[href*='" +
              FileUtils.relativePath(navPath, new File(baseDir, chapter.getHref()).getAbsolutePath()) +
              "']");
          for (Element hRef : selection) {
            chapter.setTitle(hRef.text().trim());
            break;
          }
        }
      } finally {
        if (input != null) {
          try {
            input.close();
          } catch (IOException ignored) {
          }
        }
      }
    }

    /**
     * Returns the full-path of the first rootfile in META-INF/container.xml, which is the OPF
     * location relative to the extraction root, or null when there is none.
     */
    private String readRootfilePath(String file) throws IOException {
      String path = null;
      InputStream input = null;
      try {
        input = new FileInputStream(file);
        Document doc = Jsoup.parse(input, "UTF-8", "", Parser.xmlParser());
        Element rootfile = doc.select("rootfile").first();
        if (rootfile != null) {
          path = rootfile.attr("full-path");
        }
      } finally {
        if (input != null) {

          try {
            input.close();
          } catch (IOException ignored) {
          }

        }
      }
      return path;
    }

    @Override
    protected String doInBackground(String... args) {

      InputStream input = null;
      // Extract to cache folder within our params.
      try {
        String path = args[0];
        // Example: "x/www/books/bio.epub" gives wwwPath "www/books/bio.epub", fileName "bio.epub"
        // and later folderName "bio_epub". If "/www" or "/" is absent, indexOf returns -1 and the
        // whole string is kept.
        String wwwPath = path.substring(path.indexOf("/www") + 1);
        String fileName = wwwPath.substring(wwwPath.lastIndexOf("/") + 1);
        // Only the bare file name is passed on to find the book file.
        File bookFile = FileLocator.locate(getApplicationContext(),
                                             "mauritius_bridelin", fileName);
        if (bookFile != null && bookFile.exists()) {
          String folderName = fileName.replace(".", "_");
          File cacheDir = getCacheDir();
          File extractedDir = new File(new File(cacheDir, "extracted_resource"), folderName);
          // This marker file, named after the folder, is created only after a complete unzip, so
          // its presence means this book's extraction can be reused.
          File completeFile = new File(extractedDir, folderName);
          extractDir = extractedDir.getAbsolutePath() + File.separatorChar;
          // Make sure we clear out any old extracted data.
          if (new File(cacheDir, "extracted_resource").exists() && !completeFile.exists()) {
            AppLog.log("Clearing old extracted data.");
            FileUtils.deleteRecursively(new File(cacheDir, "extracted_resource"));
          }

          if (!completeFile.exists()) {
            AppLog.log("Extracting epub content.");
            input = new FileInputStream(bookFile);
            FileUtils.unzipTo(input, extractDir);
            // The marker is written last. If unzipping throws, it stays missing, and the next open
            // clears the folder and extracts again.
            completeFile.createNewFile();
          }

          String root = readRootfilePath(extractDir + "META-INF/container.xml");
          if (root == null) {
            throw new IOException("No rootfile in container.xml");
          }
          File opfFile = new File(extractDir, root);
          // Example: a root of "OEBPS/content.opf" makes baseDir extractDir + "OEBPS/", which is
          // where the chapter hrefs resolve.
          baseDir = opfFile.getParentFile().getAbsolutePath() + "/";
          chapters = readChapters(opfFile);
          // pageCount and ready are set here on the background thread, but the activity's chapters
          // field is only filled in onPostExecute.
          pageCount = chapters.size();
          ready = true;
        }
      } catch (IOException ioex) {
        // Errors are only logged; pageCount then stays 0, so onPostExecute shows the missing-book
        // message.
        AppLog.logError(ioex, "IOException parsing epub");
      } finally {
        if (input != null) {
          try {
            input.close();
          } catch (IOException ignored) {
          }
        }
      }
      // onPostExecute does not read this result string; it decides by pageCount.
      return "Completed extraction...";
    }

    @Override
    protected void onPostExecute(String result) {
      // On success the loading dialog stays up until the first chapter finishes loading in
      // onPageFinished.
      if (pageCount > 0) {
        EpubViewer.this.chapters = chapters;
        EpubViewer.this.bookmarks = bookmarks;
        EpubViewer.this.notes = notes;
        headerView.setText(bookTitle);
        showPage(0);
      } else {
        headerView.setText(R.string.error_epub_missing);
        loadingDialog.dismiss();
      }
      // Clearing the reference keeps onDestroy from cancelling a task that has already finished.
      extractTask = null;
    }
  }
}
