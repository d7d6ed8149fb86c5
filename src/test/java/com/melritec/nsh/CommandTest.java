/*
 * Drives each platform service through a COMMAND record mounted on the root node, then checks two
 * things: the Android side effect, through Robolectric shadows, and the reply recorded by
 * PressTest.Engine. Replies carry the request id from the command's fields as a float, so request
 * 7 shows up as id=7.0. Work that finishes later, such as dialog clicks, media playback and the
 * copy of a picked file, needs the main looper idled before its reply can be seen.
 */
package com.melritec.nsh;

import static com.melritec.nsh.PressTest.batch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;
import android.view.WindowInsetsController;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** COMMAND records run their platform service and answer the engine where they should. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PressTest.Engine.class)
public class CommandTest {
  private NshView view;
  private ShadowActivity activity;

  @Before
  public void start() {
    // The context is cast to Activity here and in the tests, so the host view must belong to an
    // Activity or shadowOf and the casts throw.
    view = PressTest.host();
    activity = shadowOf((Activity) view.getContext());
  }

  /** A COMMAND on the root: 18, node 1, the command number and its fields. */
  private void command(Object[] strings, Object... fields) {
    // The fields array follows node 1 in the same batch, and the strings array goes with it as the
    // batch's string table; every call passes 1 as the third argument.
    view.mount(batch(18, 1, fields), strings, 1);
  }

  static boolean answered(String line) {
    return PressTest.Engine.calls.contains(line);
  }

  @Test
  public void statusBarClipboardUrlAndHapticsRun() {
    command(new Object[0], 11, 2, 1, 0);
    // The insets controller of the Activity's window holds the bar appearance that command 11 set.
    WindowInsetsController bars = ((Activity) view.getContext()).getWindow().getInsetsController();
    assertTrue((bars.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0);

    command(new Object[]{"copied"}, 22, 0);
    ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    // Request 7 reads the clipboard back, and its reply carries both has=true and the text copied
    // just before.
    command(new Object[0], 23, 7, 0);
    assertTrue(answered("1 48 id=7.0 has=true text=copied"));

    command(new Object[]{"https://example.test/page"}, 26, 8, 0);
    assertEquals(Uri.parse("https://example.test/page"), activity.getNextStartedActivity().getData());
    assertTrue(answered("1 65 id=8.0 opened=true"));

    // Command 48 asks for haptic feedback, and the view's shadow keeps the constant it last
    // performed.
    command(new Object[0], 48, 1);
    assertEquals(3, shadowOf(view).lastHapticFeedbackPerformed());
  }

  @Test
  public void aDialogAnswersWithTheButtonPressedInItsColors() {
    // Dialog colours: light background, title, message, button, destructive (night ones unset).
    command(new Object[0], 27, 0xffeeeeee, 0xff111111, 0xff222222, 0xff0000ff, 0xffff0000, 0, 0, 0, 0, 0);
    // Request 3: title, message, a confirm with Cancel (kind 1) and Delete (kind 2).
    command(new Object[]{"Sure?", "It goes away.", "Cancel", "Delete"}, 12, 3, 0, 1, 1, 0, 2, 2, 1, 3, 2);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // The destructive Delete button is placed as the positive button and painted in the
    // destructive color given by command 27, while Cancel becomes the negative button.
    assertEquals(0xffff0000, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
    assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The click reaches the engine only after the looper runs; the reply names the pressed button
    // by its position in the request, and Delete is second, so 1.
    PressTest.idle(100);
    assertTrue(answered("1 44 id=3.0 button=1.0"));

    // A dialog closed by the engine (command 60) is not answered.
    command(new Object[]{"Wait"}, 12, 4, 0, -1, 0, 0, 0);
    command(new Object[0], 60, 4);
    PressTest.idle(100);
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    // No recorded line may start with request 4's reply prefix, whatever the button field.
    assertFalse(PressTest.Engine.calls.stream().anyMatch(call -> call.startsWith("1 44 id=4.0")));
  }

  @Test
  public void shareAndAPickerReportBack() throws Exception {
    command(new Object[]{"Title", "Look"}, 58, 4, 1, 0, 1, 1, 0);
    Intent chooser = activity.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("Look", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    assertTrue(answered("1 46 id=4.0 shown=true"));

    // Media pick 5: one item, kept as it is; the picked file is copied into the cache.
    command(new Object[0], 25, 5, 1, 0, 0f, 1);
    // The picker starts for a result, so the test plays the chooser by writing a file and handing
    // its uri back with RESULT_OK.
    ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    File picked = new File(view.getContext().getFilesDir(), "clip.txt");
    Files.write(picked.toPath(), "moving".getBytes());
    activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    // The copy lands under the cache directory in nsh-picked, named from request 5 and item 0 with
    // the source's extension.
    String copy = new File(new File(view.getContext().getCacheDir(), "nsh-picked"), "5-0.txt").getPath();
    // The copy finishes later, so this polls up to 100 rounds of 20 ms, about 2 s, idling the
    // looper each round so the reply can be delivered.
    for (int i = 0; i < 100 && !answered("1 45 id=5.0 paths=" + copy); i++) {
      Thread.sleep(20);
      PressTest.idle(0);
    }
    assertTrue(answered("1 45 id=5.0 paths=" + copy));
    assertEquals("moving", new String(Files.readAllBytes(new File(copy).toPath())));
  }

  @Test
  public void audioPlaysAndReportsItsEnd() {
    String source = "https://example.test/ding.mp3";
    // MediaInfo gives the source a 500 ms duration and no preparation delay; without it the shadow
    // player cannot load this uri.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(view.getContext(), Uri.parse(source)),
      new ShadowMediaPlayer.MediaInfo(500, 0));
    // Audio play: player 1, the source, full volume, no loop.
    command(new Object[]{source}, 47, 0, 1, 0, 1f, 0);
    PressTest.idle(100);
    // Players are read by reflection from the mounter's audio field, keyed by player id.
    Object audio = ReflectionHelpers.getField(view.mounter, "audio");
    SparseArray<android.media.MediaPlayer> players = ReflectionHelpers.getField(audio, "players");
    assertTrue(players.get(1).isPlaying());
    // Idling past the 500 ms duration ends playback, which sends state=ended and removes player 1
    // from the map.
    PressTest.idle(1000);
    assertTrue(answered("1 49 id=1.0 state=ended"));
    assertEquals(0, players.size());
  }
}
