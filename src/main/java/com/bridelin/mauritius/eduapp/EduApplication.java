/*
 * Sets up the app-wide DatabaseAdapter with the application context and the name "epub" when the
 * process starts.
 */
package com.bridelin.mauritius.eduapp;

import android.app.Application;

import com.bridelin.mauritius.eduapp.storage.DatabaseAdapter;

public class EduApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    DatabaseAdapter.initialize(getApplicationContext(), "epub");
  }
}
