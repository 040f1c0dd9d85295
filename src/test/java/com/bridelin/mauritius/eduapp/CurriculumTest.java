/*
 * Robolectric tests of the curriculum screen: the permission request, the local page and its
 * JavaScript bridge, how tapped links are routed to the viewers, and FileLocator's lookup and
 * decryption. TestSupport grants permissions, starts activities and places files on the emulated
 * SD card.
 */
package com.bridelin.mauritius.eduapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.bridelin.mauritius.eduapp.files.FileLocator;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CurriculumTest {

    /**
     * The JSON the bridge is expected to return once the curriculum.enc test resource is
     * decrypted: one book link and one zip link with view and page parameters.
     */
    private static final String CURRICULUM = "[{\"name\": \"Algebra\", \"href\": \"books/algebra.epub\"}, "
            + "{\"name\": \"Fractions\", \"href\": \"books/fractions.zip?view=webpageFull&pageName=Fractions\"}]";

    private MainActivity start() {
        // Permissions are granted before the activity starts, so it goes straight to loading the
        // curriculum page.
        TestSupport.grantPermissions();
        return TestSupport.start(MainActivity.class, null).get();
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    @Test
    public void grantedPermissionsShowTheCurriculumPageDeniedOnesCloseTheScreen() {
        // Without granted permissions, setup leads the activity to request them. The test then
        // replays a denial with request code 111.
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        denied.onRequestPermissionsResult(111, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Required permissions not granted, cannot continue.", ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
        // After a denial the activity shows the toast, finishes and never loads a page.
        assertNull(web(denied).getLastLoadedUrl());

        MainActivity granted = start();
        assertEquals("file:///android_asset/www/index.html", web(granted).getLastLoadedUrl());
        // The page reaches the bridge under the name androidJs.
        assertTrue(web(granted).getJavascriptInterface("androidJs") instanceof CurriculumBridge);
    }

    @Test
    public void bridgeReadsTheDecryptedCurriculumOrGivesTheErrorJson() throws Exception {
        CurriculumBridge bridge = (CurriculumBridge) web(start()).getJavascriptInterface("androidJs");
        // Before the file is on the SD card, the bridge returns an error JSON instead of throwing.
        assertEquals("{\"error\": \"Unable to read the curriculum file from sd card\"}", bridge.readCurriculum());

        try (InputStream in = getClass().getResourceAsStream("/curriculum.enc")) {
            // REPLACE_EXISTING lets the copy overwrite a file that is already there.
            Files.copy(in, TestSupport.sdFile("curriculum.enc").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(CURRICULUM, bridge.readCurriculum());
    }

    @Test
    public void booksOpenTheReaderZipsTheWebPageViewerOtherLinksNothing() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);

        web.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/www/books/algebra.epub");
        Intent epub = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpubViewer.class.getName(), epub.getComponent().getClassName());
        // A book link passes the whole URL, unchanged, as the "book" extra.
        assertEquals("file:///android_asset/www/books/algebra.epub", epub.getStringExtra("book"));

        web.getWebViewClient().shouldOverrideUrlLoading(webView,
                "file:///android_asset/www/books/fractions.zip?view=webpageFull&pageName=Fractions");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPageViewer.class.getName(), page.getComponent().getClassName());
        assertEquals("fractions.zip", page.getStringExtra("zipFile"));
        // A zip link is split into the file name, the raw query, and the view and pageName
        // parameters.
        assertEquals("view=webpageFull&pageName=Fractions", page.getStringExtra("query"));
        assertEquals("webpageFull", page.getStringExtra("view"));
        assertEquals("Fractions", page.getStringExtra("name"));
        web.getWebViewClient().shouldOverrideUrlLoading(webView,
                "file:///android_asset/www/books/fractions.zip?view=webpageFull&pageName=Halves/Quarters");
        assertEquals("fractions.zip", shadowOf(activity).getNextStartedActivity().getStringExtra("zipFile"));

        web.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/www/other/algebra.epub");
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/www/books/notes.txt");
        // Each call to getNextStartedActivity consumes one intent, so null here shows that neither
        // the folder outside books nor the .txt link started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void locateFindsOnlyExistingFilesAndDecryptRefusesForeignText() throws Exception {
        assertNull(FileLocator.locate(RuntimeEnvironment.getApplication(), "mauritius_bridelin", "x.epub"));
        // sdFile must name the same file that locate finds under this folder, or the equality
        // check fails.
        TestSupport.sdFile("x.epub").createNewFile();
        assertEquals(TestSupport.sdFile("x.epub"),
                FileLocator.locate(RuntimeEnvironment.getApplication(), "mauritius_bridelin", "x.epub"));

        // Base64 text that is not ciphertext for this key and seed must make decrypt throw.
        assertThrows(Exception.class, () -> FileLocator.decrypt("REPLACE_WITH_KEY", "REPLACE_WITH_SEED", "bm90IGVuY3J5cHRlZA=="));
        // A real ciphertext opened with a different key must also throw rather than return text.
        assertThrows(Exception.class, () -> FileLocator.decrypt("other key", "REPLACE_WITH_SEED",
                "RFLw8tCU6WtBBiTQXcy5nDwQkyEcIL/mQp/OYa7AHPe7G85toJD/3GILIlimKT8eOYtRAnZY4XrmepIte0Xdt27pniLw938/mqntnM2ELqQgAToNm7GIeZU4zrw2WT2KPGRDMPtZrDmFV6g4VQWrmwC2KULc1ZGSuMOM6GySncpW2qMnjKIWgPvZPRvsx3wk"));
    }
}
