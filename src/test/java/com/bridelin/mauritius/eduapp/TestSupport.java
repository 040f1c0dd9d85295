/*
 * Helpers the other tests share: files and zips in a folder on Robolectric's external storage, a
 * generated three-chapter EPUB, permission grants, and starting activities or opening dialogs,
 * each followed by draining the main looper so posted work has run before the caller asserts.
 */
package com.bridelin.mauritius.eduapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Content on the SD card, permissions granted the way a user grants them, and activities started
 * by intent.
 */
class TestSupport {

    static File sdFile(String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), "mauritius_bridelin");
        // mkdirs on every call is harmless when the folder already exists.
        folder.mkdirs();
        return new File(folder, name);
    }

    /** Writes a zip of name/content pairs to the SD card folder. */
    static File writeZip(String zipName, String... entries) throws IOException {
        File file = sdFile(zipName);
        // The try-with-resources closes the zip, writing its directory, before the file is
        // returned and read.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come as name, content pairs; an odd count fails with
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** The last book's pub-id, new for each book as the app's database outlives a test. */
    static String pubId;

    /** A small EPUB 3 book of three chapters, the word "triangle" in the first two. */
    static File writeBook(String name) throws IOException {
        // nanoTime gives each written book a new pub-id; the static field is overwritten on every
        // call, so it always holds the last book's.
        pubId = "urn:" + System.nanoTime();
        // container.xml points at OEBPS/book.opf; the spine orders c1, c2, c3 and nav.xhtml titles
        // them Numbers, Shapes and Sums, the group headers SearchTest expects.
        return writeZip(name,
                "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/book.opf\"/></rootfiles></container>",
                "OEBPS/book.opf", "<package><metadata><dc:title id=\"title\">Algebra Basics</dc:title>"
                        + "<dc:identifier id=\"pub-id\">" + pubId + "</dc:identifier></metadata><manifest>"
                        + "<item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\"/><item id=\"c1\" href=\"text/one.xhtml\"/>"
                        + "<item id=\"c2\" href=\"text/two.xhtml\"/><item id=\"c3\" href=\"text/three.xhtml\"/></manifest>"
                        + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/><itemref idref=\"c3\"/></spine></package>",
                "OEBPS/nav.xhtml", "<html><body><nav><ol><li><a href=\"text/one.xhtml\">Numbers</a></li>"
                        + "<li><a href=\"text/two.xhtml\">Shapes</a></li><li><a href=\"text/three.xhtml\">Sums</a></li></ol></nav></body></html>",
                "OEBPS/text/one.xhtml", "<html><body><p>Count to ten, then draw a Triangle.</p></body></html>",
                "OEBPS/text/two.xhtml", "<html><body><p>A triangle has three sides.</p></body></html>",
                "OEBPS/text/three.xhtml", "<html><body><p>Two and two make four.</p></body></html>");
    }

    /** Book tasks run at once, permissions granted, algebra.epub on the SD card. */
    static void setUpBook() throws IOException {
        // Runnable::run makes every AsyncTask run at once on the calling thread; a later
        // overrideExecutor call replaces this.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        grantPermissions();
        writeBook("algebra.epub");
    }

    static void grantPermissions() {
        // Grants on the application's shadow, so the app's permission checks pass without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup() takes the activity through to resumed and visible; idling afterwards runs what
        // those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static DialogFragment clickForDialog(AppCompatActivity activity, int buttonId, String tag) {
        // Idling after the click lets the fragment transaction commit; without a dialog of that
        // tag the result is null.
        activity.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
