/*
 * Creates one KisahAndroid view, makes it the whole screen, and loads either the launching
 * intent's data URI or the packaged index page into it. Pause, stop, restart and destroy are then
 * passed on to that view.
 */
package com.peltaro.kisah;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

/**
 * The start: shows the page named by the launching intent's data, or else the packaged page.
 */
public class MainActivity extends Activity {
  private KisahAndroid kisah;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    kisah = new KisahAndroid(this);
    setContentView(kisah);
    // A plain launch such as new Intent() has null data, which selects the asset page.
    Uri page = getIntent().getData();
    kisah.loadUrl(page != null ? page.toString() : "file:///android_asset/index.html");
  }

  @Override
  protected void onPause() {
    super.onPause();
    kisah.onActivityPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    kisah.onActivityStop();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    kisah.onActivityRestart();
  }

  @Override
  protected void onDestroy() {
    // The view is destroyed before the activity's own teardown runs.
    kisah.destroy();
    super.onDestroy();
  }
}
