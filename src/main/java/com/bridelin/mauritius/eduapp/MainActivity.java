/*
 * Hosts the app's main web page in a WebView and turns taps on book links into native viewers.
 * onCreate shows the layout and, on Android M and later, asks for internet and external storage
 * permissions. The WebView is loaded only once those are held, either directly from onCreate or
 * later from onRequestPermissionsResult. The page gets a CurriculumBridge under the name
 * androidJs. Links containing www/books are routed to EpubViewer or WebPageViewer, with the book
 * path, query and page name passed as extras.
 */
package com.bridelin.mauritius.eduapp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import logging.core.AppLog;

public class MainActivity extends AppCompatActivity {

  private WebView webView;

  private void loadWebView() {

    webView = (WebView) findViewById(R.id.webView);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new CurriculumBridge(webView.getContext()), "androidJs");
    webView.loadUrl("file:///android_asset/www/index.html");
    webView.setWebViewClient(new WebViewClient() {
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains("www/books")) {
          Intent intent = null;
          // q marks where the path ends. For
          // .../www/books/intro.zip?view=webpageFull&pageName=Intro it is the index of '?', giving
          // query 'view=webpageFull&pageName=Intro' and zipFile 'intro.zip'. Without '?' q is the
          // length, query is empty and zipFile is the last path segment.
          int q = url.length();
          if (url.contains("?")) {
            q = url.indexOf("?");
          }
          String query = url.substring(url.length() == q ? url.length() : q + 1);
          String zipFile = url.substring(url.lastIndexOf("/", q) + 1, q);

          UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
          // Unregistered parameters such as view are kept so getValue can return them; pageName is
          // registered so that spaces in it are allowed.
          sanitizer.setAllowUnregisteredParamaters(true);
          sanitizer.registerParameter("pageName", UrlQuerySanitizer.getSpaceLegal());
          sanitizer.parseUrl(url);

          String viewParam = sanitizer.getValue("view");
          String name = sanitizer.getValue("pageName");

          AppLog.debug("Query: %s; View: %s; name: %s", query, viewParam, name);

          // Either an explicit view parameter or the file extension picks the viewer, and a URL
          // containing .epub opens EpubViewer even when view says webpageFull.
          if ("epub".equals(viewParam) || url.contains(".epub")) {
            intent = new Intent(getApplicationContext(), EpubViewer.class);
            intent.putExtra("book", url.substring(0, q));
          } else if ("webpageFull".equals(viewParam) || url.contains(".zip")) {
            intent = new Intent(getApplicationContext(), WebPageViewer.class);
            intent.putExtra("zipFile", zipFile);
            intent.putExtra("query", query);
            intent.putExtra("view", viewParam);
            intent.putExtra("name", name);
          }
          if (intent != null)  {
            startActivity(intent);
          } else {
            AppLog.warn("Unable to determine activity for content at url %s", url);
          }
        }

        // Returning true for every URL stops the WebView from navigating on its own, so links
        // outside www/books do nothing.
        return true;
      }
    });
  }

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
      // Request code 111 is matched in onRequestPermissionsResult; returning false makes onCreate
      // wait for that callback before loading.
      ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String [permissionsNeeded.size()]), 111);
      granted = false;
    }

    return granted;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    boolean permissionsGranted = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      permissionsGranted = checkAndRequestPermissions();
    }

    if (permissionsGranted) {
      loadWebView();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 111) {
      boolean permsGranted = true;
      // A single denied result fails the whole request, while an empty result array leaves
      // permsGranted true.
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          permsGranted = false;
        }
      }
      if (permsGranted) {
        loadWebView();
      } else {
        Toast.makeText(this, "Required permissions not granted, cannot continue.", Toast.LENGTH_LONG).show();
        AppLog.debug("Permissions not granted.");
        finish();
      }
    }
  }
}
