/*
 * A WebView that hosts the game page and exposes a bridge object named "clientApp" to its scripts.
 * Script calls go through the inner bridge, which keeps Audio objects addressed by generated names
 * and forwards image, rating and purchase requests to the outer view. Loading a non-script URL
 * records it as the base for file paths and destroys all audio; activity lifecycle hooks notify
 * the page, pause audio or resume it. Results reach scripts asynchronously through
 * evaluateJavascript on the UI thread, and the purchase methods answer with fixed values.
 */
package com.peltaro.kisah;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class KisahAndroid extends WebView {
  private KisahAndroidJsObject jsObject;

  /**
   * Null when the view is built with a non-Activity context; only close checks for that, and every
   * other use assumes an Activity.
   */
  private Activity activity = null;

  /**
   * Last URL passed to loadUrl, javascript: URLs included; saveImage and shareImage resolve paths
   * against its directory.
   */
  private String url = "";

  public KisahAndroid(Context context) {
    super(context);
    init(context);
  }

  public KisahAndroid(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public KisahAndroid(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void init(Context context) {
    if (context instanceof Activity) {
      activity = (Activity)context;
    }

    // Object for making it possible to interact with the client app through JavaScript
    jsObject = new KisahAndroidJsObject(this);

    // Set up settings for the web view
    WebSettings settings = this.getSettings();
    settings.setAllowFileAccess(true);
    settings.setBuiltInZoomControls(false);
    settings.setDomStorageEnabled(true);
    settings.setJavaScriptEnabled(true);
    settings.setLoadsImagesAutomatically(true);
    settings.setSupportZoom(false);
    settings.setLoadWithOverviewMode(false);
    settings.setUseWideViewPort(false);
    this.setBackgroundColor(Color.BLACK); // Set background color to black

    // Only methods marked @JavascriptInterface on the bridge can be called by page scripts.
    this.addJavascriptInterface(jsObject, "clientApp");
    this.setOverScrollMode(OVER_SCROLL_NEVER);

    this.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // Log javascript `console.log` to Android LogCat
        Log.d("Kisah: ", message + " -- From line " + lineNumber + " of " + sourceID);
      }
    });

    // Clearing audio when a page starts also covers navigation that does not go through loadUrl,
    // such as links.
    this.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Destroy all audio elements when a new page starts loading
        jsObject.destroyAllAudio();
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Toast.makeText(activity, "Error: " + description, Toast.LENGTH_SHORT).show();
      }
    });
  }

  @Override
  public void loadUrl(String url) {
    this.url = url;

    // Call WebView's regular loadUrl method
    super.loadUrl(url);

    // Update url for JS Object
    if (!url.startsWith("javascript:")) {
      jsObject.setUrl(url);
      jsObject.destroyAllAudio();
    }
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    // Override onScrollChanged to make sure it doesn't scroll at all, no matter what it's tricked into trying to do.
    super.scrollTo(0, 0);
  }

  @Override
  public void destroy() {
    super.destroy();
    // Destroy all audio elements so they don't keep running after the activity has finished
    jsObject.destroyAllAudio();
  }

  public void close() {
    if (activity != null) {
      activity.finish();
    }
  }

  /**
   * Lets the page react through Kisah.Window.onClose before the activity goes to the background.
   */
  public void onActivityPause() {
    activity.runOnUiThread(new Runnable(){
      @Override
      public void run() {
        evaluateJavascript("Kisah.Window.onClose()", null);
      }
    });
  }

  public void onActivityStop() {
    // Paired with onActivityRestart: everything is paused here, and resume later restarts only
    // sounds not marked finished.
    jsObject.pauseAudio();
  }

  public void onActivityRestart() {
    jsObject.resumeAudio();
  }

  public void saveImage(String path) {
    String title = "";
    String message = "";
    try {
      String filename = path.substring(path.lastIndexOf("/") + 1);
      String decodedUrl = URLDecoder.decode(url, "UTF-8");
      File imgFile = resolveInside(decodedUrl.substring(0, decodedUrl.lastIndexOf("/")).replace("file://", ""), path);
      File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      File file = new File(picturesDir, filename);
      picturesDir.mkdirs();
      try (InputStream is = new FileInputStream(imgFile); OutputStream os = new FileOutputStream(file)) {
        // The whole file is read in one buffer sized by available().
        byte[] data = new byte[is.available()];
        is.read(data);
        os.write(data);
      }
      title = "Picture Saved";
      message = "The picture has been saved to your gallery.";
      // The scan makes the copy visible to gallery apps; its result is only logged.
      MediaScannerConnection.scanFile(activity, new String[] { file.toString() }, null,
        new MediaScannerConnection.OnScanCompletedListener() {
        public void onScanCompleted(String scannedPath, Uri uri) {
          Log.i("ExternalStorage", "Scanned " + scannedPath + ":");
          Log.i("ExternalStorage", "-> uri=" + uri);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      title = "Error";
      message = "Failed to save the picture.";
    }
    // The outcome dialog is shown whether the copy succeeded or failed.
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
      .setTitle(title)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
      });
    // Script calls arrive on a thread without a looper; dialogs must be shown on the UI thread.
    activity.runOnUiThread(new Runnable(){
      @Override
      public void run() {
        builder.show();
      }
    });
  }

  public void shareImage(String path) {
    try {
      String decodedUrl = URLDecoder.decode(url, "UTF-8");
      File imgFile = resolveInside(decodedUrl.substring(0, decodedUrl.lastIndexOf("/")).replace("file://", ""), path);
      String imgPath = imgFile.getPath();
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      MimeTypeMap mime = MimeTypeMap.getSingleton();
      // The MIME type comes from the text after the last dot of the resolved path.
      int dotPos = imgPath.lastIndexOf('.');
      String extension = imgPath.substring(dotPos + 1);
      String type = mime.getMimeTypeFromExtension(extension);
      shareIntent.setType(type);
      Uri imageUri = Uri.fromFile(imgFile);
      shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
      activity.startActivity(Intent.createChooser(shareIntent, "Share"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same containment rule as in Audio: resolved paths must stay inside the page's directory or an
   * IOException is thrown.
   */
  private static File resolveInside(String baseDir, String path) throws IOException {
    File base = new File(baseDir).getCanonicalFile();
    File target = new File(base, path).getCanonicalFile();
    String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
    if (!target.getPath().startsWith(prefix)) {
      throw new IOException("Path outside of base directory: " + path);
    }
    return target;
  }

  public void openPlayStore() {
    // Tries the market: scheme first and falls back to the web store page when no app handles it.
    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    try {
      activity.startActivity(goToMarket);
    } catch (ActivityNotFoundException e) {
      activity.startActivity(new Intent(Intent.ACTION_VIEW,
        Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }
  }

  public void askToRate(final String appTitle) {
    // The dialog is built on the calling thread but shown on the UI thread; Yes opens the store
    // page.
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
      .setTitle(appTitle)
      .setMessage("Rate " + appTitle + " on Play Store?")
      .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          openPlayStore();
        }
      })
      .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // do nothing
        }
      });
    activity.runOnUiThread(new Runnable(){
      @Override
      public void run() {
        builder.show();
      }
    });
  }

  /**
   * The result is placed inside a single-quoted JavaScript string literal.
   */
  private void invokeIapCallback(final String result) {
    activity.runOnUiThread(new Runnable(){
      @Override
      public void run() {
        evaluateJavascript("Kisah.Iap.nativeCallback('" + result + "')", null);
      }
    });
  }

  public void getIapPrice(String sku) {
    // Always answers with the same fixed price string.
    invokeIapCallback("$2.99");
  }

  public void hasPurchasedIap(String sku) {
    // Always answers "0".
    invokeIapCallback("0");
  }

  public void purchaseIap(String sku) {
    invokeIapCallback("0");
  }

  public void restoreIap(String sku) {
    invokeIapCallback("0");
  }

  /**
   * An inner class, so it can reach the outer activity field and pass it to each Audio.
   */
  private class KisahAndroidJsObject {
    private KisahAndroid clientApp;
    private List<Audio> audioList;
    /**
     * Only ever grows, so generated names stay unique even after sounds are destroyed or cleared.
     */
    private int counter = 0;
    /**
     * Copied into each new Audio at creation; loadUrl destroys all existing audio whenever it
     * changes this.
     */
    private String url = "";

    public KisahAndroidJsObject(KisahAndroid app) {
      clientApp = app;
      audioList = new ArrayList<Audio>();
    }

    public void setUrl(String newUrl) {
      url = newUrl;
    }

    @JavascriptInterface
    public synchronized String createAudio() {
      String name = "__kisah_audio" + counter;
      Audio audio = new Audio(name, clientApp, url, activity);
      audioList.add(audio);
      counter++;
      return name;
    }

    /**
     * Linear search by name; returns null for an unknown or destroyed name.
     */
    private synchronized Audio findAudio(String name) {
      Audio audio = null;
      for (int i = 0; i < audioList.size(); i++) {
        audio = audioList.get(i);
        if (audio.getName().equals(name)) {
          return audio;
        }
      }
      return null;
    }

    @JavascriptInterface
    public synchronized void destroyAudio(String name) {
      for (int i = 0; i < audioList.size(); i++) {
        if (audioList.get(i).getName().equals(name)) {
          audioList.get(i).destroy();
          audioList.remove(i);
        }
      }
    }

    /**
     * Releases every player before clearing, so no native player survives removal from the list.
     */
    public synchronized void destroyAllAudio() {
      for (int i = 0; i < audioList.size(); i++) {
        audioList.get(i).destroy();
      }
      audioList.clear();
    }

    public synchronized void pauseAudio() {
      for (int i = 0; i < audioList.size(); i++) {
        audioList.get(i).pause();
      }
    }

    public synchronized void resumeAudio() {
      for (int i = 0; i < audioList.size(); i++) {
        audioList.get(i).resume();
      }
    }

    @JavascriptInterface
    public void close() {
      destroyAllAudio();
      clientApp.close();
    }

    @JavascriptInterface
    public void Audio_play(String name) {
      Audio audio = findAudio(name);
      if (audio != null) {
        audio.play();
      }
    }

    @JavascriptInterface
    public void Audio_pause(String name) {
      Audio audio = findAudio(name);
      if (audio != null) {
        audio.pause();
      }
    }

    @JavascriptInterface
    public void Audio_stop(String name) {
      Audio audio = findAudio(name);
      if (audio != null) {
        audio.stop();
      }
    }

    @JavascriptInterface
    public void Audio_setSource(String name, String source) {
      Audio audio = findAudio(name);
      if (audio != null) {
        audio.setSource(source);
      }
    }

    @JavascriptInterface
    public String Audio_getSource(String name) {
      Audio audio = findAudio(name);
      // Null for an unknown name; the volume and loop getters below instead return 1 and false,
      // matching a fresh Audio.
      return (audio != null) ? audio.getSource() : null;
    }

    @JavascriptInterface
    public void Audio_setVolume(String name, float volume) {
      Audio audio = findAudio(name);
      if (audio != null) {
        audio.setVolume(volume);
      }
    }

    @JavascriptInterface
    public float Audio_getVolume(String name) {
      Audio audio = findAudio(name);
      return (audio != null) ? audio.getVolume() : 1;
    }

    @JavascriptInterface
    public void Audio_enableLoop(String name) {
      Audio audio = findAudio(name);
      if (audio != null) {
        audio.enableLoop();
      }
    }

    @JavascriptInterface
    public void Audio_disableLoop(String name) {
      Audio audio = findAudio(name);
      if (audio != null) {
        audio.disableLoop();
      }
    }

    @JavascriptInterface
    public boolean Audio_loopIsEnabled(String name) {
      Audio audio = findAudio(name);
      return (audio != null) ? audio.loopIsEnabled() : false;
    }

    @JavascriptInterface
    public void saveImage(String path) {
      clientApp.saveImage(path);
    }

    @JavascriptInterface
    public void shareImage(String path) {
      clientApp.shareImage(path);
    }

    @JavascriptInterface
    public void openAppStore() {
      clientApp.openPlayStore();
    }

    @JavascriptInterface
    public void askToRate(String appTitle) {
      clientApp.askToRate(appTitle);
    }

    @JavascriptInterface
    public void getIapPrice(String sku) {
      clientApp.getIapPrice(sku);
    }

    @JavascriptInterface
    public void hasPurchasedIap(String sku) {
      clientApp.hasPurchasedIap(sku);
    }

    @JavascriptInterface
    public void purchaseIap(String sku) {
      clientApp.purchaseIap(sku);
    }

    @JavascriptInterface
    public void restoreIap(String sku) {
      clientApp.restoreIap(sku);
    }
  }
}
