/*
 * Wraps one MediaPlayer as a sound that page scripts control. setSource builds and prepares a
 * fresh player, either from the app's assets or from a file beside the page, and play restarts it
 * from the beginning. When playback completes, the script is notified on the UI thread. Volume and
 * looping are kept in fields so they outlive a replaced player and are applied to each new one.
 * The hasFinishedPlaying flag is shared by play, stop, the completion listener and setSource, and
 * it decides whether resume may restart playback after the activity returns.
 */
package com.peltaro.kisah;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

public class Audio {
  /**
   * Null until setSource succeeds, and null again after destroy or a failed load; every method
   * that touches it checks for null first.
   */
  private MediaPlayer player = null;
  private String source;
  /**
   * Set when playback completes, on stop, and right after a load; cleared only by play, and read
   * only by resume.
   */
  private boolean hasFinishedPlaying = false;
  private boolean isLooping = false;
  private float volume = 1;
  private String name;
  private WebView webView;
  /**
   * The page URL this sound was created for; its scheme picks the loading branch in setSource and
   * its directory is the base for relative sources.
   */
  private String webViewUrl;
  private Activity activity;

  public Audio (String audioName, WebView view, String url, Activity act) {
    name = audioName;
    webView = view;
    webViewUrl = url;
    activity = act;
  }

  public String getName () {
    return name;
  }

  /**
   * Attached only while looping is off, because a looping player never completes.
   */
  private final MediaPlayer.OnCompletionListener callback = new MediaPlayer.OnCompletionListener() {
    @Override
    public void onCompletion(MediaPlayer mp) {
      hasFinishedPlaying = true;
      invokeCallback();
    }
  };

  /**
   * Completion and bridge calls do not arrive on the UI thread, but WebView methods must run
   * there, hence runOnUiThread.
   */
  private void invokeCallback() {
    activity.runOnUiThread(new Runnable(){
      @Override
      public void run() {
        webView.evaluateJavascript("__kisah_audio_callback()", null);
      }
    });
  }

  /**
   * Rewinds before starting, so play after pause restarts rather than continues; without a loaded
   * player it fires the callback at once so a script waiting for the end is still notified.
   */
  public void play() {
    if (player != null) {
      player.seekTo(0);
      player.start();
      hasFinishedPlaying = false;
    } else {
      invokeCallback();
    }
  }

  public void pause() {
    if (player != null) {
      player.pause();
    }
  }

  public void resume() {
    // Keeps a sound that ended, was stopped or was never played from starting when the activity
    // comes back.
    if (hasFinishedPlaying) return; // Already finished playing!
    if (player != null) {
      player.start();
    }
  }

  /**
   * Pause plus rewind acts as a stop that keeps the player prepared, so play works again without
   * reloading.
   */
  public void stop() {
    if (player != null) {
      player.pause();
      player.seekTo(0);
      hasFinishedPlaying = true;
    }
  }

  public void setSource(String sourceName) {
    // Releases the old native player first so each Audio holds at most one.
    if (player != null) {
      player.release();
      player = null;
    }

    try {
      player = new MediaPlayer();
      player.setVolume(volume, volume);
      player.setLooping(isLooping);
      source = sourceName;
      // Asset pages open the source name relative to the assets root through a file descriptor.
      if (webViewUrl.startsWith("file:///android_asset/")) { // Load from assets folder
        AssetManager assets = this.activity.getAssets();
        AssetFileDescriptor afd = assets.openFd(sourceName);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      } else { // Load from external storage
        String url = URLDecoder.decode(webViewUrl, "UTF-8");
        String fullPath = resolveInside(url.substring(0, url.lastIndexOf("/")).replace("file://", ""), sourceName).getPath();
        player.setDataSource(fullPath);
      }
      if (!isLooping) { // If it's looping, will never trigger completion event, so don't add handler
        player.setOnCompletionListener(callback);
      }
      player.prepare();
      hasFinishedPlaying = true; // Not played yet, so an activity restart must not start it
    } catch (Exception e) {
      e.printStackTrace();
      if (player != null) {
        player.release();
        player = null;
      }
    }
  }

  /**
   * Both paths are made canonical so ".." and links are resolved before the prefix test; the
   * trailing separator keeps "/a/bc" from passing as inside "/a/b".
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

  public String getSource() {
    return source;
  }

  public void setVolume(float newVolume) {
    volume = newVolume;
    if (player != null) {
      player.setVolume(newVolume, newVolume);
    }
  }

  public float getVolume() {
    return volume;
  }

  public void enableLoop () {
    isLooping = true;
    if (player != null) {
      player.setLooping(true);
      player.setOnCompletionListener(null);
    }
  }

  public void disableLoop () {
    isLooping = false;
    if (player != null) {
      player.setLooping(false);
      player.setOnCompletionListener(callback); // Add callback
    }
  }

  public boolean loopIsEnabled () {
    return isLooping;
  }

  /**
   * After this the object acts as unloaded until setSource is called again; repeat calls do
   * nothing.
   */
  public void destroy() {
    if (player != null) {
      player.release();
    }
    player = null;
  }

}
