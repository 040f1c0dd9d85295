/*
 * Tests WebPageViewer, started by intent with a zip file name, a query and a header name:
 * extraction into the cache, the URL loaded, which requests are blocked, error dialogs, and, for
 * it and EpubViewer, the back key during fullscreen video. setUp makes AsyncTasks run inline and
 * grants permissions, so extraction ends before start() returns.
 */
package com.bridelin.mauritius.eduapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private static WebPageViewer open(String zip) {
        return TestSupport.start(WebPageViewer.class, new Intent().putExtra("zipFile", zip)
                .putExtra("query", "view=webpageFull&pageName=Fractions").putExtra("name", "Fractions")).get();
    }

    /**
     * Reads the message view of the latest dialog; with no dialog shown this throws
     * NullPointerException.
     */
    private static String errorShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestSupport.grantPermissions();
    }

    @Test
    public void zipIsExtractedOnceAndItsIndexShownWithTheQueryOtherFilesBlocked() throws Exception {
        TestSupport.writeZip("fractions.zip", "index.html", "<video></video>", "media/clip.txt", "clip");
        WebPageViewer viewer = open("fractions.zip");
        // The folder name comes from the zip name with the dot turned into an underscore:
        // fractions.zip gives fractions_zip.
        File content = new File(viewer.getCacheDir(), "extracted_resource/fractions_zip");
        assertTrue(new File(content, "fractions_zip").exists());
        assertTrue(new File(content, "media/clip.txt").exists());
        assertEquals("Fractions", TestSupport.text(viewer, R.id.header));
        WebView webView = viewer.findViewById(R.id.webView);
        // The query is appended after "?" to the file URL of the extracted index.html.
        assertEquals("file://" + content.getAbsolutePath() + "/index.html?view=webpageFull&pageName=Fractions",
                shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // null lets the WebView load the file itself, so files inside the content folder are
        // allowed.
        assertNull(client.shouldInterceptRequest(webView, "file://" + content.getAbsolutePath() + "/media/clip.txt"));
        // A path climbing out with "../" gets an empty response of 0 bytes instead.
        assertEquals(0, client.shouldInterceptRequest(webView, "file://" + content.getAbsolutePath() + "/../x.db")
                .getData().available());
    }

    @Test
    public void aMissingZipOrIndexShowsItsErrorDialog() throws Exception {
        // decimals.zip was never written, so the zip-not-found message is expected.
        WebPageViewer viewer = open("decimals.zip");
        assertEquals(viewer.getString(R.string.error_webpage_zip_not_found), errorShown());

        TestSupport.writeZip("empty.zip", "page.html", "<p>no index</p>");
        // A zip without index.html gives the missing-index message; the first viewer is reused
        // only to look up strings.
        open("empty.zip");
        assertEquals(viewer.getString(R.string.error_missing_index), errorShown());
    }

    private static void backLeavesFullscreenFirst(Activity viewer) {
        WebView webView = viewer.findViewById(R.id.webView);
        View video = new View(viewer);
        // A fresh View and a callback that does nothing stand in for the page asking to go
        // fullscreen.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> { });
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.videoLayout).getVisibility());
        assertNotNull(video.getParent());

        // The first back must leave fullscreen without finishing; only the second back finishes
        // the activity.
        viewer.onBackPressed();
        assertFalse(viewer.isFinishing());
        assertEquals(View.GONE, viewer.findViewById(R.id.videoLayout).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.mainLayout).getVisibility());
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void fullscreenVideoInBothViewersIsLeftByTheFirstBack() throws Exception {
        TestSupport.writeZip("fractions.zip", "index.html", "<video></video>");
        backLeavesFullscreenFirst(open("fractions.zip"));
        // Rewrites algebra.epub with a new pub-id before the EPUB viewer opens it.
        TestSupport.writeBook("algebra.epub");
        backLeavesFullscreenFirst(EpubTest.open("algebra.epub").get());
    }
}
