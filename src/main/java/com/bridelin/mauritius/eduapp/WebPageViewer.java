/*
 * Displays zipped web content. The zip named in the launching intent is located through
 * FileLocator and unpacked into the app cache by a background ExtractTask. Its index.html is then
 * loaded into a video-capable WebView with the original query string appended. onCreate configures
 * the WebView and a cancellable loading dialog, then starts extraction either directly or, on
 * Android M and later, after the permission callback grants access. contentRoot, set by the task,
 * is read by the request interceptor so that file URLs outside that folder and the packaged assets
 * get an empty response. Errors show a dialog or toast and close the activity.
 */
package com.bridelin.mauritius.eduapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import logging.core.AppLog;
import com.bridelin.mauritius.eduapp.files.FileLocator;
import com.bridelin.mauritius.eduapp.files.FileUtils;
import name.cpr.VideoEnabledWebChromeClient;
import name.cpr.VideoEnabledWebView;

public class WebPageViewer extends AppCompatActivity {

  private WebView webView;
  private VideoEnabledWebChromeClient chromeClient;

  private String zipFile;
  private String query;

  /**
   * Canonical path of the extracted folder with a trailing separator, and null until ExtractTask
   * sets it. It is volatile because it is written on the task's background thread and read from
   * WebView request callbacks.
   */
  private volatile String contentRoot = null;

  private ExtractTask extractTask = null;

  /**
   * Set to null once dismissed, so onPageFinished and onDestroy dismiss it at most once.
   */
  private ProgressDialog loadingDialog = null;

  /**
   * Uses the same request code 111 as onRequestPermissionsResult; a false result defers extraction
   * to that callback.
   */
  private boolean checkAndRequestPermissions() {

    boolean granted = true;

    String [] required = {android.Manifest.permission.INTERNET, android.Manifest.permission.READ_EXTERNAL_STORAGE};

    List<String> permissionsNeeded = new ArrayList<>();

    for (String permission: required) {
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        permissionsNeeded.add(permission);
      }
    }

    if (!permissionsNeeded.isEmpty()) {
      ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String [permissionsNeeded.size()]), 111);
      granted = false;
    }

    return granted;
  }

  /**
   * Allows file URLs under the packaged asset or resource paths, or whose canonical path lies
   * inside contentRoot. Canonicalising resolves '..', so root/../other is refused, and the
   * trailing separator on root keeps a sibling such as intro_zip2 from matching intro_zip. URLs
   * without a path, and any checked before contentRoot is set, are refused.
   */
  private boolean isLocalUrlAllowed(String url) {
    String path = Uri.parse(url).getPath();
    if (path == null) {
      return false;
    }
    if (path.startsWith("/android_asset/") || path.startsWith("/android_res/")) {
      return true;
    }
    String root = contentRoot;
    if (root == null) {
      return false;
    }
    try {
      return new File(path).getCanonicalPath().startsWith(root);
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public void onBackPressed() {
    // Back is passed on only when the chrome client returns false from its own handling.
    if (!chromeClient.onBackPressed()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_webpage);

    View mainView = findViewById(R.id.mainLayout);
    ViewGroup videoView = (ViewGroup) findViewById(R.id.videoLayout);

    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/DUFFYSCRIPT_REGULAR.OTF");
    TextView pageNumView = (TextView) findViewById(R.id.pageNum);
    pageNumView.setTypeface(tf);
    TextView header = (TextView) findViewById(R.id.header);
    header.setTypeface(tf);

    webView = (WebView) findViewById(R.id.webView);

    chromeClient = new VideoEnabledWebChromeClient(mainView, videoView, null, (VideoEnabledWebView) webView);

    webView.setWebChromeClient(chromeClient);

    final WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(true);
    settings.setAllowFileAccessFromFileURLs(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    // Below KitKat the WebView needs an explicit database path for the enabled database storage to
    // work.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
      settings.setDatabasePath(getFilesDir().getAbsolutePath() + "/databases/");
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      settings.setMediaPlaybackRequiresUserGesture(false);
    }

    loadingDialog = new ProgressDialog(this);
    loadingDialog.setTitle(R.string.loading_page_title);
    loadingDialog.setMessage(getString(R.string.loading_page_message));
    loadingDialog.setCancelable(true);
    // Cancelling the loading dialog abandons the page and closes the activity.
    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        finish();
      }
    });

    loadingDialog.show();

    webView.setWebViewClient(new WebViewClient() {

      @Override
      public void onPageFinished(WebView view, String url) {
        // onPageFinished can fire more than once for a load, so the reference is cleared after the
        // first dismissal.
        if (loadingDialog != null) {
          loadingDialog.dismiss();
          loadingDialog = null;
        }
        view.setVisibility(View.VISIBLE);
        super.onPageFinished(view, url);
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Non-file requests pass through untouched; blocked file requests get an empty text/plain
        // body instead of the file.
        if (url != null && url.startsWith("file:") && !isLocalUrlAllowed(url)) {
          return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
        return super.shouldInterceptRequest(view, url);
      }

    });

    ImageButton backBtn = (ImageButton) findViewById(R.id.backBtn);
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    // Get extras here and open relevant document.

    Intent intent = getIntent();

    // These are kept in fields because extraction may start later from onRequestPermissionsResult.
    zipFile = intent.getStringExtra("zipFile");
    query = intent.getStringExtra("query");

    String name = intent.getStringExtra("name");

    // The header keeps its layout text when no page name was passed.
    if (!TextUtils.isEmpty(name)) {
      header.setText(name);
    }

    boolean permissionsGranted = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      permissionsGranted = checkAndRequestPermissions();
    }

    if (permissionsGranted) {
      extractTask = new ExtractTask(zipFile);
      extractTask.execute();
    }
  }

  @Override
  protected void onDestroy() {
    // After cancel(true), onPostExecute is not run, so a finished task cannot touch the destroyed
    // WebView.
    if (extractTask != null) {
      extractTask.cancel(true);
    }

    // The WebView is detached from its parent before destroy(), and only when it is still
    // attached.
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
  protected void onPause(){
    super.onPause();
    if (webView != null) {
      webView.onPause();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 111) {
      boolean permsGranted = true;
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          permsGranted = false;
        }
      }
      if (permsGranted) {
        extractTask = new ExtractTask(zipFile);
        extractTask.execute();
      } else {
        Toast.makeText(this, "Required permissions not granted, cannot continue.", Toast.LENGTH_LONG).show();
        AppLog.debug("Permissions not granted.");
        finish();
      }
    }
  }

  @Override
  protected void onResume(){
    super.onResume();
    if (webView != null) {
      webView.onResume();
    }
  }

  private class ExtractTask extends AsyncTask<String, Void, String> {

    private final String zipPath;
    /**
     * Picks the error dialog message in onPostExecute; if it stays null with a null result, an
     * IOException occurred and a toast is shown instead.
     */
    private Integer errorResId = null;

    public ExtractTask(String zipPath) {
      this.zipPath = zipPath;
    }

    @Override
    protected String doInBackground(String... paths) {
      InputStream fis = null;
      File zipFile;
      String pageUrl = null;
      try {
        AppLog.verbose("Zipfile: %s", zipPath);
        zipFile = FileLocator.locate(WebPageViewer.this.getApplicationContext(), "mauritius_bridelin", zipPath);

        if (zipFile == null || !zipFile.exists()) {
          errorResId = R.string.error_webpage_zip_not_found;
          return pageUrl;
        }

        // Dots are replaced, so intro.zip becomes intro_zip, used as both the folder name and the
        // marker file name.
        String folderName = zipPath.replace(".", "_");

        final File cacheDir = getCacheDir();

        final File targetFolder = new File(cacheDir, "extracted_resource");
        final File contentFolder = new File(targetFolder, folderName);

        // Marker file showing that this content was fully extracted
        final File markerFile = new File(contentFolder, folderName);

        final String unzipPath = contentFolder.getAbsolutePath() + File.separatorChar;

        // Set before extraction so the interceptor can check requests as soon as the page loads;
        // the canonical form matches the comparison in isLocalUrlAllowed.
        contentRoot = contentFolder.getCanonicalPath() + File.separator;


        // An existing folder without this zip's marker is treated as stale or partial, and the
        // whole extracted_resource folder is cleared, including other zips' content.
        if (targetFolder.exists() && !markerFile.exists()) {
          AppLog.debug("Clearing old extracted data.");
          FileUtils.deleteRecursively(targetFolder);
        }

        if (!markerFile.exists()) {
          AppLog.debug("Extracting webpage content.");
          fis = new FileInputStream(zipFile);
          FileUtils.unzipTo(fis, unzipPath);
          // The marker is created only after unzipTo returns, so an interrupted extraction leaves
          // no marker and is redone on the next open.
          markerFile.createNewFile();
        }

        File indexPage = new File(unzipPath, "index.html");

        if (indexPage.exists()) {
          pageUrl = indexPage.getAbsolutePath();
        } else {
          AppLog.warn("Index file missing for extracted content.");
          errorResId = R.string.error_missing_index;
          // Deleting the extraction also deletes the marker, so the next open extracts again.
          FileUtils.deleteRecursively(targetFolder);
        }

      } catch (IOException e) {
        AppLog.verbose(e, "IOException parsing epub");
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (IOException ex) {

          }
        }
      }
      return pageUrl;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      if (!TextUtils.isEmpty(result)) {
        String url = "file://" + result + (TextUtils.isEmpty(query) ? "" : "?" + query);
        AppLog.verbose("PageUrl: %s", url);
        webView.loadUrl(url);
      } else {
        // Error, abort.
        if (errorResId != null) {

          new AlertDialog.Builder(WebPageViewer.this)
              .setIcon(android.R.drawable.ic_dialog_alert)
              .setTitle(R.string.error_dialog_title)
              .setMessage(errorResId)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  finish();
                }
              })
              .create()
              .show();

        } else {
          Toast.makeText(WebPageViewer.this, "Failed to extract webpage, going back.", Toast.LENGTH_LONG).show();
          finish();
        }
      }
    }
  }
}
