/*
 * Shows a splash screen with two text lines in custom asset fonts, then after a fixed delay opens
 * MainActivity and closes itself.
 */
package com.bridelin.mauritius.eduapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class SplashActivity extends AppCompatActivity {

  // Set the duration of the splash screen
  private final int delayMillis = 2500;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);

    // Each line gets its own font loaded from the app's assets, so these names must match files
    // under assets/fonts.
    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/DUFFYSCRIPT_REGULAR.OTF");
    TextView line1 = (TextView) findViewById(R.id.line1);
    line1.setTypeface(tf);

    tf = Typeface.createFromAsset(getAssets(), "fonts/RALEWAY_REGULAR_0.TTF");
    TextView line2 = (TextView) findViewById(R.id.line2);
    line2.setTypeface(tf);

    // Handler to delay execution of Runnable
    new Handler().postDelayed(new Runnable(){
      @Override
      public void run() {
        /* Intent is used to switch from SplashActivity to MainActivity */
        Intent mainIntent = new Intent(SplashActivity.this,
            MainActivity.class);
        SplashActivity.this.startActivity(mainIntent);
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        SplashActivity.this.finish();
      }
    }, delayMillis);

  }
}
