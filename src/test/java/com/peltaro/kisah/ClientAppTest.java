/*
 * Robolectric tests that call the clientApp JavaScript bridge by reflection, as a page script
 * would. They check the effects: scripts the view evaluates, dialogs, toasts, started intents and
 * files written. Each test starts MainActivity through start, either on a page inside a temporary
 * folder or on the packaged page, then creates sounds by name and calls the Audio_ methods with
 * that name. Sounds play from ShadowMediaPlayer entries registered beforehand, and idling the main
 * looper lets a started sound finish so its end callback script appears. Lifecycle steps go
 * through the activity controller so their effect on sounds can be checked.
 */
package com.peltaro.kisah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Calls clientApp as a page's script would, on the view that MainActivity shows. */
@RunWith(RobolectricTestRunner.class)
public class ClientAppTest {
  /**
   * The script the view is expected to evaluate when a sound ends, or at once when it cannot play.
   */
  private static final String CALLBACK = "__kisah_audio_callback()";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private ActivityController<MainActivity> controller;
  private WebView view;

  /**
   * setup runs create, start and resume; page then finds the view MainActivity set as its content.
   */
  private void start(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    view = MainActivityTest.page(controller.get());
  }

  /** Starts on a page in the test's folder, the folder its sounds and images are read from. */
  private void startOnStorage() {
    // page.html itself is never written; only its folder, story, matters, since sources are
    // resolved against it.
    start(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + folder.getRoot() + "/story/page.html")));
  }

  /** A file beside the page; "../NAME" puts it outside the page's folder. */
  private File file(String name) throws Exception {
    // getCanonicalFile resolves "..", so "../x.ogg" becomes x.ogg directly in the temporary
    // folder, outside story. The three bytes are what the saveImage copy is checked against.
    File file = new File(folder.getRoot(), "story/" + name).getCanonicalFile();
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    return file;
  }

  /** A sound beside the page that the player can open. */
  private void sound(String name) throws Exception {
    // MediaInfo(100, 0) gives a 100 ms sound with no preparation delay, so a started sound ends
    // once the looper idles.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(name).getPath()), new MediaInfo(100, 0));
  }

  /**
   * Picks a public method by name, argument count and the JavascriptInterface annotation, since
   * only annotated methods are exposed to scripts. The first match found is invoked, so methods
   * with equal name and count are not told apart; boxed arguments such as 0.5f are unboxed by
   * invoke.
   */
  private Object call(String name, Object... args) throws Exception {
    Object clientApp = shadowOf(view).getJavascriptInterface("clientApp");
    for (Method method : clientApp.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length
          && method.isAnnotationPresent(JavascriptInterface.class)) {
        // Lets invoke succeed even when the bridge's class itself is not public.
        method.setAccessible(true);
        return method.invoke(clientApp, args);
      }
    }
    // Reached when no annotated method has this name and parameter count.
    throw new NoSuchMethodException(name);
  }

  /** Calls as the page's script does, on the bridge's own thread, which has no looper. */
  private void callFromScript(String name, Object... args) throws Exception {
    // get rethrows a failure inside the call as ExecutionException, so bridge errors still fail
    // the test.
    FutureTask<Object> script = new FutureTask<>(() -> call(name, args));
    new Thread(script).start();
    script.get();
    // Runs what the bridge posted to the main looper, such as showing a dialog.
    idle();
  }

  /** A sound the page creates and points at its source; returns its name. */
  private String audio(String source) throws Exception {
    // The returned name is what every later Audio_ call uses to address this sound.
    String name = (String) call("createAudio");
    call("Audio_setSource", name, source);
    return name;
  }

  private String lastScript() {
    return shadowOf(view).getLastEvaluatedJavascript();
  }

  private static void idle() {
    // One second of looper time is well past the 100 ms given to each sound, so any playing sound
    // ends.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private Intent nextStarted() {
    return shadowOf(controller.get()).getNextStartedActivity();
  }

  @Test
  public void soundBesideAStoragePagePlaysPausesAndCallsBackWhenItEnds() throws Exception {
    startOnStorage();
    sound("a.ogg");
    String name = audio("a.ogg");
    assertEquals("a.ogg", call("Audio_getSource", name));

    // Pausing right after play keeps the sound from ending while the looper idles, so no callback
    // script is evaluated yet.
    call("Audio_play", name);
    call("Audio_pause", name);
    idle();
    assertNull(lastScript());
    // Playing again resumes the sound; after idling it ends and calls back.
    call("Audio_play", name);
    idle();
    assertEquals(CALLBACK, lastScript());
  }

  @Test
  public void soundOutsideThePageOrMissingCallsBackAtOnce() throws Exception {
    startOnStorage();
    sound("../x.ogg");
    String name = (String) call("createAudio");
    // x.ogg is registered with the player but lies outside story, and missing.ogg does not exist;
    // both call back without any idling.
    for (String source : new String[] {"../x.ogg", "missing.ogg"}) {
      controller.pause(); // asks for another script, so each call back is seen anew
      call("Audio_setSource", name, source);
      call("Audio_play", name);
      assertEquals(source, CALLBACK, lastScript());
    }
  }

  @Test
  public void soundOfThePackagedPageComesFromAssets() throws Exception {
    // Asset sounds are opened by file descriptor; this transform names such a source by its offset
    // so a MediaInfo can be registered for it.
    DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
    start(new Intent());
    // The start offset of sound.wav within the assets identifies the same source the bridge opens.
    long offset = controller.get().getAssets().openFd("sound.wav").getStartOffset();
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset at " + offset), new MediaInfo(100, 0));
    String name = audio("sound.wav");
    call("Audio_play", name);
    // Before idling, the asset sound is still playing, so there is no callback yet.
    assertNull(lastScript());
    idle();
    assertEquals(CALLBACK, lastScript());
  }

  @Test
  public void volumeAndLoop() throws Exception {
    startOnStorage();
    sound("a.ogg");
    String name = (String) call("createAudio");
    // Volume set before any source is kept and read back unchanged.
    call("Audio_setVolume", name, 0.5f);
    assertEquals(0.5f, (float) call("Audio_getVolume", name), 0);
    call("Audio_setSource", name, "a.ogg");
    call("Audio_enableLoop", name);
    assertTrue((boolean) call("Audio_loopIsEnabled", name));
    call("Audio_play", name);
    // A looping sound never ends, so idling leaves no callback.
    idle();
    assertNull(lastScript());

    call("Audio_disableLoop", name);
    assertFalse((boolean) call("Audio_loopIsEnabled", name));
    call("Audio_play", name);
    idle();
    assertEquals(CALLBACK, lastScript());

    // Unknown names give defaults: volume 1, loop off and a null source.
    assertEquals(1f, (float) call("Audio_getVolume", "unknown"), 0);
    assertFalse((boolean) call("Audio_loopIsEnabled", "unknown"));
    assertNull(call("Audio_getSource", "unknown"));
  }

  @Test
  public void soundsEndWithTheirPage() throws Exception {
    startOnStorage();
    // No media is registered for a.ogg here; these sounds are only read back, never played.
    String first = audio("a.ogg");
    String second = audio("a.ogg");
    call("destroyAudio", first);
    assertNull(call("Audio_getSource", first));
    assertEquals("a.ogg", call("Audio_getSource", second));

    // Another page starting drops every sound the old page made.
    shadowOf(view).getWebViewClient().onPageStarted(view, "file:///other.html", null);
    assertNull(call("Audio_getSource", second));

    String third = audio("a.ogg");
    // Loading another URL on the view also drops the page's sounds, as asserted next.
    view.loadUrl("file:///other.html");
    assertNull(call("Audio_getSource", third));
  }

  @Test
  public void stoppingTheActivityPausesSoundsUntilItRestarts() throws Exception {
    startOnStorage();
    sound("a.ogg");
    String name = audio("a.ogg");
    call("Audio_play", name);
    // Pausing evaluates Kisah.Window.onClose() and stopping holds the playing sound, so after
    // idling that is still the last script rather than a callback.
    controller.pause().stop();
    idle();
    assertEquals("Kisah.Window.onClose()", lastScript());
    // Restarting resumes the held sound; idling lets it end and call back.
    controller.restart();
    idle();
    assertEquals(CALLBACK, lastScript());

    // The sound that ended, one that the page stopped and one only loaded stay silent.
    audio("a.ogg");
    String stopped = audio("a.ogg");
    call("Audio_play", stopped);
    call("Audio_stop", stopped);
    // Nothing is playing at this stop, so restart resumes nothing and no callback follows the
    // onClose() script.
    controller.pause().stop().restart();
    idle();
    assertEquals("Kisah.Window.onClose()", lastScript());

    // Destroying the activity drops its sounds.
    controller.pause().stop().destroy();
    assertNull(call("Audio_getSource", name));
  }

  @Test
  public void closeEndsSoundsAndFinishes() throws Exception {
    startOnStorage();
    String name = audio("a.ogg");
    // close drops the page's sounds and finishes the activity.
    call("close");
    assertNull(call("Audio_getSource", name));
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void saveImageCopiesIntoPicturesOrShowsAnError() throws Exception {
    startOnStorage();
    file("pic.png");
    file("../outside.png");
    // Called off the main thread as a script does; the dialog shows only after callFromScript
    // idles the looper.
    callFromScript("saveImage", "pic.png");
    assertEquals("Picture Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    // The copy keeps the file's name in the public Pictures folder.
    File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pic.png");
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved.toPath()));

    for (String path : new String[] {"missing.png", "../outside.png"}) {
      // Clears the earlier dialog so each pass checks a new one.
      ShadowAlertDialog.reset();
      callFromScript("saveImage", path);
      assertEquals(path, "Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
  }

  @Test
  public void shareImageOffersTheFileWithItsType() throws Exception {
    startOnStorage();
    File pic = file("pic.png");
    call("shareImage", "pic.png");
    // The started intent carries the send intent in EXTRA_INTENT; its type follows from the .png
    // ending.
    Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/png", send.getType());
    assertEquals(Uri.fromFile(pic), send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void openAppStoreFallsBackToTheWebStore() throws Exception {
    start(new Intent());
    // Without activity checking, the market URI starts even though nothing handles it.
    call("openAppStore");
    assertEquals("market://details?id=com.peltaro.kisah", nextStarted().getDataString());

    Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.peltaro.kisah");
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
    // With checking on, starting the unresolvable market URI fails, and the bridge falls back to
    // the web URL that the browser entry now resolves.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    call("openAppStore");
    assertEquals(web, nextStarted().getData());
  }

  @Test
  public void askToRateOpensTheStoreOnlyOnYes() throws Exception {
    start(new Intent());
    callFromScript("askToRate", "Story");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Story", shadowOf(dialog).getTitle());
    assertEquals("Rate Story on Play Store?", shadowOf(dialog).getMessage());
    // Answering No starts nothing.
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertNull(nextStarted());

    callFromScript("askToRate", "Story");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("market://details?id=com.peltaro.kisah", nextStarted().getDataString());
  }

  @Test
  public void purchasesAnswerUnpaid() throws Exception {
    start(new Intent());
    // The price comes back through Kisah.Iap.nativeCallback as a quoted string.
    call("getIapPrice", "full");
    assertEquals("Kisah.Iap.nativeCallback('$2.99')", lastScript());
    for (String method : new String[] {"hasPurchasedIap", "purchaseIap", "restoreIap"}) {
      controller.pause(); // asks for another script, so each answer is seen anew
      call(method, "full");
      // Each of these answers '0', meaning nothing is purchased.
      assertEquals(method, "Kisah.Iap.nativeCallback('0')", lastScript());
    }
  }

  @Test
  public void pageThatFailsToLoadShowsAToast() {
    start(new Intent());
    // The toast text is built from the description alone, after "Error: ".
    shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_FAILED", "file:///x.html");
    assertEquals("Error: net::ERR_FAILED", ShadowToast.getTextOfLatestToast());
  }
}
