/*
 * Checks that NshView creates the media box type each CREATE kind names, that a WebBox loads only
 * URLs the engine allows, and that a VideoBox follows its props, seek command and host teardown.
 * The view is built on the application context; ShadowNative.reset in setup clears state such as
 * allowsWeb between tests.
 */
package com.melritec.nsh;

import static com.melritec.nsh.ImageBoxTest.f;
import static com.melritec.nsh.NshViewTest.batch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class WebBoxTest {
  private NshView view;

  @Before
  public void start() {
    ShadowNative.reset();
    view = new NshView(RuntimeEnvironment.getApplication());
    assertTrue(view.loadAssetBundle("nsh"));
  }

  @Test
  public void mediaKindsAreCreated() {
    // Kinds 0, 12, 13 and 14 give an image, web, video and canvas box.
    view.mount(batch(0, 2, 2, 0, 3, 12, 0, 4, 13, 0, 5, 14), new Object[0], 1);
    assertTrue(view.mounter.view(2) instanceof ImageBox);
    assertTrue(view.mounter.view(3) instanceof WebBox);
    assertTrue(view.mounter.view(4) instanceof VideoBox);
    assertTrue(view.mounter.view(5) instanceof CanvasBox);
  }

  @Test
  public void webViewOpensOnlyWhatTheEngineAllows() {
    // CREATE 3 as a web view, NATIVE_PROPS web with source 1 (strings[0]) and no header or labels.
    Object[] strings = {"http://localhost/a", "http://localhost/b"};
    view.mount(batch(0, 3, 12, 23, 3, 3, 1, 0, -1, -1, -1, 0, 0, 0), strings, 1);
    WebBox web = (WebBox) view.mounter.view(3);
    // The shadow records the last URL the web view loaded.
    assertEquals("http://localhost/a", shadowOf(web).getLastLoadedUrl());
    // Command 8 opens strings[1], which the engine refuses.
    ShadowNative.allowsWeb = false;
    view.mount(batch(18, 3, 8, 1), strings, 2);
    // The refused URL never loads, so the last one is still strings[0].
    assertEquals("http://localhost/a", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void videoPropsLoadTheClipAndSeekMoves() {
    // CREATE 4 as a video, NATIVE_PROPS video with strings[0], autoplay, volume and rate 1.
    view.mount(batch(0, 4, 13, 23, 4, 4, 0, 1, 0, f(1), f(1), 0, 0xff000000, 0, f(0), 0,
      18, 4, 10, f(2.5f)), new Object[]{"http://localhost/clip.mp4"}, 1);
    // The VideoView is the VideoBox's first child.
    VideoView video = (VideoView) ((VideoBox) view.mounter.view(4)).getChildAt(0);
    assertEquals(Uri.parse("http://localhost/clip.mp4").toString(), shadowOf(video).getVideoURIString());
    // Command 10 seeks to 2.5 s, read back as 2500 ms.
    assertEquals(2500, video.getCurrentPosition());
    // A playing video stops when the host is torn down.
    video.start();
    view.destroy();
    // destroy stops a video that was playing.
    assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
  }
}
