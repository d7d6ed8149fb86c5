/*
 * Drives an NshView built on the plain application context, with the bundled nsh assets loaded
 * before each test, and checks what ShadowNative records: mount batches building views under the
 * host, Back routed by an EVENTS bit, destroy ending the run, a reload discarding the old tree and
 * its pending replies, and host calls answered once.
 */
package com.melritec.nsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NshViewTest {
  private NshView view;

  @Before
  public void start() {
    // Cleared first so events and replies from an earlier test do not carry over.
    ShadowNative.reset();
    view = new NshView(RuntimeEnvironment.getApplication());
    assertTrue(view.loadAssetBundle("nsh"));
  }

  /** A mount batch as the engine writes it: little-endian ints. */
  static byte[] batch(int... ints) {
    // Four bytes per int, so seven ints make a 28-byte batch.
    ByteBuffer buffer = ByteBuffer.allocate(ints.length * 4).order(ByteOrder.LITTLE_ENDIAN);
    for (int value : ints) buffer.putInt(value);
    return buffer.array();
  }

  @Test
  public void mountBatchBuildsViewsUnderTheHost() {
    // CREATE node 2 as a plain box, then INSERT it into the root (node 1) at the end.
    view.mount(batch(0, 2, 0, 1, 1, 2, -1), new Object[0], 1);
    assertSame(view, view.mounter.root.getParent());
    assertSame(view.mounter.root, view.mounter.view(2).getParent());
  }

  @Test
  public void backGoesToTheRootListener() {
    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
    // Nothing wants back yet, so the platform keeps it.
    assertFalse(view.dispatchKeyEvent(down));
    // EVENTS for node 1 with bit 32 (back) set.
    view.mount(batch(7, 1, 0, 1, 0, 0), new Object[0], 2);
    assertTrue(view.dispatchKeyEvent(down));
    assertTrue(view.dispatchKeyEvent(up));
    // Down and up were both consumed, yet the engine heard Back once.
    assertEquals(Arrays.asList("1 32"), ShadowNative.events);
  }

  @Test
  public void destroyEndsTheRun() {
    view.destroy();
    assertEquals(0, view.handle);
    assertEquals(0, ShadowNative.handle);
    // After destroy, send is dropped rather than reaching the engine.
    view.send("late", "x");
    assertTrue(ShadowNative.sent.isEmpty());
  }

  @Test
  public void aNewRunDropsTheOldTreeAndTheOldRunsReplies() {
    NshView.Reply[] pending = new NshView.Reply[1];
    view.handle("slow.call", (payload, reply) -> pending[0] = reply);
    view.mount(batch(0, 2, 0, 1, 1, 2, -1), new Object[0], 1);
    view.hostCall(9, "slow.call", "{}");
    // Loading again starts a new run, dropping node 2 and making the old reply a no-op.
    assertTrue(view.loadAssetBundle("nsh"));
    assertNull(view.mounter.view(2));
    pending[0].resolve("late");
    assertTrue(ShadowNative.replies.isEmpty());
  }

  @Test
  public void hostCallsAnswerOnce() {
    view.handle("twice", (payload, reply) -> {
      reply.resolve(payload);
      // Only the first answer reaches the engine; an unknown name is rejected with E_UNSUPPORTED
      // and the name.
      reply.reject("E_AGAIN");
    });
    view.hostCall(3, "twice", "{\"a\":[1,null]}");
    view.hostCall(4, "missing", null);
    assertEquals(Arrays.asList("3 resolve {\"a\":[1,null]}", "4 reject E_UNSUPPORTED: missing"),
      ShadowNative.replies);
  }
}
