/*
 * Robolectric test that MainActivity loads the asset index page when the intent has no data and
 * the intent's URI otherwise, registers the clientApp bridge, and evaluates Kisah.Window.onClose()
 * when paused. page is shared with ClientAppTest to reach the view.
 */
package com.peltaro.kisah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsOnThePackagedPageOrTheIntentsPage() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    ShadowWebView view = shadowOf(page(controller.get()));
    assertEquals("file:///android_asset/index.html", view.getLastLoadedUrl());
    assertNotNull(view.getJavascriptInterface("clientApp"));

    // Pausing is passed on to the view, whose last script is then the close notice.
    controller.pause();
    assertEquals("Kisah.Window.onClose()", view.getLastEvaluatedJavascript());

    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/story/page.html"));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    assertEquals("file:///sdcard/story/page.html", shadowOf(page(activity)).getLastLoadedUrl());
  }

  /**
   * setContentView puts the view as the single child of the content frame, so index 0 is it.
   */
  static WebView page(MainActivity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }
}
