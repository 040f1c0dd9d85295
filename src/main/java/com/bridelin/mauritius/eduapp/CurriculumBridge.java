/*
 * Exposes one JavaScript-callable method that locates the encrypted curriculum file through
 * FileLocator, reads it and returns the decrypted text to the page.
 */
package com.bridelin.mauritius.eduapp;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;

import com.bridelin.mauritius.eduapp.files.FileLocator;
import com.bridelin.mauritius.eduapp.files.FileUtils;

public class CurriculumBridge extends AppCompatActivity {

  Context context;

  CurriculumBridge(Context c) {
    context = c;
  }

  @JavascriptInterface
  public String readCurriculum() {
    // This error object is returned when locating, reading or decrypting throws, so the caller
    // gets JSON instead of an exception.
    String curriculum = "{\"error\": \"Unable to read the curriculum file from sd card\"}";
    try {
      curriculum = FileLocator.decrypt("REPLACE_WITH_KEY", "REPLACE_WITH_SEED",
          FileUtils.readFile(FileLocator.locate(context, "mauritius_bridelin", "curriculum.enc")));
    } catch (Exception e) {
    }

    return curriculum;
  }
}
