/*
 * Decodes the little-endian mount batches that the native side produces and applies them to a tree
 * of Android views keyed by integer node id. It also sends touches, presses, focus, hover, state
 * bits, scroll and image events back through Native calls. apply() reads an opcode, hands the rest
 * of the record to a per-op handler (create, insert, frame, style, command and so on), and ends
 * the batch by running the appear animation, reconciling navigation stacks, screens and modals,
 * and applying the animated outputs that Native.afterBatch returns. The views registry and dozens
 * of parallel sparse maps keyed by the same id hold per-node state, and delete() clears them
 * together. Focus, key capture, hover, press feedback and image loading all read that shared
 * per-id state.
 */
package com.melritec.nsh;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Layout;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.util.SparseLongArray;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toolbar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Applies mount batches from the native side to the Android view tree. */
final class Mounter {
  /**
   * Opcodes read as the first int of each record in apply(). Each case there must consume exactly
   * the ints and floats its record carries, even when the target view is missing or of the wrong
   * kind. A wrong count shifts every later record in the batch.
   */
  private static final int CREATE = 0;
  private static final int INSERT = 1;
  private static final int REMOVE = 2;
  private static final int DELETE = 3;
  private static final int FRAME = 4;
  private static final int VIEW_STYLE = 5;
  private static final int TEXT = 6;
  private static final int EVENTS = 7;
  private static final int IMAGE = 8;
  private static final int SCROLL_CONFIG = 9;
  private static final int SCROLL_CONTENT = 10;
  private static final int SCROLL_BY = 11;
  private static final int REFRESHING = 12;
  private static final int DYNAMIC = 13;
  private static final int GESTURES = 14;
  private static final int INPUT = 15;
  private static final int INPUT_VALUE = 16;
  private static final int INPUT_CONTENT = 17;
  private static final int COMMAND = 18;
  private static final int VIEW_PROPS = 19;
  private static final int LAYOUT_ANIMATION = 20;
  private static final int SCREEN_CONFIG = 21;
  private static final int MODAL_CONFIG = 22;
  private static final int NATIVE_PROPS = 23;
  private static final int STICKY_CELLS = 24;
  private static final int SCROLL_BEHAVIOR = 25;
  private static final int LAYOUT_DIRECTION = 26;
  private static final int TRACK_STATES = 27;
  private static final int CANVAS = 28;
  private static final int COMPONENT = 29;
  private static final int COMPONENT_PROPS = 30;
  private static final int OVERFLOW = 31;
  private static final int ACCESSIBILITY_LABEL = 32;
  private static final int APPEARANCE = 33;
  private static final int COMPONENT_PROP_SLOTS = 34;
  private static final int SHADER = 35;
  private static final int SHADER_TRANSITION = 36;
  private static final int SHADER_INPUT = 37;
  private static final int NAV_SHADER = 38;
  /**
   * Output kinds from here on are canvas slots; from COMPONENT_NUMBER they are
   * component numbers, from COMPONENT_COLOR component colors.
   */
  private static final int CANVAS_ARG = 1000;
  /**
   * outputs() tests the largest base first, so kind 1005 is canvas slot 5, 70003 is component
   * number 3, and 140002 is component color 2, never component number 70002.
   */
  private static final int COMPONENT_NUMBER = 70000;
  private static final int COMPONENT_COLOR = 140000;
  // Mouse enter (51), leave (52) and move (56) event bits.
  private static final long MOUSE_EVENTS = 0x118000000000000L;

  /**
   * -1 means no status-bar command has arrived yet. applySystemBars clamps it to 0 for the style
   * it passes, and only calls SystemUi.statusBar while it is negative if ownsSystemBars is set.
   */
  private int barStyle = -1;

  private boolean barHidden;

  /**
   * When true, applySystemBars also styles the activity's bars through DevActivity and always
   * reapplies the status bar, even if no style command has been received.
   */
  boolean ownsSystemBars;

  /**
   * Filled by command 27, which reads exactly this many ints in order, so the array length is also
   * part of that record's layout.
   */
  final int[] dialogColors = new int[10];

  final SparseArray<AlertDialog> dialogs = new SparseArray<>();
  /**
   * 0 follows the theme, 2 is dark, anything else light.
   */
  int appearance;

  /**
   * Set by the LAYOUT_DIRECTION op, which also pushes the direction to the host view and mirrors
   * every modal.
   */
  boolean rtl;
  /**
   * Current text and area selections; touchDown clears either one when a touch lands outside it.
   */
  TextBox selectedText;
  SelectableView selectedArea;
  /**
   * Count of nodes whose event mask has bit 39 (0x8000000000) set. EVENTS adjusts it only when
   * that bit flips for a node, and delete() decrements it for a node that still had the bit, so
   * the count stays equal to the number of live nodes holding the bit.
   */
  int touchListeners;
  private Audio audio;

  final NshView host;
  final Images images;
  final Context context;
  float density;
  /**
   * The node with id 1, created in the constructor. frame() ignores id 1, and focusStop and
   * control never treat it as a focus stop or control.
   */
  final Box root;

  /**
   * Node id to view: the registry every op looks up first. An id that is not here makes most ops
   * read their fields and then do nothing.
   */
  final SparseArray<View> views = new SparseArray<>();
  /**
   * Per-node key capture spec: {1} for capture mode 1, or {2, count, key, modifiers, key,
   * modifiers, ...} for mode 2. KeyCaptures reads it.
   */
  private final SparseArray<int[]> keyCaptures = new SparseArray<>();
  /**
   * Per-node focus setting handed to Focusable; lookups use -1 as the default when no props were
   * sent for an id.
   */
  private final SparseIntArray focusProps = new SparseIntArray();
  /**
   * Explicit logical key parent per node, preferred by logicalParent over the native view
   * hierarchy. Removed when viewProps sends a negative value.
   */
  private final SparseIntArray keyParents = new SparseIntArray();
  /**
   * Installed only on focus stops, and on a focused view that is being released. On blur it turns
   * touch-mode focusability off unless Focusable.touch keeps it. Once a native handle exists it
   * reports the focused state bit and sends event 11 on focus or 12 on blur, if the node wants it.
   */
  private final View.OnFocusChangeListener focusChange = (view, focused) -> {
    if (!(view instanceof Node)) return;
    int id = ((Node) view).nodeId();
    if (!focused && !Focusable.touch(focusProps.get(id, -1))) view.setFocusableInTouchMode(false);
    if (handle() == 0) return;
    reportState(id, STATE_FOCUSED, focused);
    if (wants(id, focused ? 11 : 12))
      event(id, focused ? 11 : 12);
  };

  /**
   * On ACTION_DOWN over a node, it moves focus to that node when Focusable.pointer allows it.
   * Focusable.pointer is given the focus props, whether the window's current focus lies inside an
   * input, widget or component (keyNode returns 0), and whether the window is in touch mode. The
   * node must also be a focus stop that is not already focused.
   */
  private final View.OnTouchListener pointerFocus = (view, event) -> {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && view instanceof Node) {
      int id = ((Node) view).nodeId();
      if (Focusable.pointer(
        focusProps.get(id, -1), keyNode(view.getRootView().findFocus(), 1) == 0,
        view.getRootView().isInTouchMode()) && focusStop(id)
        && !view.isFocused()) {
        // Runs before requestFocus, so the native side hears about the pointer input before
        // focusChange reports the focus it causes.
        if (handle() != 0) Native.pointerInput(handle());
        view.requestFocus();
      }
    }
    // Always false, so the touch still reaches the view's own handling after focus moves.
    return false;
  };
  /**
   * The Dynamic from the most recent VIEW_STYLE per node. Insert, remove, mirroring, keyframes and
   * DYNAMIC all restore a view from this base.
   */
  private final SparseArray<Dynamic> statics = new SparseArray<>();
  /**
   * Low 64 event bits per node as last sent by EVENTS; wants() tests events 0 to 63 here.
   */
  private final SparseLongArray events = new SparseLongArray();
  // Event bits 64 and up.
  private final SparseLongArray eventsHigh = new SparseLongArray();
  /**
   * Touch trackers that cancelTouches cancels outright; pan and transform gestures in state 0 only
   * cancel their feedback.
   */
  final ArrayList<TouchTracker> touchTrackers = new ArrayList<>();
  private final SparseArray<SelectableView> selectableViews = new SparseArray<>();
  /**
   * Scrolls that command 14 blocked for a script responder. clearJsResponder unblocks them all and
   * empties the list.
   */
  private final ArrayList<ScrollBox> blockedScrolls = new ArrayList<>();
  /**
   * Hit slop per node in pixels (left, top, right, bottom). viewProps removes the entry when all
   * four are zero, so hitSlop returns null in the common case.
   */
  private final SparseArray<float[]> slops = new SparseArray<>();
  private final SparseArray<A11y> a11y = new SparseArray<>();
  /**
   * Ids created during the current batch while a layout animation is set. appear() animates only
   * these, frame() never animates their first placement, and apply() clears the set at the end of
   * every batch.
   */
  private final HashSet<Integer> created = new HashSet<>();
  /**
   * The running remove or frame animator per node. insert, frame and delete cancel it, and each
   * animator removes its own entry on end only if it is still the one stored.
   */
  private final SparseArray<Animator> layoutAnimators = new SparseArray<>();
  private final SparseArray<ModalHost> modals = new SparseArray<>();
  private final SparseArray<ScreenOptions> screenOptions = new SparseArray<>();
  final SparseBooleanArray navShaders = new SparseBooleanArray();
  /**
   * Hosted child id to host id for children placed by insertHosted (stack screens, modals and
   * header items). removeHosted and finishNavigation use -1 as the absent value.
   */
  private final SparseIntArray hosts = new SparseIntArray();
  /**
   * Insertion-ordered sets: finishNavigation handles ids in the order they were first marked, and
   * marking an id twice in one batch still handles it once.
   */
  private final LinkedHashSet<Integer> dirtyStacks = new LinkedHashSet<>();
  private final LinkedHashSet<Integer> dirtyScreens = new LinkedHashSet<>();
  private final LinkedHashSet<Integer> dirtyModals = new LinkedHashSet<>();
  /**
   * Stacks in creation order. backStack searches from the end, so the most recently created
   * qualifying stack wins.
   */
  private final ArrayList<StackBox> stacks = new ArrayList<>();
  /**
   * Shown modals ordered bottom to top: finishNavigation moves a re-shown modal to the end, and
   * back presses go to the last one.
   */
  private final ArrayList<ModalHost> shownModals = new ArrayList<>();
  /**
   * Appear, move and remove transitions from LAYOUT_ANIMATION, indexed 0, 1 and 2. apply() sets it
   * back to null after the batch, so it only affects the batch that sent it.
   */
  private Transition[] layoutAnimation;
  // The activity's requested orientation before the first override; restored
  // when the mask clears.
  private Integer ownOrientation;
  // The keyboard's curve and duration, for animations that follow it.
  private TimeInterpolator keyboardInterpolator = new AccelerateDecelerateInterpolator();
  /**
   * Milliseconds; used by revealFocused and as the span keyboardAligned checks against an
   * animator's duration.
   */
  private long keyboardDuration = 250;
  // When the current keyboard motion started.
  private long keyboardStart = Long.MIN_VALUE;
  // Native component factories by name.
  final Map<String, NshComponent.Factory> components = new HashMap<>();
  private final Set<String> missingComponents = new HashSet<>();
  private final Map<String, NshView.ScrollWatcher> scrollWatchers = new HashMap<>();
  private final Map<String, ScrollBox> keyedScrolls = new HashMap<>();
  private final SparseArray<Effects> effects = new SparseArray<>();
  /**
   * Per-node animators: transitions animate between two styles, keyframeAnimators drive continuous
   * motion, and motions holds the values applyDynamic folds in on each keyframe frame.
   */
  private final SparseArray<ValueAnimator> transitions = new SparseArray<>();
  private final SparseArray<ValueAnimator> keyframeAnimators = new SparseArray<>();
  private final SparseArray<Effects.Motion> motions = new SparseArray<>();
  /**
   * trackedStates holds the state bits the native side asked to hear about; currentStates holds
   * every bit currently on, tracked or not.
   */
  private final SparseIntArray trackedStates = new SparseIntArray();
  private final SparseIntArray currentStates = new SparseIntArray();
  // 1 on a mirrored scroll, 2 on its children, which flip back.
  private final SparseIntArray mirrors = new SparseIntArray();
  /**
   * Ripple and long-press delay per node, created lazily by viewProps.
   */
  private final SparseArray<Feedback> feedback = new SparseArray<>();
  /**
   * Sticky offsets in pixels, set by output kind 15 and read by stickyOffset.
   */
  private final HashMap<Integer, Float> stickyOffsets = new HashMap<>();
  final HashMap<Integer, ScrollBox> stickyHosts = new HashMap<>();
  /**
   * Ids created with kind 8. frame() records their sizes in headerSizes instead of placing them,
   * and insertHosted sends them to a screen's header.
   */
  private final HashSet<Integer> headerItems = new HashSet<>();
  final SparseArray<int[]> headerSizes = new SparseArray<>();
  // The scroll padded for the keyboard, or -1.
  private int avoided = -1;
  /**
   * Four floats per node from viewProps, or no entry when none was sent.
   */
  private final SparseArray<float[]> panActivations = new SparseArray<>();
  /**
   * Scrolls blocked by gateBlock and the view that caused it; gateRelease clears both.
   */
  private final ArrayList<ScrollBox> gatedScrolls = new ArrayList<>();
  private View activeGate;

  /**
   * Registers the built-in components and wires the image loader's redirect, inline and disk-cache
   * hooks to the native side. The inline and disk hooks read handle() on every call and return
   * null while it is 0. The root Box is built last and stored as node 1.
   */
  Mounter(NshView host, Images images) {
    this.host = host;
    this.context = host.getContext();
    density = host.getResources().getDisplayMetrics().density;
    this.images = images;
    components.put("nsh/tab-bar", ctx -> new TabBarComponent(context, ctx, this::night));
    components.put("nsh/switch", ctx -> new SwitchComponent(context, ctx, this::night));
    components.put(
      "nsh/date-time-picker", ctx -> new DateTimePickerComponent(context, ctx, this::night));
    images.redirects = (uri, scope) -> Native.mediaRedirect(handle(), uri, scope);
    images.inline = uri -> {
      long handle = handle();
      return handle == 0 ? null : Native.imageBytes(handle, uri);
    };
    images.disk = new Images.DiskCache() {
      @Override
      public Object lookup(String key) {
        long handle = handle();
        return handle == 0 ? null : Native.imageCacheLookup(handle, key);
      }

      @Override
      public byte[] complete(
        String key, int status, String[] headerNames, byte[] bytes, String[] headerValues) {
        long handle = handle();
        return handle == 0 ? null : Native.imageCacheComplete(handle, key, status, headerNames, bytes, headerValues);
      }
    };
    this.root = new Box(context, this, 1);
    views.put(1, root);
  }

  /**
   * Example: with barStyle -1 and ownsSystemBars false, only shown modals get system bars (style
   * 0). After a status-bar command sets style 1, the main window is styled too. Night mode is
   * computed once and used for every call.
   */
  void applySystemBars() {
    int style = Math.max(barStyle, 0);
    boolean night = night();
    if (ownsSystemBars) {
      DevActivity.systemBars(SystemUi.activity(context), night);
    }
    if (barStyle >= 0 || ownsSystemBars) {
      SystemUi.statusBar(context, style, barHidden, night);
    }
    for (ModalHost modal : shownModals) {
      modal.systemBars(style, barHidden, night);
    }
  }

  /**
   * A non-zero appearance overrides the theme: 2 is dark, 1 or any other value is light. With 0,
   * the current configuration's night bit decides.
   */
  boolean night() {
    if (appearance != 0) return appearance == 2;
    return (context.getResources().getConfiguration().uiMode
      & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
  }

  /** A touch outside a selection drops it. */
  void touchDown(float x, float y) {
    if (selectedText != null && !selectedText.selectionContains(x, y)) selectedText.clearSelection();
    if (selectedArea != null && !selectedArea.selectionContains(x, y)) selectedArea.clear();
  }

  /** The outermost selectable area holding this text box, or null. */
  SelectableView selectableViewOf(TextBox view) {
    // A cheap exit when no area is selectable. Otherwise every ancestor is checked and later
    // matches overwrite earlier ones, so the outermost wins. The candidate.view == node test skips
    // an entry whose id now belongs to a re-created view.
    if (selectableViews.size() == 0) return null;
    ViewParent node = view;
    SelectableView hit = null;
    while (node instanceof View) {
      if (node instanceof Node) {
        SelectableView candidate = selectableViews.get(((Node) node).nodeId());
        if (candidate != null && candidate.view == node) hit = candidate;
      }
      node = ((View) node).getParent();
    }
    return hit;
  }

  InputBox focusedInput() {
    return focused;
  }

  boolean allowsWebview(String id) {
    return Native.allowsWebview(handle(), id);
  }

  boolean allowsWebMedia(String id) {
    return Native.allowsWebMedia(handle(), id);
  }

  /**
   * The host's native handle. Many callers treat 0 as no native side and send nothing.
   */
  long handle() {
    return host.handle;
  }

  View view(int id) {
    return views.get(id);
  }

  /**
   * Rounds to whole pixels, e.g. 10 dp at density 2.75 gives 27.5, which rounds to 28.
   */
  private int px(float dp) {
    return Math.round(dp * density);
  }

  /**
   * Example: going from density 2 to 3 gives a ratio of 1.5 for every ScrollBox's rescale. Other
   * views are not touched here; later ops convert their dp values with the new density.
   */
  void setDensity(float density) {
    float ratio = density / this.density;
    this.density = density;
    for (int i = 0; i < views.size(); i++) {
      View view = views.valueAt(i);
      if (view instanceof ScrollBox) ((ScrollBox) view).rescale(ratio);
    }
    for (int i = 0; i < modals.size(); i++) modals.valueAt(i).densityChanged();
  }

  /**
   * Records are read one after another from the little-endian buffer, and string fields are
   * indexes into strings. Handlers read every field before checking the target, so a missing or
   * mismatched view still leaves the cursor at the next opcode. frameNonce is only passed on to
   * Native.afterBatch.
   */
  void apply(byte[] buffer, Object[] strings, long frameNonce) {
    ByteBuffer cursor = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
    while (cursor.hasRemaining()) {
      int op = cursor.getInt();
      switch (op) {
        case CREATE:
          create(cursor.getInt(), cursor.getInt());
          break;
        case INSERT:
          insert(cursor.getInt(), cursor.getInt(), cursor.getInt());
          break;
        case REMOVE: {
          int child = cursor.getInt();
          // A hosted child (screen, modal or header item) leaves its host's bookkeeping; any other
          // child is detached, possibly through the remove animation.
          if (!removeHosted(child)) remove(child);
        }
        break;
        case DELETE:
          delete(cursor.getInt());
          break;
        case FRAME:
          frame(cursor.getInt(), cursor.getFloat(), cursor.getFloat(), cursor.getFloat(), cursor.getFloat());
          break;
        case VIEW_STYLE:
          style(cursor);
          break;
        case TEXT: {
          View view = views.get(cursor.getInt());
          Object prepared = strings[cursor.getInt()];
          float left = cursor.getFloat(), top = cursor.getFloat(), width = cursor.getFloat(), height = cursor.getFloat();
          // Each link takes seven ints: three region ints, the target's low and high words, and
          // two ints that are read and dropped. Example: two links take 14 ints after the count.
          int linkCount = cursor.getInt();
          int[] linkRegions = new int[linkCount * 3];
          long[] linkTargets = new long[linkCount];
          for (int i = 0; i < linkCount; i++) {
            linkRegions[i * 3] = cursor.getInt();
            linkRegions[i * 3 + 1] = cursor.getInt();
            linkRegions[i * 3 + 2] = cursor.getInt();
            // low word first, then the high word
            int low = cursor.getInt();
            // Masking the low word is needed because a negative int would sign-extend. Low -1 and
            // high 0 give 0xffffffff, not -1L.
            linkTargets[i] = (long) cursor.getInt() << 32 | (low & 0xffff_ffffL);
            cursor.getInt();
            cursor.getInt();
          }
          int selectable = cursor.getInt();
          Integer textColor = optColor(cursor);
          boolean resetFilters = cursor.getInt() != 0;
          int themeColor = cursor.getInt();
          if (view instanceof TextBox) {
            TextBox box = (TextBox) view;
            // selectable 1 makes the first flag true, 0 makes the second true, and any other value
            // leaves both false.
            box.setSelectable(selectable == 1, selectable == 0, textColor);
            box.setLayout((Layout) prepared, left * density, top * density, width * density, height * density);
            box.recolor(resetFilters, themeColor, effects.get(box.id));
            box.setLinks(linkRegions, linkTargets);
            // A text box with links always gets a Pressable so links can be tapped. It stays
            // clickable while it has links or its Pressable wants presses of its own.
            if (linkCount > 0 && box.press == null) box.press = new Pressable(box, this, box.id);
            box.setClickable(linkCount > 0 || box.press != null && box.press.ownWanted());
          }
        }
        break;
        case EVENTS: {
          int id = cursor.getInt();
          // Both masks arrive as a low int and then a high int, masked the same way as link
          // targets.
          long eventMask = cursor.getInt() & 0xffff_ffffL | (long) cursor.getInt() << 32;
          long highMask = cursor.getInt() & 0xffff_ffffL | (long) cursor.getInt() << 32;
          if (highMask != 0) eventsHigh.put(id, highMask);
          else eventsHigh.delete(id);
          // Only a change in bit 39 adjusts touchListeners. Example: 0 to set adds 1, set to 0
          // subtracts 1, and set to set leaves the count alone.
          if ((events.get(id) & 0x8000000000L) != (eventMask & 0x8000000000L))
            touchListeners += (eventMask & 0x8000000000L) != 0 ? 1 : -1;
          events.put(id, eventMask);
          View target = views.get(id);
          if (target != null) updateHover(id, target);
          // Boxes and scrolls keep their own copy of the mask; a Box is clickable exactly when bit
          // 0 is set.
          if (target instanceof Box) {
            ((Box) target).events = eventMask;
            target.setClickable((eventMask & 1L) != 0);
          }
          if (target instanceof ScrollBox) {
            ((ScrollBox) target).events = eventMask;
          }
          // 0x6003 covers bits 0, 1, 13 and 14, the same bits handlesPress tests. Text and image
          // boxes get a Pressable lazily once any of them is set, and keep it after the bits
          // clear.
          boolean pressable = (eventMask & 0x6003L) != 0;
          if ((target instanceof TextBox || target instanceof ImageBox) && pressable) {
            if (target instanceof TextBox && ((TextBox) target).press == null)
              ((TextBox) target).press = new Pressable(target, this, id);
            if (target instanceof ImageBox && ((ImageBox) target).press == null)
              ((ImageBox) target).press = new Pressable(target, this, id);
          }
          if (target instanceof TextBox) {
            TextBox text = (TextBox) target;
            target.setClickable(pressable || text.hasLinks());
          } else if (target instanceof ImageBox) {
            target.setClickable(pressable);
          }
          // Focus-stop status depends on wants(id, 0), so every event mask change re-evaluates
          // focusability.
          updateFocusable(id, target);
        }
        break;
        case IMAGE: {
          int id = cursor.getInt();
          int uriIndex = cursor.getInt();
          int resizeMode = cursor.getInt();
          String placeholderUri = optString(cursor, strings);
          float blurRadius = cursor.getFloat();
          float fadeDuration = cursor.getFloat();
          int positionXUnits = cursor.getInt();
          float positionX = cursor.getFloat();
          int positionYUnits = cursor.getInt();
          float positionY = cursor.getFloat();
          // A negative fade becomes -1, which imageDone turns into a 300 ms fade. Blur is
          // converted to pixels before the unchanged check in image().
          image(
            id, uriIndex >= 0 ? (String) strings[uriIndex] : null, resizeMode,
            placeholderUri, px(blurRadius), fadeDuration < 0 ? -1 : Math.round(fadeDuration));
          if (views.get(id) instanceof ImageBox) {
            ImageBox image = (ImageBox) views.get(id);
            // A units value with bit 1 set keeps its number unscaled, otherwise it is dp converted
            // to pixels. positionFlags packs X's low two unit bits into bits 0-1 and Y's into bits
            // 2-3, e.g. X units 2 and Y units 1 give 2 | 4 = 6.
            image.positionX = (positionXUnits & 2) != 0 ? positionX : positionX * density;
            image.positionY = (positionYUnits & 2) != 0 ? positionY : positionY * density;
            image.positionFlags = (positionXUnits & 3) | ((positionYUnits & 3) << 2);
          }
        }
        break;
        case SCROLL_CONFIG: {
          View view = views.get(cursor.getInt());
          // All four fields are read even when the id is not a ScrollBox, so the cursor stays
          // aligned.
          boolean horizontal = cursor.getInt() != 0;
          boolean indicator = cursor.getInt() != 0;
          int friction = cursor.getInt();
          boolean mirrored = cursor.getInt() != 0;
          if (view instanceof ScrollBox) {
            ((ScrollBox) view).configure(horizontal, indicator, friction);
            setMirrored(((ScrollBox) view), mirrored);
          }
        }
        break;
        case SCROLL_CONTENT: {
          View view = views.get(cursor.getInt());
          float contentW = cursor.getFloat(), contentH = cursor.getFloat();
          // Content size is rounded to pixels separately per axis.
          if (view instanceof ScrollBox) ((ScrollBox) view).setContentSize(px(contentW), px(contentH));
        }
        break;
        case SCROLL_BY: {
          View scrolled = views.get(cursor.getInt());
          float deltaW = cursor.getFloat(), deltaH = cursor.getFloat();
          if (scrolled instanceof ScrollBox) ((ScrollBox) scrolled).scrollByPx(px(deltaW), px(deltaH));
        }
        break;
        case REFRESHING: {
          View box = views.get(cursor.getInt());
          boolean refreshing = cursor.getInt() != 0;
          if (box instanceof ScrollBox) ((ScrollBox) box).setRefreshing(refreshing);
        }
        break;
        // Re-applies the stored base transform and colors, replacing any values that outputs()
        // wrote directly onto the view; components drop their animated values too.
        case DYNAMIC: {
          int id = cursor.getInt();
          View target = views.get(id);
          Dynamic prev = statics.get(id);
          if (target != null && prev != null) applyDynamic(target, prev);
          if (target instanceof ComponentBox) ((ComponentBox) target).forgetAnimated();
        }
        break;
        case GESTURES: {
          View target = views.get(cursor.getInt());
          // The first int after the id is read and not used.
          cursor.getInt();
          int axis = cursor.getInt();
          boolean pinchable = cursor.getInt() != 0;
          boolean rotatable = cursor.getInt() != 0;
          if (target instanceof Box) {
            Box box = (Box) target;
            box.panAxis = axis;
            box.pinchable = pinchable;
            box.rotatable = rotatable;
          }
        }
        break;
        case INPUT:
          input(cursor, strings);
          break;
        case INPUT_VALUE: {
          View target = views.get(cursor.getInt());
          String value = (String) strings[cursor.getInt()];
          int cursorPos = cursor.getInt();
          if (target instanceof InputBox) ((InputBox) target).setValue(value, cursorPos);
        }
        break;
        case INPUT_CONTENT: {
          View target = views.get(cursor.getInt());
          float contentLeft = cursor.getFloat(), contentTop = cursor.getFloat();
          float contentRight = cursor.getFloat(), contentBottom = cursor.getFloat();
          if (target instanceof InputBox) {
            // Far edges are rounded from the summed dp values and the near edge is subtracted, so
            // widths stay consistent with rounded edges. Example at density 3: left 1.2 gives 4
            // and left + right 1.7 gives 5, so the width is 1.
            int leftPx = px(contentLeft), topPx = px(contentTop);
            ((InputBox) target).setContent(
              leftPx, topPx, px(contentLeft + contentRight) - leftPx,
              px(contentTop + contentBottom) - topPx);
          }
        }
        break;
        case COMMAND:
          command(cursor, strings);
          break;
        case VIEW_PROPS:
          viewProps(cursor, strings);
          break;
        case LAYOUT_ANIMATION:
          // Each of the three transitions is preceded by a presence int, so an absent one costs
          // only that int and becomes null.
          layoutAnimation = new Transition[]{transition(cursor), transition(cursor), transition(cursor)};
          break;
        case SCREEN_CONFIG:
          screenConfig(cursor, strings);
          break;
        case MODAL_CONFIG: {
          ModalHost modal = modals.get(cursor.getInt());
          int slide = cursor.getInt();
          // Read and not used.
          cursor.getInt();
          boolean translucent = cursor.getInt() != 0, closeOnEscape = cursor.getInt() != 0;
          if (modal != null) {
            modal.animation = slide;
            modal.closeOnEscape = closeOnEscape;
            modal.setStatusBarTranslucent(translucent);
          }
        }
        break;
        case NATIVE_PROPS:
          nativeProps(cursor, strings);
          break;
        case OVERFLOW: {
          View target = views.get(cursor.getInt());
          boolean hasRect = cursor.getInt() != 0;
          float rectLeft = cursor.getFloat();
          float rectTop = cursor.getFloat();
          float rectWidth = cursor.getFloat();
          float rectHeight = cursor.getFloat();
          // The overflow rect is stored in pixels as left, top, right, bottom; without a rect it
          // is set to null.
          if (target instanceof Box) {
            ((Box) target).overflow = hasRect
              ? new RectF(
              rectLeft * density, rectTop * density, (rectLeft + rectWidth) * density,
              (rectTop + rectHeight) * density) : null;
          }
        }
        break;
        case STICKY_CELLS: {
          View target = views.get(cursor.getInt());
          // Three values per cell: id, inset and a second offset, both converted to pixels.
          int cellCount = cursor.getInt();
          int[] ids = new int[cellCount];
          float[] insets = new float[cellCount];
          float[] ends = new float[cellCount];
          for (int i = 0; i < cellCount; i++) {
            ids[i] = cursor.getInt();
            insets[i] = cursor.getFloat() * density;
            ends[i] = cursor.getFloat() * density;
          }
          if (target instanceof ScrollBox) ((ScrollBox) target).setSticky(ids, insets, ends);
        }
        break;
        // A long fixed record followed by the snap list; every field is read before the target
        // check. Snap offsets stay in dp, unlike maximum overscroll and edge zones, which are also
        // passed through unconverted.
        case SCROLL_BEHAVIOR: {
          View target = views.get(cursor.getInt());
          boolean paging = cursor.getInt() != 0;
          float pageWidth = cursor.getFloat();
          int snapCount = cursor.getInt();
          float[] snaps = new float[snapCount];
          for (int i = 0; i < snapCount; i++) snaps[i] = cursor.getFloat();
          int snapAlign = cursor.getInt();
          float snapDuration = cursor.getFloat();
          boolean disableRubberBand = cursor.getInt() != 0, disableWheelX = cursor.getInt() != 0;
          float maxOverscrollX = cursor.getFloat(), maxOverscrollY = cursor.getFloat();
          float edgeZoneX = cursor.getFloat(), edgeZoneY = cursor.getFloat();
          int keyboardMode = cursor.getInt();
          boolean disableScrollbarX = cursor.getInt() != 0;
          boolean zoomable = cursor.getInt() != 0;
          float minZoom = cursor.getFloat(), maxZoom = cursor.getFloat();
          boolean bouncesZoom = cursor.getInt() != 0, doubleTapZoom = cursor.getInt() != 0, centersContent = cursor.getInt() != 0;
          boolean refreshable = cursor.getInt() != 0;
          float refreshOffset = cursor.getFloat();
          if (target instanceof ScrollBox) {
            ((ScrollBox) target).setBehavior(
              paging, pageWidth, snaps, snapAlign, snapDuration, disableRubberBand, disableWheelX, maxOverscrollX, maxOverscrollY, edgeZoneX, edgeZoneY, keyboardMode, disableScrollbarX);
            ((ScrollBox) target).setZoom(
              zoomable, minZoom, maxZoom, bouncesZoom, doubleTapZoom, centersContent);
            ((ScrollBox) target).setRefresh(refreshable, refreshOffset);
          }
        }
        break;
        case LAYOUT_DIRECTION: {
          // The host and every modal are mirrored at once; modals created later are not updated
          // here.
          rtl = cursor.getInt() != 0;
          host.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
          for (int i = 0; i < modals.size(); i++) modals.valueAt(i).mirror(rtl);
        }
        break;
        case TRACK_STATES: {
          int id = cursor.getInt(), mask = cursor.getInt();
          // Stores the mask and then re-evaluates the hover listener, since hover tracking alone
          // can require one.
          trackStates(id, mask);
        }
        break;
        case CANVAS: {
          int id = cursor.getInt();
          int argCount = cursor.getInt();
          int[] commands = new int[argCount];
          // The int view shares content starting at the cursor and keeps the buffer's
          // little-endian order, but its reads do not move the cursor. The explicit position jump
          // of argCount * 4 bytes does that.
          cursor.asIntBuffer().get(commands);
          cursor.position(cursor.position() + argCount * 4);
          if (views.get(id) instanceof CanvasBox) drawing(((CanvasBox) views.get(id)), commands, strings);
        }
        break;
        case APPEARANCE:
          // Stored first so night() returns the new answer when each component and screen re-reads
          // it, then the system bars follow.
          appearance = cursor.getInt();
          for (int i = 0; i < views.size(); i++) {
            View view = views.valueAt(i);
            if (view instanceof ComponentBox && ((ComponentBox) view).component instanceof TabBarComponent)
              ((TabBarComponent) ((ComponentBox) view).component).appearanceChanged();
            if (view instanceof ComponentBox && ((ComponentBox) view).component instanceof SwitchComponent)
              ((SwitchComponent) ((ComponentBox) view).component).appearanceChanged();
            if (view instanceof ComponentBox && ((ComponentBox) view).component instanceof DateTimePickerComponent)
              ((DateTimePickerComponent) ((ComponentBox) view).component).appearanceChanged();
            if (view instanceof StackBox.ScreenBox)
              ((StackBox.ScreenBox) view).appearanceChanged();
          }
          applySystemBars();
          break;
        case COMPONENT: {
          int id = cursor.getInt();
          // A null type name finds no factory and is logged once like any missing name.
          String type = string(strings, cursor.getInt());
          component(id, type);
        }
        break;
        case COMPONENT_PROPS: {
          View target = views.get(cursor.getInt());
          int count = cursor.getInt();
          // Props are decoded and read even with no component instance, so the cursor stays
          // aligned, but they are parsed only when an instance exists.
          NshComponent instance = target instanceof ComponentBox ? ((ComponentBox) target).component : null;
          for (int i = 0; i < count; i++) {
            String key = string(strings, cursor.getInt());
            String encoded = string(strings, cursor.getInt());
            if (instance != null) instance.setProp(key, Json.parse(encoded));
          }
        }
        break;
        case COMPONENT_PROP_SLOTS: {
          View target = views.get(cursor.getInt());
          int count = cursor.getInt();
          String[] slots = new String[count];
          for (int i = 0; i < count; i++) slots[i] = string(strings, cursor.getInt());
          if (target instanceof ComponentBox) ((ComponentBox) target).slots = slots;
        }
        break;
        // These three cases end with a break inside their braces instead of after them.
        case SHADER: {
          View view = views.get(cursor.getInt());
          boolean animated = cursor.getInt() != 0;
          int source = cursor.getInt();
          float seconds = cursor.getFloat();
          int pictureCount = cursor.getInt();
          if (view instanceof Box) ((Box) view).setShader(animated, source, seconds, pictureCount);
          break;
        }
        case SHADER_TRANSITION: {
          View view = views.get(cursor.getInt());
          float seconds = cursor.getFloat();
          if (view instanceof Box) ((Box) view).startTransition(seconds);
          break;
        }
        case SHADER_INPUT: {
          View view = views.get(cursor.getInt());
          if (view instanceof Box) ((Box) view).picturesChanged();
          break;
        }
        case ACCESSIBILITY_LABEL: {
          int id = cursor.getInt();
          String label = string(strings, cursor.getInt());
          View view = views.get(id);
          // Only updates an A11y record that viewProps already created; a label for a node without
          // one is dropped.
          A11y record = this.a11y.get(id);
          if (view != null && record != null) {
            record.label = label;
            record.apply(view);
          }
        }
        break;
        case NAV_SHADER: {
          int screen = cursor.getInt(), source = cursor.getInt();
          // Only a boolean per screen is kept: any non-zero source marks it, and 0 clears it.
          if (source != 0) navShaders.put(screen, true);
          else navShaders.delete(screen);
          break;
        }
        default:
          // An unknown opcode cannot be skipped because its record length is unknown, so the whole
          // batch stops.
          throw new IllegalStateException("nsh: unknown mount opcode " + op);
      }
    }
    // appear() iterates created, so it has to run before created.clear(). Clearing layoutAnimation
    // keeps the next batch from animating unless it sends its own.
    if (layoutAnimation != null) {
      appear(layoutAnimation[0]);
      layoutAnimation = null;
    }
    created.clear();
    // Navigation is reconciled once per batch, after every insert, remove and screen config in it.
    finishNavigation();
    // Output floats from the native side are applied in the same call, so animated values land
    // with the batch that produced them.
    outputs(Native.afterBatch(handle(), frameNonce));
  }

  void keyboardMotion(TimeInterpolator interpolator, long duration) {
    // A null interpolator falls back to the default accelerate-decelerate curve, and the start
    // time is recorded so keyboard-curve animators can catch up later.
    keyboardInterpolator = interpolator == null ? new AccelerateDecelerateInterpolator() : interpolator;
    keyboardDuration = duration;
    keyboardStart = AnimationUtils.currentAnimationTimeMillis();
  }

  // Curve 5 follows the keyboard's own interpolator.
  private TimeInterpolator interpolator(Transition transition) {
    // Curve 5 is the only curve this method handles itself; Transition.interpolator would give it
    // the default curve.
    return transition.curve == 5 ? keyboardInterpolator : transition.interpolator();
  }

  // Keyboard-curve animators jump to where the keyboard motion already is.
  private void start(ValueAnimator animator, Transition transition) {
    // Catching up must happen after start(), because setCurrentPlayTime on a running animator
    // moves it to that point.
    animator.start();
    if (transition.curve == 5) keyboardAligned(animator);
  }

  /**
   * Example: the keyboard started 100 ms ago, and with no start delay and a 250 ms duration the
   * animator jumps to 100 ms. Before any keyboard motion, keyboardStart is Long.MIN_VALUE and the
   * subtraction wraps to a negative number, so nothing is skipped.
   */
  private void keyboardAligned(ValueAnimator animator) {
    long elapsed = AnimationUtils.currentAnimationTimeMillis()
      - keyboardStart - animator.getStartDelay();
    if (elapsed <= 0 || elapsed >= animator.getDuration()) return;
    animator.setCurrentPlayTime(elapsed);
  }

  /**
   * Layout: presence int, curve, damping, then 6 adds a sample count and samples or 7 adds four
   * bezier floats, then property, duration and delay.
   */
  private static Transition transition(ByteBuffer cursor) {
    if (cursor.getInt() == 0) return null;
    Transition transition = new Transition();
    transition.curve = cursor.getInt();
    transition.damping = cursor.getFloat();
    if (transition.curve == 6) {
      transition.samples = new float[cursor.getInt()];
      for (int i = 0; i < transition.samples.length; i++) transition.samples[i] = cursor.getFloat();
    }
    if (transition.curve == 7) {
      transition.bezier = new float[]{cursor.getFloat(), cursor.getFloat(), cursor.getFloat(), cursor.getFloat()};
    }
    transition.property = cursor.getInt();
    // Duration and delay arrive as float milliseconds and are truncated, so 99.9 ms becomes 99.
    transition.duration = (long) cursor.getFloat();
    transition.delay = (long) cursor.getFloat();
    return transition;
  }

  /**
   * Kinds 1-8 and 12-15 make the listed views; any other kind, including 0, makes a plain Box. The
   * view is registered before its focusability is set.
   */
  private void create(int id, int kind) {
    View view;
    switch (kind) {
      case 1:
        view = new TextBox(context, this, id);
        break;
      case 2:
        // The callbacks are built before the ImageBox exists, and Java lambdas can only capture
        // effectively final locals, so a one-slot array carries the box in once the constructor
        // returns.
        ImageBox[] target = new ImageBox[1];
        ImageBox image = new ImageBox(context, id,
          new Images.Callback() {
            @Override
            public void done(Images.Image loaded, String error) {
              imageDone(target[0], loaded, error);
            }

            @Override
            public void progress(long bytes, long total) {
              // Progress is sent as event 28 with doubles for loaded and total byte counts.
              if (wants(id, 28))
                eventMap(id, 28, new String[]{"loaded", "total"},
                  new Object[]{(double) bytes, (double) total});
            }
          },
          (bitmap, error) -> placeholderDone(target[0], bitmap));
        target[0] = image;
        view = image;
        break;
      case 3:
        view = new ScrollBox(context, this, id);
        break;
      case 4:
        view = new InputBox(context, this, id);
        break;
      case 5:
        StackBox stack = new StackBox(context, this, id);
        stacks.add(stack);
        view = stack;
        break;
      case 6:
        view = new StackBox.ScreenBox(context, this, id);
        break;
      case 7: {
        ModalHost modal = new ModalHost(context, this, id);
        // Modals are tracked by the node id, but the view registered for that id is the modal's
        // root.
        modals.put(id, modal);
        view = modal.root;
      }
      break;
      case 8:
        headerItems.add(id);
        view = new Box(context, this, id);
        break;
      case 12:
        view = WebBox.make(context, this, id);
        break;
      case 13:
        view = new VideoBox(context, this, host, id);
        break;
      case 14:
        view = new CanvasBox(context, this, id);
        break;
      case 15:
        view = new ComponentBox(context, this, id);
        break;
      default:
        view = new Box(context, this, id);
    }
    views.put(id, view);
    updateFocusable(id, view);
    // created is only filled while a layout animation is pending, so appear() has nothing to scan
    // otherwise.
    if (layoutAnimation != null) created.add(id);
  }

  /** Tears down components, web views, videos, audio and keyed scrolls when the host goes away. */
  void destroyComponents() {
    // Restores the activity's own orientation request first, then releases audio. Scrolls are
    // marked unmounted and unkeyed so watchers get onDetached. Views stay in the registry.
    Notifications.forget(this);
    orientations(0);
    if (audio != null) {
      audio.release();
      audio = null;
    }
    for (int i = 0; i < views.size(); i++) {
      View view = views.valueAt(i);
      if (view instanceof ComponentBox) ((ComponentBox) view).destroy();
      if (view instanceof WebBox) ((WebBox) view).destroy();
      if (view instanceof VideoBox) ((VideoBox) view).destroy();
      if (view instanceof ScrollBox) {
        ScrollBox scroll = (ScrollBox) view;
        scroll.unmounted = true;
        unkeyScroll(scroll);
      }
    }
  }

  /**
   * Register (or replace) the scroll watcher for a `key`; a view already mounted
   * under that key is attached immediately. A null watcher unregisters.
   */
  void watchScroll(String key, NshView.ScrollWatcher watcher) {
    // Registering replaces any earlier watcher for the key without calling onDetached on the old
    // one.
    if (watcher == null) scrollWatchers.remove(key);
    else {
      scrollWatchers.put(key, watcher);
      ScrollBox scroll = keyedScrolls.get(key);
      if (scroll != null) watcher.onAttached(new NshScrollHandle(scroll, key));
    }
  }

  /**
   * Re-sending the same key is a no-op. Otherwise the scroll leaves its old key first, and a
   * scroll already holding the new key is unkeyed so its watcher sees onDetached before the new
   * scroll's onAttached.
   */
  private void keyScroll(ScrollBox scroll, String key) {
    if (Objects.equals(scroll.hostKey, key)) return;
    unkeyScroll(scroll);
    if (key == null) return;
    ScrollBox existing = keyedScrolls.get(key);
    if (existing != null) unkeyScroll(existing);
    scroll.hostKey = key;
    keyedScrolls.put(key, scroll);
    NshView.ScrollWatcher watcher = scrollWatchers.get(key);
    if (watcher != null) watcher.onAttached(new NshScrollHandle(scroll, key));
  }

  /**
   * The scroll always drops its key and host listeners, but the map entry and onDetached belong
   * only to the scroll the map still names. A scroll that lost its key to another one therefore
   * does not detach that scroll's watcher.
   */
  private void unkeyScroll(ScrollBox scroll) {
    String key = scroll.hostKey;
    if (key == null) return;
    scroll.hostKey = null;
    scroll.hostListeners.clear();
    if (keyedScrolls.get(key) != scroll) return;
    keyedScrolls.remove(key);
    NshView.ScrollWatcher watcher = scrollWatchers.get(key);
    if (watcher != null) watcher.onDetached();
  }

  /**
   * Created on first audio command and released by destroyComponents.
   */
  private Audio audio() {
    if (audio == null) audio = new Audio(this);
    return audio;
  }

  /**
   * Drops every Box's shader and forgets all screens' nav shader flags in one pass.
   */
  void dropShaders() {
    for (int i = 0; i < views.size(); i++) {
      View view = views.valueAt(i);
      if (view instanceof Box) ((Box) view).dropShader();
    }
    navShaders.clear();
  }

  private void component(int id, String type) {
    View view = views.get(id);
    // Ids that are not ComponentBoxes are ignored; each attach builds a new component from the
    // registered factory.
    if (!(view instanceof ComponentBox)) return;
    NshComponent.Factory factory = components.get(type);
    if (factory == null) {
      // Warn once per missing name.
      if (missingComponents.add(type))
        Log.w(
          "nsh",
          "no native component is registered as `" + type + "`: it renders an empty view");
      return;
    }
    ((ComponentBox) view).attach(factory.create(new NshComponentContext(host, id)));
  }

  /**
   * Where a parent's children go: a screen's root, a scroll's content, a Box's own container, or
   * the TextBox itself. Any other parent makes insert() ignore the child.
   */
  private static ViewGroup container(View view) {
    if (view instanceof StackBox.ScreenBox) return ((StackBox.ScreenBox) view).root;
    if (view instanceof ScrollBox) return ((ScrollBox) view).content;
    if (view instanceof Box) return ((Box) view).container();
    return view instanceof TextBox ? (TextBox) view : null;
  }

  /**
   * Hosted children are handled by insertHosted and never added to a container here.
   */
  private void insert(int parentId, int childId, int before) {
    if (insertHosted(parentId, childId, before)) return;
    View parent = views.get(parentId);
    View child = views.get(childId);
    ViewGroup container = container(parent);
    if (container == null || child == null) return;
    Animator exiting = layoutAnimators.get(childId);
    // A child whose remove animation is still running is being reinserted. Cancelling sets the
    // animator's cancelled flag so it will not detach the view, and the base is re-applied to undo
    // the partial fade or shrink.
    if (exiting != null) {
      exiting.cancel();
      Dynamic base = statics.get(childId);
      if (base != null) applyDynamic(child, base);
    }
    // Detaching first lets a child move between parents; Android's addView rejects a child that
    // still has a parent.
    detach(child);
    // -1 appends, both when no anchor was given and when the anchor id is unknown. An anchor that
    // is not in this container also yields -1 from indexOfChild.
    int index = -1;
    if (before >= 0) {
      View anchor = views.get(before);
      if (anchor != null) index = container.indexOfChild(anchor);
    }
    container.addView(child, index);
    Box.place(child);
    // Children of a mirrored scroll carry mirror mode 2.
    int value = parent instanceof ScrollBox && mirrors.get(parentId) == 1 ? 2 : 0;
    if (mirrors.get(childId) != value) {
      if (value == 0) mirrors.delete(childId);
      else mirrors.put(childId, value);
      Dynamic base = statics.get(childId);
      applyDynamic(child, base == null ? new Dynamic() : base);
    }
    // Sticky cells are brought back to the front after any insert into a scroll that has them.
    if (parent instanceof ScrollBox && ((ScrollBox) parent).hasSticky())
      ((ScrollBox) parent).frontSticky();
  }

  private static void detach(View view) {
    if (view == null) return;
    ViewParent parent = view.getParent();
    if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
  }

  /**
   * Without a remove transition, or for a view already off the tree, the view is detached at once.
   */
  private void remove(int id) {
    View view = views.get(id);
    Transition animation = layoutAnimation == null ? null : layoutAnimation[2];
    if (view == null || animation == null || view.getParent() == null) {
      detach(view);
      return;
    }
    ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
    animator.setDuration(animation.duration);
    animator.setStartDelay(animation.delay);
    animator.setInterpolator(interpolator(animation));
    // The starting alpha and scales are captured so the exit runs from whatever the view shows now
    // down to zero.
    float alpha = view.getAlpha(), sx = view.getScaleX(), sy = view.getScaleY();
    animator.addUpdateListener(progress -> {
      float value = 1 - (float) progress.getAnimatedValue();
      if (animation.property == 1) {
        view.setScaleX(sx * value);
        view.setScaleY(sy * value);
      } else view.setAlpha(alpha * value);
    });
    animator.addListener(
      new AnimatorListenerAdapter() {
        private boolean cancelled;

        @Override
        public void onAnimationCancel(Animator animation) {
          cancelled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          // A newer animator may already have replaced this one under the id, so only its own
          // entry is removed.
          if (layoutAnimators.get(id) == animation) layoutAnimators.remove(id);
          // A cancelled exit means the view was reinserted or deleted, so it must not be detached
          // here. After a full exit the base is restored, so a later reinsert shows normal alpha
          // and scale.
          if (!cancelled) {
            detach(view);
            Dynamic base = statics.get(id);
            if (base != null) applyDynamic(view, base);
          }
        }
      });
    layoutAnimators.put(id, animator);
    start(animator, animation);
  }

  /**
   * Views created this batch but never attached are skipped. Each one starts at zero scale or
   * alpha and grows back to the values it had before this call.
   */
  private void appear(Transition animation) {
    if (animation == null) return;
    for (int id : created) {
      View view = views.get(id);
      if (view == null || view.getParent() == null) continue;
      float alpha = view.getAlpha(), sx = view.getScaleX(), sy = view.getScaleY();
      if (animation.property == 1) {
        view.setScaleX(0);
        view.setScaleY(0);
      } else view.setAlpha(0);
      ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
      animator.setDuration(animation.duration);
      animator.setStartDelay(animation.delay);
      animator.setInterpolator(interpolator(animation));
      animator.addUpdateListener(progress -> {
        float value = (float) progress.getAnimatedValue();
        if (animation.property == 1) {
          view.setScaleX(sx * value);
          view.setScaleY(sy * value);
        } else view.setAlpha(alpha * value);
      });
      start(animator, animation);
    }
  }

  private void delete(int id) {
    View view = views.get(id);
    // A focused node gets focusChange before focus is released, so the blur is still reported
    // while the view is attached.
    if (view != null && managed(view) && view.isFocused()) {
      view.setOnFocusChangeListener(focusChange);
      releaseFocus(view);
    }
    // Hosted bookkeeping and modal teardown run before the view is detached. Animators are
    // cancelled before detaching so their end listeners find nothing left to do.
    removeHosted(id);
    ModalHost modal = modals.get(id);
    if (modal != null) {
      modal.dismiss();
      shownModals.remove(modal);
      modals.remove(id);
      touchTrackers.remove(modal.touches());
    }
    if (view instanceof StackBox) stacks.remove(view);
    SelectableView deletedSelectable = selectableViews.get(id);
    if (deletedSelectable != null) {
      deletedSelectable.remove();
      selectableViews.remove(id);
    }
    screenOptions.remove(id);
    navShaders.delete(id);
    if (view instanceof Box) ((Box) view).dropShader();
    Animator exiting = layoutAnimators.get(id);
    if (exiting != null) exiting.cancel();
    stopEffects(id);
    effects.remove(id);
    trackedStates.delete(id);
    currentStates.delete(id);
    detach(view);
    if (view instanceof ImageBox) cancelImage((ImageBox) view);
    if (view instanceof WebBox) ((WebBox) view).destroy();
    if (view instanceof VideoBox) ((VideoBox) view).destroy();
    if (view instanceof ComponentBox) ((ComponentBox) view).destroy();
    if (view instanceof ScrollBox) {
      ScrollBox scroll = (ScrollBox) view;
      scroll.unmounted = true;
      unkeyScroll(scroll);
    }
    if (view == focused) focused = null;
    views.remove(id);
    headerItems.remove(id);
    headerSizes.remove(id);
    statics.remove(id);
    feedback.remove(id);
    mirrors.delete(id);
    // The bit-39 count must be read from the old mask before events.delete drops it.
    if ((events.get(id) & 0x8000000000L) != 0) touchListeners--;
    events.delete(id);
    eventsHigh.delete(id);
    keyCaptures.remove(id);
    focusProps.delete(id);
    keyParents.delete(id);
    slops.remove(id);
    a11y.remove(id);
  }

  private void frame(int id, float left, float top, float width, float height) {
    View view = views.get(id);
    // Node 1 is never framed by a batch.
    if (view == null || id == 1) return;
    // A screen's root always fills the screen from 0, 0 with the given size, whatever the left and
    // top.
    if (view instanceof StackBox.ScreenBox) {
      Box box = ((StackBox.ScreenBox) view).root;
      Box.Frame target = Box.frame(box);
      target.left = 0;
      target.top = 0;
      target.right = px(width);
      target.bottom = px(height);
      Box.place(box);
      return;
    }
    // Header items only record their pixel size. Inside a Toolbar their layout params are set with
    // a 1-pixel minimum, e.g. a 0 x 40 dp frame at density 2 gives params 1 x 80.
    if (headerItems.contains(id)) {
      headerSizes.put(id, new int[]{px(width), px(height)});
      if (view.getParent() instanceof Toolbar) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = Math.max(1, px(width));
        params.height = Math.max(1, px(height));
        view.setLayoutParams(params);
      }
      return;
    }
    Box.Frame target = Box.frame(view);
    Transition animation = layoutAnimation == null ? null : layoutAnimation[1];
    // Only views that already have some size and were not created this batch animate. Example: a
    // view at 0, 0, 0, 0 jumps straight to its first frame even with a move transition set.
    boolean animateLayout =
      animation != null
        && !created.contains(id)
        && (target.right > target.left || target.bottom > target.top);
    // from is copied out of the live frame, because the update listener keeps rewriting that frame
    // object.
    int[] from = {target.left, target.top, target.right, target.bottom};
    int[] to = {px(left), px(top), px(left + width), px(top + height)};
    Animator running = layoutAnimators.get(id);
    // A running exit or move is cancelled when this frame jumps; when it animates, the new
    // animator is registered and the old one is cancelled just before.
    if (running != null && !animateLayout) running.cancel();
    if (animateLayout) {
      ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
      animator.setDuration(animation.duration);
      animator.setStartDelay(animation.delay);
      animator.setInterpolator(interpolator(animation));
      animator.addUpdateListener(
        progress -> {
          float value = (float) progress.getAnimatedValue();
          target.left = Math.round(from[0] + (to[0] - from[0]) * value);
          target.top = Math.round(from[1] + (to[1] - from[1]) * value);
          target.right = Math.round(from[2] + (to[2] - from[2]) * value);
          target.bottom = Math.round(from[3] + (to[3] - from[3]) * value);
          Box.place(view);
        });
      if (running != null) running.cancel();
      layoutAnimators.put(id, animator);
      start(animator, animation);
    } else {
      target.left = to[0];
      target.top = to[1];
      target.right = to[2];
      target.bottom = to[3];
      Box.place(view);
    }
    // Images load only once the frame gives them a size, so every frame change retries a pending
    // load.
    if (view instanceof ImageBox) loadImage((ImageBox) view);
  }

  /**
   * The drawable holding corners, borders and fill. A screen answers with its root's decor; views
   * without one return null and skip decor work.
   */
  private Decor decor(View view) {
    if (view instanceof StackBox.ScreenBox) return ((StackBox.ScreenBox) view).root.decor;
    if (view instanceof StackBox) return ((StackBox) view).decor;
    if (view instanceof Box) return ((Box) view).decor;
    if (view instanceof TextBox) return ((TextBox) view).decor;
    if (view instanceof ImageBox) return ((ImageBox) view).decor;
    if (view instanceof ScrollBox) return ((ScrollBox) view).decor;
    if (view instanceof InputBox) return ((InputBox) view).decor;
    return null;
  }

  /**
   * Reads the full record, including the Effects block, before checking the view, so the cursor
   * stays aligned for unknown ids. The order is fixed: snapshot the old look, write new decor
   * values, apply the new Dynamic, then start a transition or keyframes.
   */
  private void style(ByteBuffer cursor) {
    int id = cursor.getInt();
    View view = views.get(id);
    int fill = cursor.getInt();
    float cornerLt = cursor.getFloat(), cornerRt = cursor.getFloat(), cornerRb = cursor.getFloat(), cornerLb = cursor.getFloat();
    boolean continuous = cursor.getInt() != 0;
    float borderTop = cursor.getFloat(), borderRight = cursor.getFloat();
    float borderBottom = cursor.getFloat(), borderLeft = cursor.getFloat();
    int borderTopColor = cursor.getInt(), borderRightColor = cursor.getInt();
    int borderBottomColor = cursor.getInt(), borderLeftColor = cursor.getInt();
    int borderStyle = cursor.getInt();
    float opacity = cursor.getFloat();
    boolean hitTestClip = cursor.getInt() != 0;
    Dynamic next = new Dynamic();
    next.tx = cursor.getFloat();
    next.ty = cursor.getFloat();
    next.sx = cursor.getFloat();
    next.sy = cursor.getFloat();
    next.rotate = cursor.getFloat();
    next.rotateX = cursor.getFloat();
    next.rotateY = cursor.getFloat();
    next.perspective = cursor.getFloat();
    boolean tintEnabled = cursor.getInt() != 0;
    int tintColor = cursor.getInt();
    float elevation = cursor.getFloat();
    boolean originPercentX = cursor.getInt() == 1;
    float originX = cursor.getFloat();
    boolean originPercentY = cursor.getInt() == 1;
    float originY = cursor.getFloat();
    boolean backfaceHidden = cursor.getInt() != 0;
    Effects fx = Effects.read(cursor, density);
    next.opacity = opacity;
    next.background = fill;
    next.borderColors = new int[]{borderTopColor, borderRightColor, borderBottomColor, borderLeftColor};
    if (view == null) return;
    // The previous base is kept for the snapshot before the new one replaces it in statics.
    Dynamic base = statics.get(id);
    statics.put(id, next);
    Decor decor = decor(view);
    // A transition is only possible when the style asks for one, an earlier style exists to start
    // from, and the view is attached.
    Snapshot before =
      fx.transitionProps != 0 && base != null && view.isAttachedToWindow() ? new Snapshot(view, decor, base) : null;
    if (decor != null) {
      decor.radii[0] = cornerLt * density;
      decor.radii[1] = cornerRt * density;
      decor.radii[2] = cornerRb * density;
      decor.radii[3] = cornerLb * density;
      decor.borderWidths[0] = borderTop * density;
      decor.borderWidths[1] = borderRight * density;
      decor.borderWidths[2] = borderBottom * density;
      decor.borderWidths[3] = borderLeft * density;
      decor.borderColors[0] = borderTopColor;
      decor.borderColors[1] = borderRightColor;
      decor.borderColors[2] = borderBottomColor;
      decor.borderColors[3] = borderLeftColor;
      // Any corner change invalidates the ripple mask, which draws the same shape.
      rippleMaskDirty(id); // the mask is the corner shape
      decor.borderStyle = borderStyle;
      decor.continuous = continuous;
      // Origins given as fractions are stored raw; pixel origins are converted from dp.
      decor.originX = originPercentX ? originX : originX * density;
      decor.originXFraction = originPercentX;
      decor.originY = originPercentY ? originY : originY * density;
      decor.originYFraction = originPercentY;
      decor.backfaceHidden = backfaceHidden;
      decor.hidden = fx.hidden;
      decor.boxShadows = fx.shadows;
      decor.boxShadowColors = fx.shadowColors;
      decor.gradients = fx.gradients;
      decor.masks = fx.masks;
      decor.outlineWidth = fx.outlineWidth;
      decor.outlineColor = fx.outlineColor;
      decor.outlineStyle = fx.outlineStyle;
      decor.outlineOffset = fx.outlineOffset;
      decor.setBackdrop(view, fx.backdrop.blur);
      decor.applyPivot(view);
    }
    Effects beforeFx = effects.get(id);
    // Filters and blend are re-applied only when they changed.
    if (beforeFx == null
        || !beforeFx.filters.same(fx.filters)
        || beforeFx.blend != fx.blend)
      Effects.apply(view, fx);
    // The cursor is only set when it differs from the previous effects, or on first style when it
    // is non-zero.
    if (beforeFx == null ? fx.cursor != 0 : beforeFx.cursor != fx.cursor)
      Effects.cursor(view, fx.cursor);
    effects.put(id, fx);
    // Keyframes restart only when their kind or duration changes, or on first style when any are
    // set. Another style with the same keyframes leaves the running motion alone.
    boolean rerunKeyframes = beforeFx == null
      ? fx.keyframes != 0
      : beforeFx.keyframes != fx.keyframes
        || beforeFx.animationDuration != fx.animationDuration;
    view.setElevation(density * elevation);
    // Views other than Box, TextBox and InputBox are clipped without outline clipping when they
    // have elevation. The branch below then sets their clip again by type.
    if (elevation > 0 && decor != null && !(view instanceof Box)
        && !(view instanceof TextBox) && !(view instanceof InputBox))
      decor.clip(view, false);
    if (view instanceof Box) {
      ((Box) view).clip = hitTestClip;
      ((Box) view).updateClip();
    } else if (view instanceof ScrollBox) {
      decor.clip(view, true);
    } else if (view instanceof TextBox || view instanceof InputBox) {
      decor.clip(view, hitTestClip);
    }
    if (view instanceof ImageBox) ((ImageBox) view).setTint(tintEnabled ? tintColor : 0);
    // applyDynamic writes the new fill and border colors into the decor, and transition() reads
    // them as its end values, so this call must come first.
    applyDynamic(view, next);
    if (before != null) transition(view, id, decor, before, next, fx);
    if (rerunKeyframes) keyframes(view, id, fx);
    view.invalidate();
  }

  // Interpolates alpha-weighted channels, so a transparent end does not tint
  // the colors in between.
  static int lerpColor(int from, int to, float progress) {
    if (from == to) return from;
    float t = Math.max(0, Math.min(1, progress));
    // Example: opaque red to fully transparent at t = 0.5 gives alpha 127.5, which rounds to 128,
    // and red stays 255 because each channel is weighted by its alpha. Plain blending would give a
    // half-dark red.
    float a0 = from >>> 24 & 0xff, a1 = to >>> 24 & 0xff;
    float alpha = a0 + (a1 - a0) * t;
    int out = Math.round(Math.max(0, Math.min(255, alpha))) << 24;
    // A result with zero alpha returns with no color bits, which also avoids dividing by zero.
    if (alpha <= 0) return out;
    for (int shift = 0; shift <= 16; shift += 8) {
      float c0 = (from >>> shift & 0xff) * a0;
      float c1 = (to >>> shift & 0xff) * a1;
      out |= Math.round(Math.max(0, Math.min(255, (c0 + (c1 - c0) * t) / alpha))) << shift;
    }
    return out;
  }

  /**
   * Animates from the snapshot taken before the style change to the new
   * style; a running transition of the same element is cancelled first.
   */
  private void transition(View view, int id, Decor decor, Snapshot before, Dynamic after, Effects fx) {
    // End values are cloned because the update listener overwrites the decor arrays in place. Bit
    // 1 animates colors, 2 opacity, 4 translation, scale and rotation, and 0x10 corners and border
    // widths.
    ValueAnimator running = transitions.get(id);
    if (running != null) running.cancel();
    int endFill = decor == null ? 0 : decor.fill;
    int[] endBorders = decor == null ? new int[4] : decor.borderColors.clone();
    float[] endRadius = decor == null ? new float[4] : decor.radii.clone();
    float[] endBorderWidth = decor == null ? new float[4] : decor.borderWidths.clone();
    boolean backgrounds = (fx.transitionProps & 1) != 0;
    boolean opacity = (fx.transitionProps & 2) != 0;
    boolean geometry = (fx.transitionProps & 4) != 0;
    boolean corners = (fx.transitionProps & 0x10) != 0;
    ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
    animator.setDuration((long) fx.transitionDuration);
    animator.setStartDelay((long) fx.transitionDelay);
    animator.setInterpolator(fx.transitionInterpolator());
    // One Dynamic is reused for every frame instead of allocating per update.
    Dynamic interpolated = new Dynamic();
    animator.addUpdateListener(
      progress -> {
        float t = (float) progress.getAnimatedValue();
        if (decor != null) {
          if (backgrounds) {
            decor.fill = lerpColor(before.fill, endFill, t);
            for (int side = 0; side < 4; side++)
              decor.borderColors[side] = lerpColor(before.borderColors[side], endBorders[side], t);
          }
          if (corners) {
            for (int side = 0; side < 4; side++) {
              decor.radii[side] = before.radii[side] + (endRadius[side] - before.radii[side]) * t;
              decor.borderWidths[side] = before.borderWidths[side] + (endBorderWidth[side] - before.borderWidths[side]) * t;
            }
            rippleMaskDirty(id); // the mask is the corner shape
          }
        }
        interpolated.opacity =
          opacity ? before.opacity + (after.opacity - before.opacity) * t : after.opacity;
        interpolated.tx = geometry ? before.tx + (after.tx - before.tx) * t : after.tx;
        interpolated.ty = geometry ? before.ty + (after.ty - before.ty) * t : after.ty;
        interpolated.sx = geometry ? before.sx + (after.sx - before.sx) * t : after.sx;
        interpolated.sy = geometry ? before.sy + (after.sy - before.sy) * t : after.sy;
        interpolated.rotate =
          geometry ? before.rotate + (after.rotate - before.rotate) * t : after.rotate;
        // Rotations about X and Y and perspective are not interpolated; they take their end values
        // from the first frame.
        interpolated.rotateX = after.rotateX;
        interpolated.rotateY = after.rotateY;
        interpolated.perspective = after.perspective;
        interpolated.background = decor == null ? after.background : decor.fill;
        if (decor != null)
          System.arraycopy(decor.borderColors, 0, interpolated.borderColors, 0, 4);
        applyDynamic(view, interpolated);
        view.invalidate();
      });
    animator.addListener(
      new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          if (transitions.get(id) == animation) transitions.remove(id);
        }
      });
    transitions.put(id, animator);
    // Colors go back to the old values until the first update, including during any start delay,
    // so the new color does not flash before the transition begins.
    if (decor != null && backgrounds) {
      decor.fill = before.fill;
      System.arraycopy(before.borderColors, 0, decor.borderColors, 0, 4);
    }
    animator.start();
  }

  private void stopEffects(int id) {
    // Entries are removed before cancelling, so the end listeners find nothing of theirs to
    // remove.
    ValueAnimator transition = transitions.get(id);
    transitions.remove(id);
    if (transition != null) transition.cancel();
    ValueAnimator keyframe = keyframeAnimators.get(id);
    keyframeAnimators.remove(id);
    motions.remove(id);
    if (keyframe != null) keyframe.cancel();
  }

  /** Stops every running layout, transition and keyframe animation. */
  void cancelAnimations() {
    // Animators are collected and the maps cleared before any cancel. End listeners then find no
    // entry of theirs, and a cancelled remove animation keeps its view attached.
    ArrayList<Animator> all = new ArrayList<>();
    for (int i = 0; i < layoutAnimators.size(); i++) all.add(layoutAnimators.valueAt(i));
    for (int i = 0; i < transitions.size(); i++) all.add(transitions.valueAt(i));
    for (int i = 0; i < keyframeAnimators.size(); i++) all.add(keyframeAnimators.valueAt(i));
    layoutAnimators.clear();
    transitions.clear();
    keyframeAnimators.clear();
    motions.clear();
    for (Animator running : all) running.cancel();
  }

  /** Continuous motion has its own track, apart from the transition. */
  private void keyframes(View view, int id, Effects fx) {
    // Removing the motion before re-applying the base makes applyDynamic use identity motion
    // values, so a view whose keyframes stop returns to its plain style.
    ValueAnimator previous = keyframeAnimators.get(id);
    if (previous != null) previous.cancel();
    keyframeAnimators.remove(id);
    motions.remove(id);
    if (fx.keyframes == 0) {
      Dynamic base = statics.get(id);
      if (base != null) applyDynamic(view, base);
      return;
    }
    Effects.Motion motion = new Effects.Motion();
    motions.put(id, motion);
    ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
    animator.setDuration((long) fx.animationDuration);
    animator.setStartDelay((long) fx.animationDelay);
    animator.setInterpolator(new LinearInterpolator());
    // Example: 3 iterations repeat twice for three plays, 0 or 1 play once, and any negative count
    // repeats forever.
    animator.setRepeatCount(fx.iterations < 0 ? ValueAnimator.INFINITE : Math.max(0, fx.iterations - 1));
    int kind = fx.keyframes;
    // The easing is cloned so later changes to fx's array cannot reach the running listener.
    float[] easing = fx.animationEasing.clone();
    animator.addUpdateListener(
      progress -> {
        Effects.keyframes(kind, (float) progress.getAnimatedValue(), view.getHeight(), easing, motion);
        // applyDynamic folds the motion into the base values.
        Dynamic base = statics.get(id);
        if (base != null) applyDynamic(view, base);
      });
    keyframeAnimators.put(id, animator);
    animator.start();
  }

  boolean tracksPress(int id) {
    // Whether the native side asked to hear the pressed bit for this node.
    return (trackedStates.get(id) & STATE_PRESSED) != 0;
  }

  private void trackStates(int id, int mask) {
    trackedStates.put(id, mask);
    View view = views.get(id);
    if (view == null) return;
    updateHover(id, view);
  }

  private void updateHover(int id, View view) {
    // The hover listener exists only while hover is tracked or a mouse enter, leave or move event
    // is wanted. It always returns false, so hover still reaches the view.
    if ((trackedStates.get(id) & STATE_HOVERED) == 0
        && (events.get(id) & MOUSE_EVENTS) == 0) {
      view.setOnHoverListener(null);
      return;
    }
    view.setOnHoverListener(
      (target, event) -> {
        int kind;
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_HOVER_ENTER:
            reportState(id, STATE_HOVERED, true);
            kind = 51;
            break;
          case MotionEvent.ACTION_HOVER_MOVE:
            kind = 56;
            break;
          case MotionEvent.ACTION_HOVER_EXIT:
            reportState(id, STATE_HOVERED, false);
            kind = 52;
            break;
          default:
            return false;
        }
        if (wants(id, kind)) mouse(id, kind, target, event);
        // An enter also reports a move when moves are listened for.
        if (kind == 51 && wants(id, 56))
          mouse(id, 56, target, event);
        return false;
      });
  }

  /**
   * Local and root positions are sent in dp. The root offset is taken from screen locations, so it
   * works for views inside modal windows as well.
   */
  private void mouse(int id, int kind, View target, MotionEvent event) {
    // Root coordinates are relative to the host, or to the view's own window
    // when it lives elsewhere.
    View rootView = target.getRootView() == host.getRootView() ? host : target.getRootView();
    int[] location = new int[2];
    int[] rootLocation = new int[2];
    target.getLocationOnScreen(location);
    rootView.getLocationOnScreen(rootLocation);
    float logicalDensity = this.density;
    float localX = event.getX() / logicalDensity,
      localY = event.getY() / logicalDensity;
    float rootX = (event.getX() + location[0] - rootLocation[0]) / logicalDensity,
      rootY = (event.getY() + location[1] - rootLocation[1]) / logicalDensity;
    Native.mouse(handle(), id, kind, localX, localY, rootX, rootY, KeyCaptures.modifiers(event.getMetaState()));
  }

  /** Reported state bits: pressed = first, hovered = second, focused = third. */
  static final int STATE_PRESSED = 1, STATE_HOVERED = 2, STATE_FOCUSED = 4;

  /** Records a state bit and reports changes of tracked bits; focus is always tracked. */
  void reportState(int id, int bit, boolean on) {
    // Example: with only hovered tracked, a press changes currentStates but sends nothing; a later
    // focus change sends focused | hovered bits, never the pressed bit. Setting a bit that is
    // already on returns early.
    int current = currentStates.get(id);
    int after = on ? current | bit : current & ~bit;
    if (after == current) return;
    currentStates.put(id, after);
    int tracked = trackedStates.get(id) | STATE_FOCUSED;
    if ((bit & tracked) != 0) Native.states(handle(), id, after & tracked);
  }

  /**
   * The scroll gets mode 1 and each current child mode 2, and all of them re-apply their base so
   * the flip shows at once. Children inserted later get their mode in insert().
   */
  private void setMirrored(ScrollBox box, boolean on) {
    int id = box.id;
    int current = mirrors.get(id);
    if ((current == 1) == on) return;
    if (on) mirrors.put(id, 1);
    else mirrors.delete(id);
    Dynamic base = statics.get(id);
    applyDynamic(box, base == null ? new Dynamic() : base);
    ViewGroup content = box.content;
    for (int i = 0; i < content.getChildCount(); i++) {
      View child = content.getChildAt(i);
      if (child instanceof Node) {
        int childId = ((Node) child).nodeId();
        if (on) mirrors.put(childId, 2);
        else mirrors.delete(childId);
        Dynamic childBase = statics.get(childId);
        applyDynamic(child, childBase == null ? new Dynamic() : childBase);
      }
    }
  }

  /** Mirror mode: 1 for a mirrored scroll itself, 2 for its children. */
  private int mirror(View view) {
    // Nodes without an entry read 0, so unmirrored views pay only a map lookup.
    return view instanceof Node ? mirrors.get(((Node) view).nodeId()) : 0;
  }

  /**
   * Example for a mirrored scroll's child (mode 2): tx 10 dp at density 2 gives translation -20,
   * scaleX 1 becomes -1, and rotation 30 becomes -30. Keyframe motion then multiplies alpha and
   * scale, adds its rotation, and adds its Y offset, which is already in pixels.
   */
  private void applyDynamic(View view, Dynamic next) {
    int flip = mirror(view);
    float sign = flip == 2 ? -1f : 1f; // children of a mirrored scroll counter its flip
    Effects.Motion motion = motions.get(view instanceof Node ? ((Node) view).nodeId() : -1);
    float alpha = motion != null ? motion.alpha : 1f;
    float scale = motion != null ? motion.scale : 1f;
    float motionRotate = motion != null ? motion.rotate : 0f;
    float motionY = motion != null ? motion.ty : 0f;
    view.setAlpha(next.opacity * alpha);
    view.setTranslationX(next.tx * sign * density);
    view.setTranslationY(next.ty * density + motionY);
    view.setScaleX((flip != 0 ? -next.sx : next.sx) * scale);
    view.setScaleY(next.sy * scale);
    view.setRotation((next.rotate + motionRotate) * sign);
    view.setRotationX(next.rotateX);
    view.setRotationY(sign * next.rotateY);
    setPerspective(view, next.perspective);
    // Backface visibility follows the rotation.
    Decor backfaceDecor = decor(view);
    if (backfaceDecor != null) backfaceDecor.applyBackface(view);
    Decor nextDecor = decor(view);
    // The decor is only repainted when fill or border colors actually change.
    if (nextDecor != null
      && (nextDecor.fill != next.background
      || !Arrays.equals(nextDecor.borderColors, next.borderColors))) {
      nextDecor.fill = next.background;
      System.arraycopy(next.borderColors, 0, nextDecor.borderColors, 0, 4);
      view.invalidate();
    }
    if (view instanceof TextBox) ((TextBox) view).setColor(false, 0);
  }

  private void setPerspective(View view, float distance) {
    // A zero distance falls back to 1.25 / 1600. Example at density 2: 1 / distance is 1280, so
    // the camera distance is about 4 * 1280 * 2.236, roughly 11449 pixels.
    if (distance == 0) distance = 1.25f / 1600f;
    float camera = Math.abs(density * density * (-1f / distance) * (float) Math.sqrt(5));
    // Values within a relative 1e-5 of the current camera distance are skipped, so repeated
    // identical perspectives do not reset it.
    if (Math.abs(Math.abs(view.getCameraDistance()) - camera) <= (1e-5f * camera)) return;
    view.setCameraDistance(camera);
  }

  int longPressDelay(int id) {
    Feedback record = feedback.get(id);
    // Falls back to the system long-press timeout when no record exists or the delay is -1.
    return record == null || record.longPressDelay < 0 ? ViewConfiguration.getLongPressTimeout() : record.longPressDelay;
  }

  /** The ripple mask is the corner shape: stale once the corners change. */
  private void rippleMaskDirty(int id) {
    // Only an existing ripple needs redrawing; nodes without feedback records return at once.
    Feedback record = feedback.get(id);
    if (record == null || record.ripple == null) return;
    record.ripple.invalidateSelf();
  }

  /** Whether the press needs tracking at all (pressed state or ripple). */
  boolean hasPressFeedback(int id) {
    Feedback record = feedback.get(id);
    return tracksPress(id) || record != null && record.ripple != null;
  }

  void pressFeedback(View view, int id, boolean pressed, float x, float y) {
    reportState(id, STATE_PRESSED, pressed);
    Feedback record = feedback.get(id);
    if (record == null) return;
    if (record.ripple != null) {
      // The hotspot moves only on press, so the release animates from where the press began.
      if (pressed) record.ripple.setHotspot(x, y);
      record.ripple.setState(
        pressed
          ? new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}
          : new int[]{android.R.attr.state_enabled});
    }
  }

  /**
   * An old ripple is removed first: a foreground ripple is cleared, and a background one is
   * replaced by the bare decor. Flag bit 1 adds a ripple, bit 2 drops the corner-shaped mask, and
   * bit 4 puts it in the foreground. Without bit 1 the view is left with no ripple.
   */
  private void setRipple(View view, Feedback record, int flags, Integer color, float radius) {
    Decor decor = view instanceof Box ?
      ((Box) view).decor :
      view instanceof TextBox ? ((TextBox) view).decor :
        view instanceof ImageBox ? ((ImageBox) view).decor : null;
    if (decor == null) return;
    if (record.ripple != null) {
      if (record.rippleForeground) view.setForeground(null);
      else view.setBackground(decor);
      record.ripple = null;
    }
    if ((flags & 1) == 0) return;
    int tint = color == null ? themeHighlight() : color;
    RippleDrawable ripple = new RippleDrawable(
      ColorStateList.valueOf(tint), null, (flags & 2) != 0 ? null : new Drawable() {
      private final Path path = new Path();
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

      @Override
      public void draw(Canvas canvas) {
        paint.setColor(0xffffffff);
        canvas.drawPath(decor.shape(getBounds(), 0, path), paint);
      }

      @Override
      public void setAlpha(int alpha) {
      }

      @Override
      public void setColorFilter(ColorFilter filter) {
      }

      @Override
      public int getOpacity() {
        return android.graphics.PixelFormat.TRANSLUCENT;
      }
    });
    // A negative radius keeps the ripple's default radius; otherwise dp becomes pixels.
    if (radius >= 0) ripple.setRadius(Math.round(radius * density));
    record.ripple = ripple;
    record.rippleForeground = (flags & 4) != 0;
    if (record.rippleForeground) view.setForeground(ripple);
    else view.setBackground(new LayerDrawable(
      new Drawable[]{decor, ripple}));
  }

  private int themeHighlight() {
    TypedValue theme = new TypedValue();
    // The theme's highlight can be a color resource or an inline color value; the fixed fallback
    // is used when the attribute does not resolve.
    if (context.getTheme()
      .resolveAttribute(android.R.attr.colorControlHighlight, theme, true))
      return theme.resourceId != 0 ? context.getColor(theme.resourceId) : theme.data;
    return 0x1f000000;
  }

  boolean hasHitSlop() {
    return slops.size() > 0;
  }

  /** Null when the view has no slop (the common case). */
  float[] hitSlop(int id) {
    return slops.get(id);
  }

  /**
   * Key captures, focus props, key parents and pan activation are stored before the view check, so
   * they take effect even for an id whose view is not registered. A new A11y record replaces the
   * old one on every call.
   */
  private void viewProps(ByteBuffer cursor, Object[] strings) {
    int id = cursor.getInt();
    View target = views.get(id);
    int pointerEvents = cursor.getInt();
    float hitLeft = cursor.getFloat() * density,
      hitTop = cursor.getFloat() * density,
      hitRight = cursor.getFloat() * density,
      hitBottom = cursor.getFloat() * density;
    A11y a11y = new A11y(this, id);
    a11y.accessible = cursor.getInt();
    a11y.label = string(strings, cursor.getInt());
    a11y.hint = string(strings, cursor.getInt());
    a11y.role = cursor.getInt();
    a11y.state = cursor.getInt();
    a11y.hasValue = cursor.getInt() != 0;
    if (a11y.hasValue) {
      a11y.min = cursor.getFloat();
      a11y.max = cursor.getFloat();
      a11y.now = cursor.getFloat();
      a11y.valueText = string(strings, cursor.getInt());
    }
    a11y.hidden = cursor.getInt() != 0;
    a11y.liveRegion = cursor.getInt();
    a11y.actionNames = new String[cursor.getInt()];
    a11y.actionLabels = new String[a11y.actionNames.length];
    for (int i = 0; i < a11y.actionNames.length; i++) {
      a11y.actionNames[i] = string(strings, cursor.getInt());
      a11y.actionLabels[i] = string(strings, cursor.getInt());
    }
    a11y.testId = string(strings, cursor.getInt());
    String scrollKey = string(strings, cursor.getInt());
    float longPressMs = cursor.getFloat();
    int feedbackFlags = cursor.getInt();
    Integer rippleColor = null;
    float rippleExtent = -1;
    // Ripple color and extent appear in the record only when feedback bit 1 is set.
    if ((feedbackFlags & 1) != 0) {
      rippleColor = optColor(cursor);
      rippleExtent = cursor.getFloat();
    }
    int hasPanActivation = cursor.getInt();
    if (hasPanActivation != 0)
      panActivations.put(
        id,
        new float[]{cursor.getFloat(), cursor.getFloat(), cursor.getFloat(), cursor.getFloat()});
    else panActivations.remove(id);
    boolean selectable = cursor.getInt() != 0;
    boolean continuesText = cursor.getInt() != 0;
    SelectableView.MenuEntry[] menu = new SelectableView.MenuEntry[cursor.getInt()];
    for (int i = 0; i < menu.length; i++) {
      int action = cursor.getInt();
      boolean enabled = cursor.getInt() != 0;
      menu[i] = new SelectableView.MenuEntry(
        action, enabled, string(strings, cursor.getInt()));
    }
    int captureMode = cursor.getInt();
    if (captureMode == 2) {
      int captureCount = cursor.getInt();
      // Example: two captured keys give {2, 2, key1, mods1, key2, mods2}, six ints in all.
      int[] keyCapture = new int[captureCount * 2 + 2];
      keyCapture[0] = 2;
      keyCapture[1] = captureCount;
      for (int i = 0; i < captureCount; i++) {
        keyCapture[i * 2 + 2] = cursor.getInt();
        keyCapture[i * 2 + 3] = cursor.getInt();
      }
      keyCaptures.put(id, keyCapture);
    } else if (captureMode == 1) keyCaptures.put(id, new int[]{1});
    else keyCaptures.remove(id);
    int focusProp = cursor.getInt();
    focusProps.put(id, focusProp);
    int keyParent = cursor.getInt();
    if (keyParent >= 0) keyParents.put(id, keyParent);
    else keyParents.delete(id);
    if (target == null) return;
    if (target instanceof TextBox) ((TextBox) target).continuesText = continuesText;
    SelectableView existing = selectableViews.get(id);
    // A view re-created under the same id gets a fresh SelectableView, and turning selection off
    // clears and removes the old one.
    if (selectable && (existing == null || existing.view != target)) {
      // A view re-created under the same id replaces the old selection.
      if (existing != null) existing.clear();
      selectableViews.put(id, new SelectableView(this, target, id));
    } else if (!selectable && existing != null) {
      existing.clear();
      selectableViews.remove(id);
    }
    SelectableView settled = selectableViews.get(id);
    if (settled != null) settled.menu = menu;
    Feedback record = feedback.get(id);
    if (record == null) feedback.put(id, record = new Feedback());
    // A negative delay stores -1 so longPressDelay uses the system timeout.
    record.longPressDelay = longPressMs >= 0 ? Math.round(longPressMs) : -1;
    setRipple(target, record, feedbackFlags, rippleColor, rippleExtent);
    // All-zero slop drops the entry, which keeps hasHitSlop false when no view needs it.
    if (hitLeft == 0 && hitTop == 0 && hitRight == 0 && hitBottom == 0) slops.remove(id);
    else
      slops.put(id, new float[]{hitLeft, hitTop, hitRight, hitBottom});
    if (target instanceof Box) ((Box) target).pointerEvents = pointerEvents;
    if (target instanceof InputBox) ((InputBox) target).pointerEvents = pointerEvents;
    if (target instanceof TextBox) ((TextBox) target).a11y = a11y;
    this.a11y.put(id, a11y);
    a11y.apply(target);
    updateFocusable(id, target);
    // A null key unkeys a scroll, detaching any watcher for its previous key.
    if (target instanceof ScrollBox) keyScroll(((ScrollBox) target), scrollKey);
  }

  private static String string(Object[] strings, int index) {
    // A negative index means no string.
    return index >= 0 ? (String) strings[index] : null;
  }

  /** Sets the canvas drawing and requests the images it names that it lacks. */
  private void drawing(CanvasBox box, int[] commands, Object[] strings) {
    // setDrawing returns the image names the drawing uses. Names already loaded are skipped, and a
    // failed load is only logged.
    for (String name : box.setDrawing(commands, strings)) {
      if (box.images.containsKey(name)) continue;
      Images.Image image =
        images.request(
          name, 0, 0, (loaded, error) -> {
            if (loaded != null) {
              box.images.put(name, loaded);
              box.invalidate();
            } else Log.w("nsh", "canvas image failed: " + error);
          });
      if (image != null) box.images.put(name, image); // a memory hit is synchronous
    }
  }

  float stickyOffset(int cellId) {
    Float offset = stickyOffsets.get(cellId);
    return offset == null ? 0 : offset;
  }

  void forgetStickyOffset(int cellId) {
    stickyOffsets.remove(cellId);
  }

  /**
   * Applies the native side's animated outputs: slot 0, then triples of
   * (view id as raw float bits, output kind, value).
   */
  void outputs(float[] flat) {
    // The loop stops when fewer than three floats remain, e.g. length 7 gives two triples after
    // slot 0. Ids travel as raw float bits, so they are recovered with floatToRawIntBits, not by
    // casting.
    if (flat == null || flat.length == 0) return;
    for (int i = 1; i + 2 < flat.length; i += 3) {
      View view = views.get(Float.floatToRawIntBits(flat[i]));
      if (view == null) continue;
      float value = flat[i + 2];
      int outputKind = (int) flat[i + 1];
      if (outputKind >= COMPONENT_NUMBER) {
        if (!(view instanceof ComponentBox)) continue;
        boolean color = outputKind >= COMPONENT_COLOR;
        ((ComponentBox) view).setAnimated(
          outputKind - (color ? COMPONENT_COLOR : COMPONENT_NUMBER), color, value);
        continue;
      }
      if (outputKind >= CANVAS_ARG) {
        if (!(view instanceof CanvasBox)) continue;
        ((CanvasBox) view).setSlot(outputKind - CANVAS_ARG, value);
        continue;
      }
      switch (outputKind) {
        case 0: // opacity
          // Opacity is clamped to 0..1.
          view.setAlpha(Math.max(0, Math.min(1, value)));
          break;
        case 1: // translate x
          // Mirrored children invert horizontal translation, and mirrored scrolls and their
          // children negate scaleX, matching applyDynamic.
          view.setTranslationX((mirror(view) == 2 ? -1 : 1) * value * density);
          break;
        case 2: // translate y
          view.setTranslationY(value * density);
          break;
        case 3: // scale
          view.setScaleX(mirror(view) != 0 ? -value : value);
          view.setScaleY(value);
          break;
        case 4: // scale x
          view.setScaleX(mirror(view) != 0 ? -value : value);
          break;
        case 5: // scale y
          view.setScaleY(value);
          break;
        case 6: // rotate
          view.setRotation((mirror(view) == 2 ? -1 : 1) * value);
          break;
        case 7: { // background color
          Decor decor = decor(view);
          // Colors also travel as raw float bits.
          int color = Float.floatToRawIntBits(value);
          if (decor != null && decor.fill != color) {
            decor.fill = color;
            view.invalidate();
          }
        }
        break;
        case 8: // rotate x
        case 9: { // rotate y
          // Kinds 8 and 9 share this branch; both update the backface state afterwards, since
          // visibility follows rotation.
          if (outputKind == 8) view.setRotationX(value);
          else view.setRotationY((mirror(view) == 2 ? -1 : 1) * value);
          Decor rotated = decor(view);
          if (rotated != null) rotated.applyBackface(view);
        }
        break;
        case 10: // perspective
          setPerspective(view, value);
          break;
        case 11: { // border color
          Decor decor = decor(view);
          int color = Float.floatToRawIntBits(value);
          if (decor != null
            && (decor.borderColors[0] != color
            || decor.borderColors[1] != color
            || decor.borderColors[2] != color
            || decor.borderColors[3] != color)) {
            Arrays.fill(decor.borderColors, color);
            view.invalidate();
          }
        }
        break;
        case 12: // text color
          if (view instanceof TextBox) ((TextBox) view).setColor(true, Float.floatToRawIntBits(value));
          break;
        case 15: { // sticky offset
          int id = Float.floatToRawIntBits(flat[i]);
          // Stored in pixels. The sticky host re-pins only when the value actually changed.
          Float previous = stickyOffsets.put(id, value * density);
          ScrollBox scrollBox = stickyHosts.get(id);
          if (scrollBox != null && (previous == null || previous != value * density))
            scrollBox.pinSticky();
          break;
        }
        default:
          break;
      }
    }
    // A non-zero first slot asks for more frames.
    if (flat[0] != 0) host.requestFrames();
  }

  /** Insert into a stack, modal or screen header; false leaves normal insertion. */
  private boolean insertHosted(int parentId, int childId, int before) {
    // Example: screens [10, 11, 12] with 13 inserted before 11 gives [10, 13, 11, 12]. A screen
    // already in the list is removed first, so reinsertion moves it, and an unknown anchor
    // appends.
    View parent = views.get(parentId);
    View child = views.get(childId);
    if (child instanceof StackBox.ScreenBox && parent instanceof StackBox) {
      StackBox stack = (StackBox) parent;
      stack.screens.remove(Integer.valueOf(childId));
      int index = before >= 0 ? stack.screens.indexOf(before) : -1;
      stack.screens.add(index < 0 ? stack.screens.size() : index, childId);
      dirtyStacks.add(parentId);
    } else if (modals.get(childId) != null) {
      // A modal node is only marked; finishNavigation shows it because hosts now names a parent.
      dirtyModals.add(childId);
    } else if (parent instanceof StackBox.ScreenBox && child instanceof Box && headerItem(childId)) {
      dirtyScreens.add(parentId);
    } else return false;
    hosts.put(childId, parentId);
    return true;
  }

  private boolean headerItem(int id) {
    return headerItems.contains(id);
  }

  /**
   * Returns false for children not placed by insertHosted, so the caller detaches them normally.
   * Stack screens leave both the screens and popped lists.
   */
  private boolean removeHosted(int childId) {
    int parentId = hosts.get(childId, -1);
    if (parentId < 0) return false;
    hosts.delete(childId);
    View parent = views.get(parentId);
    View child = views.get(childId);
    if (parent instanceof StackBox) {
      StackBox stack = (StackBox) parent;
      stack.screens.remove(Integer.valueOf(childId));
      stack.popped.remove(Integer.valueOf(childId));
      dirtyStacks.add(parentId);
    } else if (modals.get(childId) != null) dirtyModals.add(childId);
    else if (child != null) {
      detach(child);
      dirtyScreens.add(parentId);
    }
    return true;
  }

  /**
   * Each optional color is a flag and then a value; skip consumes the value and yields 0, so the
   * record length is the same either way.
   */
  private void screenConfig(ByteBuffer cursor, Object[] strings) {
    int id = cursor.getInt();
    ScreenOptions options = new ScreenOptions();
    options.title = string(strings, cursor.getInt());
    options.shown = cursor.getInt() != 0;
    // Read and not used.
    cursor.getInt();
    options.transparent = cursor.getInt() != 0;
    options.tint = cursor.getInt() != 0 ? cursor.getInt() : skip(cursor);
    options.background = cursor.getInt() != 0 ? cursor.getInt() : skip(cursor);
    options.titleColor = cursor.getInt() != 0 ? cursor.getInt() : skip(cursor);
    options.backVisible = cursor.getInt() != 0;
    options.gesture = cursor.getInt() != 0;
    options.preventBack = cursor.getInt() != 0;
    options.animation = cursor.getInt();
    options.left = cursor.getInt();
    options.right = cursor.getInt();
    options.titleView = cursor.getInt();
    options.headerHeight = cursor.getFloat();
    options.backTitle = string(strings, cursor.getInt());
    screenOptions.put(id, options);
    dirtyScreens.add(id);
    // The owning stack is marked too, since its reconcile can change which screens are pushed.
    int host = hosts.get(id, -1);
    if (host >= 0) dirtyStacks.add(host);
  }

  private static int skip(ByteBuffer cursor) {
    cursor.getInt();
    return 0;
  }

  private void finishNavigation() {
    // Stacks reconcile first and mark all their screens, so the screen pass below configures every
    // screen in any changed stack.
    for (int id : dirtyStacks) {
      View view = views.get(id);
      if (view instanceof StackBox) {
        StackBox stack = (StackBox) view;
        for (int screen : stack.screens) dirtyScreens.add(screen);
        stack.reconcile();
      }
    }
    dirtyStacks.clear();
    for (int screenId : dirtyScreens) {
      View view = views.get(screenId);
      ScreenOptions options = screenOptions.get(screenId);
      if (!(view instanceof StackBox.ScreenBox) || options == null) continue;
      View host = views.get(hosts.get(screenId, -1));
      int screenIndex = host instanceof StackBox ? ((StackBox) host).screens.indexOf(screenId) : -1;
      // Only screens above the first are pushed. Example: a screen at index 2 gets pushed = true
      // and the back title from the screen at index 1.
      boolean pushed = screenIndex > 0;
      ScreenOptions previous =
        pushed ? screenOptions.get(((StackBox) host).screens.get(screenIndex - 1)) : null;
      ((StackBox.ScreenBox) view)
        .configure(
          this, options.title, options.shown, options.transparent,
          options.tint, options.background, options.titleColor, options.backVisible,
          options.gesture, options.preventBack, options.animation,
          options.left, options.right, options.titleView,
          options.headerHeight, pushed, previous == null ? null : previous.backTitle);
      reportScreenInsets(screenId, options);
    }
    dirtyScreens.clear();
    // A modal still in hosts is shown and moved to the top of shownModals with the current status
    // bar; one removed from hosts is dismissed.
    for (int id : dirtyModals) {
      ModalHost modal = modals.get(id);
      if (modal == null) continue;
      if (hosts.get(id, -1) >= 0) {
        modal.show();
        shownModals.remove(modal);
        shownModals.add(modal);
        modal.statusBar(Math.max(barStyle, 0), barHidden, night());
      } else {
        modal.dismiss();
        shownModals.remove(modal);
      }
    }
    dirtyModals.clear();
    // Back handling is recomputed after every batch, since modals and stacks may have changed.
    updateBack();
  }

  /** Re-pads every screen's toolbar and reports its insets again. */
  void reportAllScreenInsets() {
    // Screens whose view is not a ScreenBox are skipped.
    for (int i = 0; i < screenOptions.size(); i++) {
      int id = screenOptions.keyAt(i);
      View view = views.get(id);
      if (view instanceof StackBox.ScreenBox) {
        ((StackBox.ScreenBox) view).padToolbar();
        reportScreenInsets(id, screenOptions.valueAt(i));
      }
    }
  }

  private void reportScreenInsets(int id, ScreenOptions options) {
    // A shown, not-transparent header leaves the screen a top inset of 0.
    boolean shrinks = options.shown && !options.transparent;
    insets(id, shrinks ? 0 : host.safeTop(), host.safeRight(), host.safeBottom(), host.safeLeft());
  }

  void insets(int id, float top, float right, float bottom, float left) {
    // Left in the high 16 bits, right in the low 16 bits.
    int lr = (Math.round(left) << 16) | (Math.round(right) & 0xffff);
    Native.event(handle(), id, 24, null, lr, top, bottom);
  }

  void rootSize(int id, float width, float height, float top, float right, float bottom, float left) {
    // The root's size goes to the native side before its insets.
    Native.rootSize(handle(), id, width, height, top, right, bottom, left);
    insets(id, top, right, bottom, left);
  }

  boolean wantsBack() {
    // Back is wanted while a modal is shown, a stack can pop or prevents back, or the root listens
    // for event 32.
    return !shownModals.isEmpty() || backStack() != null || wants(1, 32);
  }

  void updateBack() {
    host.setBackHandling(wantsBack());
  }

  boolean hasShownModal() {
    return !shownModals.isEmpty();
  }

  /** The dialog windows of the shown modals. */
  List<Window> modalWindows() {
    ArrayList<Window> windows = new ArrayList<>();
    for (ModalHost modal : shownModals) {
      Window window = modal.dialogWindow();
      if (window != null) windows.add(window);
    }
    return windows;
  }

  /** The window view of the topmost shown modal that has one, or null. */
  View topModalWindow() {
    for (int i = shownModals.size() - 1; i >= 0; i--) {
      View window = shownModals.get(i).window();
      if (window != null) return window;
    }
    return null;
  }

  /** The topmost stack that prevents back or can pop, or null. */
  StackBox backStack() {
    for (int i = stacks.size() - 1; i >= 0; i--) {
      StackBox stack = stacks.get(i);
      if (stack.preventsBack() || stack.canPop()) return stack;
    }
    return null;
  }

  void modalClosed(ModalHost modal) {
    shownModals.remove(modal);
    updateBack();
  }

  boolean listensToBack() {
    return wants(1, 32);
  }

  /**
   * Order matters: the top modal comes first, then a root listener for event 32, then the topmost
   * stack; false lets the platform handle back.
   */
  boolean handleBack() {
    if (!shownModals.isEmpty()) {
      shownModals.get(shownModals.size() - 1).backPressed();
      return true;
    }
    if (listensToBack()) {
      event(1, 32);
      return true;
    }
    StackBox stack = backStack();
    if (stack != null) {
      stack.back();
      return true;
    }
    return false;
  }

  /**
   * Same order as handleBack, without the root listener; with nothing to go back to, the app
   * exits.
   */
  private void defaultBack() {
    if (!shownModals.isEmpty()) {
      shownModals.get(shownModals.size() - 1).backPressed();
      return;
    }
    StackBox stack = backStack();
    if (stack != null) stack.back();
    else host.exitApp();
  }

  // ─── images ──────────────────────────────────────────────────────────────

  private void image(
    int id, String uri, int resize, String placeholder, int blur, int fade) {
    // Resize mode and fade always update. When uri, placeholder and blur are unchanged the view
    // only redraws, so an identical image record does not reload.
    View view = views.get(id);
    if (!(view instanceof ImageBox)) return;
    ImageBox image = (ImageBox) view;
    image.resizeMode = resize;
    image.fadeMs = fade;
    boolean unchanged =
      Objects.equals(uri, image.uri)
        && Objects.equals(placeholder, image.placeholderUri)
        && blur == image.blurPx;
    if (unchanged) {
      image.invalidate();
      return;
    }
    // Pending loads are cancelled with their old keys before the fields change, because
    // cancelImage matches on uri, size and blur.
    cancelImage(image);
    image.setImage(null, 0);
    image.imageShown = false;
    image.uri = uri;
    image.placeholderUri = placeholder;
    image.blurPx = blur;
    loadImage(image);
  }

  private void loadImage(ImageBox image) {
    // A request already in flight for either image blocks a new one; imageDone and placeholderDone
    // reset these sizes.
    if (image.requestedPx > 0 || image.placeholderPx > 0) {
      return;
    }
    Box.Frame target = Box.frame(image);
    // The longer side in pixels is the size requested. A view not yet framed returns here, and
    // frame() calls again later.
    int size = Math.max(target.right - target.left, target.bottom - target.top);
    if (size <= 0) {
      return;
    }
    if (image.uri != null && !image.imageShown) {
      image.requestedPx = size;
      // A cache hit arrives synchronously, so it is shown at once with no fade and the placeholder
      // below is skipped. A miss sends load-start event 25 when wanted.
      Images.Image cached = images.request(image.uri, size, image.blurPx, image.callback);
      if (cached != null) {
        image.requestedPx = 0;
        image.setImage(cached, 0);
        image.imageShown = true;
        loaded(image, cached);
      } else if (wants(image.id, 25)) event(image.id, 25);
    }
    if (image.placeholderUri != null && !image.imageShown) {
      image.placeholderPx = size;
      Images.Image cached = images.request(image.placeholderUri, size, 0, image.placeholderCallback);
      if (cached != null) {
        image.placeholderPx = 0;
        image.setImage(cached, 0);
      }
    }
  }

  private void cancelImage(ImageBox image) {
    // Cancels use the same uri, size, blur and callback tuple as the request, and both sizes go
    // back to 0 either way.
    if (image.uri != null && image.requestedPx > 0)
      images.cancel(image.uri, image.requestedPx, image.blurPx, image.callback);
    if (image.placeholderUri != null && image.placeholderPx > 0)
      images.cancel(image.placeholderUri, image.placeholderPx, 0, image.placeholderCallback);
    image.requestedPx = 0;
    image.placeholderPx = 0;
  }

  private void imageDone(ImageBox image, Images.Image loaded, String error) {
    image.requestedPx = 0;
    int id = image.id;
    // A view deleted or re-created while loading ignores the result.
    if (views.get(id) != image) return; // deleted while loading
    if (loaded != null) {
      // A negative fade uses 300 ms; a cached hit in loadImage never fades.
      image.setImage(loaded, image.fadeMs < 0 ? 300 : image.fadeMs);
      image.imageShown = true;
      loaded(image, loaded);
    } else {
      // Failure sends event 8 with the error text, then event 42, which is also sent after
      // success.
      if (wants(id, 8)) event(id, 8, error, 0, 0, 0);
      if (wants(id, 42))
        event(id, 42);
    }
  }

  private void placeholderDone(ImageBox image, Images.Image placeholder) {
    image.placeholderPx = 0;
    if (views.get(image.id) != image) return;
    // The placeholder is dropped if the real image won the race.
    if (image.imageShown) return; // the real uri already won
    if (placeholder != null) image.setImage(placeholder, 0);
  }

  private void loaded(ImageBox image, Images.Image result) {
    // Success reports event 7 with the image's width and height.
    if (wants(image.id, 7))
      event(image.id, 7, null, 0, result.width, result.height);
    if (wants(image.id, 42))
      event(image.id, 42);
  }

  /**
   * All fields are read before the type check, so a non-input id keeps the cursor aligned; a
   * negative placeholder index means none.
   */
  private void input(ByteBuffer cursor, Object[] strings) {
    View view = views.get(cursor.getInt());
    float fontSize = cursor.getFloat();
    int fontWeight = cursor.getInt();
    boolean wrap = cursor.getInt() != 0;
    int lineAlign = cursor.getInt();
    int placeholderIndex = cursor.getInt();
    float lineSpacing = cursor.getFloat();
    int color = cursor.getInt();
    String effectName = (String) strings[cursor.getInt()];
    boolean wrapEnabled = cursor.getInt() != 0;
    int maxLines = cursor.getInt();
    boolean editable = cursor.getInt() != 0;
    int keyboard = cursor.getInt();
    int submitBehavior = cursor.getInt();
    int keyboardAppearance = cursor.getInt();
    boolean highlightOnFocus = cursor.getInt() != 0;
    boolean forwardTabKey = cursor.getInt() != 0;
    int letterSpacing = cursor.getInt();
    boolean transformed = cursor.getInt() != 0;
    boolean decorated = cursor.getInt() != 0;
    boolean lineStyled = cursor.getInt() != 0;
    int textDecoration = cursor.getInt();
    boolean transparentText = cursor.getInt() != 0;
    int textTransform = cursor.getInt(), caret = cursor.getInt();
    String autofill = optString(cursor, strings);
    boolean rightToLeft = cursor.getInt() != 0;
    boolean caretHidden = cursor.getInt() != 0;
    boolean pasteInserts = cursor.getInt() != 0;
    boolean vertical = cursor.getInt() != 0;
    boolean horizontal = cursor.getInt() != 0;
    if (!(view instanceof InputBox)) return;
    InputBox input = ((InputBox) view);
    input.pasteInserts = pasteInserts;
    input.setScrollbar(vertical, horizontal);
    input.edit.setCursorVisible(!caretHidden);
    input.setAutofill(autofill);
    input.edit.setLayoutDirection(rightToLeft ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    input.configure(
      fontSize, fontWeight, wrap, lineAlign, placeholderIndex >= 0 ? (String) strings[placeholderIndex] : null,
      lineSpacing, color, effectName, wrapEnabled, maxLines, editable, keyboard, submitBehavior,
      keyboardAppearance, highlightOnFocus, forwardTabKey, letterSpacing, transformed, decorated,
      lineStyled, textDecoration, transparentText, textTransform, caret);
  }

  void hideKeyboardIn(View root) {
    View focus = root.findFocus();
    // Only a text editor's keyboard is hidden. Focus then moves to the host when the editor lives
    // in the host's window.
    if (focus != null && focus.onCheckIsTextEditor()) {
      InputMethodManager imm =
        (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
      if (focus.getRootView() == host.getRootView()) host.requestFocus();
      return;
    }
  }

  /** Applies an orientation mask; 0 restores the activity's own request. */
  private void orientations(int mask) {
    // Example masks: 1 | 2 gives user portrait, 8 gives landscape, 1 | 8 gives user, and 15 gives
    // full user. The activity's original request is saved once, before the first override, and
    // restored when the mask is 0.
    Activity activity = SystemUi.activity(context);
    if (activity == null) return;
    if (mask == 0) {
      if (ownOrientation != null) activity.setRequestedOrientation(ownOrientation);
      ownOrientation = null;
      return;
    }
    if (ownOrientation == null) ownOrientation = activity.getRequestedOrientation();
    boolean portrait = (mask & 1) != 0;
    boolean portraitDown = (mask & 2) != 0;
    boolean landscapeReverse = (mask & 4) != 0;
    boolean landscape = (mask & 8) != 0;
    int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    if ((!portrait && !portraitDown) || (!landscapeReverse && !landscape)) {
      if (portrait && portraitDown) orientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
      else if (portrait) orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      else if (portraitDown) orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
      else if (landscapeReverse && landscape) orientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
      else if (landscapeReverse) orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    } else {
      orientation = portrait && portraitDown && landscapeReverse && landscape
        ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        : ActivityInfo.SCREEN_ORIENTATION_USER;
    }
    activity.setRequestedOrientation(orientation);
  }

  // Maps a haptic style to a performHapticFeedback constant; unknown styles do nothing.
  private static void haptic(View view, int style) {
    // Styles 0, 6 and 8 choose their constant by SDK level.
    boolean tier30 = Build.VERSION.SDK_INT >= 30;
    int constant;
    switch (style) {
      case 0:
        constant = Build.VERSION.SDK_INT >= 34
          ? HapticFeedbackConstants.SEGMENT_TICK : HapticFeedbackConstants.CLOCK_TICK;
        break;
      case 1:
        constant = HapticFeedbackConstants.KEYBOARD_TAP;
        break;
      case 2:
        constant = HapticFeedbackConstants.VIRTUAL_KEY;
        break;
      case 3:
        constant = HapticFeedbackConstants.LONG_PRESS;
        break;
      case 4:
        constant = HapticFeedbackConstants.CLOCK_TICK;
        break;
      case 5:
        constant = HapticFeedbackConstants.CONTEXT_CLICK;
        break;
      case 6:
        constant = tier30 ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY;
        break;
      case 7:
        constant = HapticFeedbackConstants.LONG_PRESS;
        break;
      case 8:
        constant = tier30 ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS;
        break;
      default:
        return;
    }
    view.performHapticFeedback(constant);
  }

  private void command(ByteBuffer cursor, Object[] strings) {
    int id = cursor.getInt();
    int command = cursor.getInt();
    View view = views.get(id);
    // Each case reads its own arguments after the id and command; unknown numbers read nothing
    // more.
    switch (command) {
      case 0: // focus
        // Inputs use their own focus; other nodes go through focusManaged, which checks that they
        // are shown focus stops.
        if (view instanceof InputBox) ((InputBox) view).focus();
        else focusManaged(id);
        break;
      case 1: // blur
        if (view instanceof InputBox) {
          ((InputBox) view).blur();
        } else if (view != null && managed(view) && view.isFocused()) {
          releaseFocus(view);
        } else if (modals.get(id) != null) {
          View modalRoot = view == null ? null : view.getRootView();
          if (modalRoot != null) {
            View active = modalRoot.findFocus();
            if (active != null && active != modalRoot) {
              InputBox input = inputOf(active);
              if (input != null) input.blur();
              else releaseFocus(active);
            }
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
              .hideSoftInputFromWindow(modalRoot.getWindowToken(), 0);
          }
        } else if (id == 1) {
          // Blur on the root: a focused input blurs itself. Otherwise focus is searched in the
          // host and then the top modal. When nothing is focused, the keyboard is hidden only if
          // no active text editor holds the window's focus.
          InputBox input = focusedInput();
          if (input != null) input.blur();
          else {
            View focus = host.findFocus();
            if (focus == null) {
              View modal = topModalWindow();
              if (modal != null) focus = modal.findFocus();
            }
            InputMethodManager imm =
              (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (focus != null) {
              imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
              if (focus != host) releaseFocus(focus);
            } else {
              View root = host.getRootView().findFocus();
              if (root == null || !root.onCheckIsTextEditor() || !imm.isActive(root))
                imm.hideSoftInputFromWindow(host.getWindowToken(), 0);
            }
          }
        }
        break;
      case 2: { // scroll to
        float x = cursor.getFloat(), y = cursor.getFloat();
        boolean animated = cursor.getInt() != 0;
        if (view instanceof ScrollBox) ((ScrollBox) view).scrollToPx(px(x), px(y), animated);
        else if (view instanceof InputBox) ((InputBox) view).scrollTextTo(y);
      }
      break;
      case 3: // exit app
        host.exitApp();
        break;
      case 4:
      case 5:
      case 6:
      case 7: // web commands without an argument
        if (view instanceof WebBox) ((WebBox) view).command(command, null);
        break;
      case 8:
      case 9: { // web commands with a string
        String url = (String) strings[cursor.getInt()];
        if (view instanceof WebBox) ((WebBox) view).command(command, url);
      }
      break;
      case 10: { // video seek
        float seconds = cursor.getFloat();
        if (view instanceof VideoBox) ((VideoBox) view).seek(seconds);
      }
      break;
      case 11: { // status bar
        int style = cursor.getInt();
        boolean hidden = cursor.getInt() != 0;
        // The third int is read and not used.
        cursor.getInt();
        barStyle = style;
        barHidden = hidden;
        SystemUi.statusBar(
          context, style, hidden, night());
        for (ModalHost modal : shownModals)
          modal.statusBar(style, hidden, night());
      }
      break;
      case 12: { // dialog
        int request = cursor.getInt();
        String title = optString(cursor, strings), msg = optString(cursor, strings);
        boolean confirm = cursor.getInt() != 0, expectInput = cursor.getInt() != 0;
        String[] buttons = new String[cursor.getInt()];
        int[] kinds = new int[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
          buttons[i] = (String) strings[cursor.getInt()];
          kinds[i] = cursor.getInt();
        }
        SystemUi.dialog(this, request, title, msg, confirm, expectInput, buttons, kinds);
      }
      break;
      case 14: { // claim the touch for a js responder
        // Any earlier claim is released first. A claim cancels presses on every ancestor, blocks
        // every ancestor scroll, and stops the direct parent from intercepting.
        boolean claim = cursor.getInt() != 0;
        clearJsResponder();
        if (claim && view != null) {
          for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof Box) {
              ((Box) parent).cancelPress();
            } else if (parent instanceof TextBox) {
              TextBox text = (TextBox) parent;
              if (text.press != null) text.press.cancel();
            }
            if (parent instanceof ScrollBox) {
              ScrollBox scroll = (ScrollBox) parent;
              scroll.jsBlocked = true;
              blockedScrolls.add(scroll);
            }
          }
          if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(true);
        }
      }
      break;
      case 15: // release the js responder
        clearJsResponder();
        break;
      case 16: { // selection
        int start = cursor.getInt(), end = cursor.getInt();
        if (view instanceof InputBox)
          ((InputBox) view).select(start, end);
      }
      break;
      case 17: { // announce
        String text = (String) strings[cursor.getInt()];
        (view == null ? host : view).announceForAccessibility(text);
      }
      break;
      case 18: // accessibility focus
        if (view != null) view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        break;
      case 19: { // image info
        int request = cursor.getInt();
        String uri = (String) strings[cursor.getInt()];
        // The result arrives later as event 43 on node 1, carrying the request id and either the
        // size or the error.
        images.info(
          uri, (width, height, error) -> {
            if (error != null)
              eventMap(
                1, 43,
                new String[]{"id", "error"},
                new Object[]{(double) request, error});
            else
              eventMap(
                1, 43,
                new String[]{"id", "width", "height"},
                new Object[]{(double) request, (double) width, (double) height});
          });
      }
      break;
      case 20: { // zoom to
        float scale = cursor.getFloat();
        boolean animated = cursor.getInt() != 0;
        float focusX = cursor.getFloat(), focusY = cursor.getFloat();
        boolean hasFocus = cursor.getInt() != 0;
        if (view instanceof ScrollBox)
          ((ScrollBox) view).zoomTo(scale, animated, focusX, focusY, hasFocus);
      }
      break;
      case 21: { // component command
        String method = string(strings, cursor.getInt()),
          argsJson = string(strings, cursor.getInt());
        if (view instanceof ComponentBox && ((ComponentBox) view).component != null)
          ((ComponentBox) view).component.command(method, Json.parse(argsJson));
      }
      break;
      case 22: // clipboard
        SystemUi.setClipboard(context, (String) strings[cursor.getInt()]);
        break;
      case 23: { // read clipboard
        int request = cursor.getInt();
        boolean hasOnly = cursor.getInt() != 0;
        // With hasOnly, the text is never sent, only whether there was some.
        String pasted = SystemUi.readClipboard(context, hasOnly);
        boolean has = pasted != null;
        if (!hasOnly && pasted != null)
          eventMap(
            1, 48,
            new String[]{"id", "has", "text"},
            new Object[]{(double) request, true, pasted});
        else
          eventMap(
            1, 48, new String[]{"id", "has"},
            new Object[]{(double) request, has});
      }
      break;
      case 24: // default back
        defaultBack();
        break;
      case 25: { // pick media
        Picker.Request options = new Picker.Request();
        options.id = cursor.getInt();
        options.limit = cursor.getInt();
        options.maxDimension = cursor.getInt();
        options.quality = cursor.getFloat();
        options.current = cursor.getInt() != 0;
        options.view = host;
        Picker.show(context, options);
      }
      break;
      case 26: { // open url
        int request = cursor.getInt();
        String url = (String) strings[cursor.getInt()];
        boolean opened = SystemUi.openUrl(context, url);
        eventMap(
          1, 65,
          new String[]{"id", "opened"},
          new Object[]{(double) request, opened});
      }
      break;
      case 27: // dialog colors
        for (int i = 0; i < dialogColors.length; i++)
          dialogColors[i] = cursor.getInt();
        break;
      case 28: { // open a file
        int request = cursor.getInt();
        String path = (String) strings[cursor.getInt()];
        if (SystemUi.openPath(context, path)) {
          eventMap(
            1, 69,
            new String[]{"id"},
            new Object[]{(double) request});
        } else {
          eventMap(
            1, 69,
            new String[]{"id", "error"},
            new Object[]{(double) request, "no app opened the file"});
        }
      }
      break;
      case 30: { // unsupported path command
        int request = cursor.getInt();
        String error = "not supported on Android";
        eventMap(
          1, 69,
          new String[]{"id", "error"},
          new Object[]{(double) request, error});
      }
      break;
      case 44: // notifications
        Notifications.command(this, cursor, strings);
        break;
      case 45: { // pick files
        Picker.Request options = new Picker.Request();
        options.id = cursor.getInt();
        options.limit = cursor.getInt();
        String extensions = (String) strings[cursor.getInt()];
        // An empty list means no filter; otherwise extensions are split on commas.
        options.extensions = extensions.isEmpty() ? new String[0] : extensions.split(",");
        options.maxBytes = cursor.getInt();
        options.files = true;
        options.view = host;
        Picker.show(context, options);
      }
      break;
      case 46: { // web load with headers
        String url = (String) strings[cursor.getInt()];
        int headerPairs = cursor.getInt();
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 0; i < headerPairs; i++)
          headers.put((String) strings[cursor.getInt()], (String) strings[cursor.getInt()]);
        if (view instanceof WebBox) ((WebBox) view).load(url, headers);
      }
      break;
      case 47: // audio
        audio().command(cursor, strings);
        break;
      case 48: // haptic
        haptic(host, cursor.getInt());
        break;
      case 49: { // edit menu
        float x = cursor.getFloat(), y = cursor.getFloat(), width = cursor.getFloat(), height = cursor.getFloat();
        int actions = cursor.getInt();
        if (view instanceof InputBox)
          ((InputBox) view).openEditMenu(x, y, width, height, actions);
      }
      break;
      case 50: // dismiss edit menu
        if (view instanceof InputBox)
          ((InputBox) view).closeEditMenu();
        break;
      case 51: { // web evaluate
        int request = cursor.getInt();
        String expression = (String) strings[cursor.getInt()], timeoutValue = (String) strings[cursor.getInt()], device = (String) strings[cursor.getInt()], environment = (String) strings[cursor.getInt()];
        if (view instanceof WebBox)
          ((WebBox) view).evaluate(request, expression, timeoutValue, device, environment);
      }
      break;
      case 52: { // cancel web evaluation
        int request = cursor.getInt();
        if (view instanceof WebBox) ((WebBox) view).cancelEvaluation(request);
      }
      break;
      case 54: // orientation
        orientations(cursor.getInt());
        break;
      case 55: { // render a canvas off screen
        int request = cursor.getInt();
        int width = cursor.getInt(), height = cursor.getInt();
        float scale = cursor.getFloat();
        int format = cursor.getInt();
        int argCount = cursor.getInt();
        int[] commands = new int[argCount];
        cursor.asIntBuffer().get(commands);
        cursor.position(cursor.position() + argCount * 4);
        CanvasRender.render(this, request, width, height, scale, format, commands, strings);
      }
      break;
      case 56: { // rich clipboard
        String html = (String) strings[cursor.getInt()], plain = (String) strings[cursor.getInt()];
        SystemUi.setClipboardHtml(context, html, plain);
      }
      break;
      case 57: { // pick paths
        Picker.Request options = new Picker.Request();
        options.id = cursor.getInt();
        // Any non-zero value allows unlimited picks, otherwise one.
        options.limit = cursor.getInt() != 0 ? Integer.MAX_VALUE : 1;
        options.folders = cursor.getInt() != 0;
        String extensions = (String) strings[cursor.getInt()];
        options.extensions = extensions.isEmpty() ? new String[0] : extensions.split(",");
        options.files = true;
        options.pathsMounter = this;
        options.view = host;
        Picker.show(context, options);
      }
      break;
      case 58: { // share
        Share.Request share = new Share.Request();
        share.id = cursor.getInt();
        boolean hasTitle = cursor.getInt() != 0;
        String title = (String) strings[cursor.getInt()];
        boolean hasText = cursor.getInt() != 0;
        String text = (String) strings[cursor.getInt()];
        share.title = hasTitle ? title : null;
        share.text = hasText ? text : null;
        share.files = new String[cursor.getInt()];
        for (int i = 0; i < share.files.length; i++)
          share.files[i] = (String) strings[cursor.getInt()];
        share.mounter = this;
        Share.show(context, share);
      }
      break;
      case 59: { // auth session
        int request = cursor.getInt();
        String url = (String) strings[cursor.getInt()], scheme = (String) strings[cursor.getInt()];
        boolean ephemeral = cursor.getInt() != 0;
        AuthSession.open(
          context, this, request, url, scheme, ephemeral);
      }
      break;
      case 60: // close dialog
        // Closing needs the id given when the dialog was opened by command 12.
        SystemUi.closeDialog(this, cursor.getInt());
        break;
      case 61: // close auth session
        AuthSession.close(cursor.getInt());
        break;
      default:
        break;
    }
  }

  private static Integer optColor(ByteBuffer cursor) {
    // Both ints are always consumed; the color counts only when the flag is set.
    boolean present = cursor.getInt() != 0;
    int color = cursor.getInt();
    return present ? color : null;
  }

  private static String optString(ByteBuffer cursor, Object[] strings) {
    int index = cursor.getInt();
    return index >= 0 ? (String) strings[index] : null;
  }

  /**
   * Unknown prop kinds throw like unknown opcodes, since their length is unknown. Web sources are
   * 0 for none, 1 with a string, or 2 with a string and an optional second string.
   */
  private void nativeProps(ByteBuffer cursor, Object[] strings) {
    View view = views.get(cursor.getInt());
    switch (cursor.getInt()) {
      case 3: { // web
        Object[] source;
        switch (cursor.getInt()) {
          case 1:
            source = new Object[]{1, strings[cursor.getInt()]};
            break;
          case 2:
            source = new Object[]{2, strings[cursor.getInt()], optString(cursor, strings)};
            break;
          default:
            source = new Object[]{0};
        }
        String header = optString(cursor, strings);
        String confirm = optString(cursor, strings), cancel = optString(cursor, strings);
        boolean zoom = cursor.getInt() != 0, scrollbar = cursor.getInt() != 0, media = cursor.getInt() != 0;
        if (view instanceof WebBox) ((WebBox) view).configure(source, header, confirm, cancel, zoom, scrollbar, media);
        break;
      }
      case 4: { // video
        String source = optString(cursor, strings);
        boolean autoPlay = cursor.getInt() != 0, repeat = cursor.getInt() != 0;
        float volume = cursor.getFloat(), rate = cursor.getFloat();
        boolean rtl = cursor.getInt() != 0;
        int background = cursor.getInt();
        boolean picture = cursor.getInt() != 0;
        float audioGroup = cursor.getFloat();
        int skip = cursor.getInt();
        if (view instanceof VideoBox)
          ((VideoBox) view)
            .configure(
              source, autoPlay, repeat, volume, rate, rtl, background, picture, audioGroup, skip);
      }
      break;
      default:
        throw new IllegalStateException("nsh: unknown native props");
    }
  }

  void inputFocused(InputBox input, boolean focused) {
    // revealFocused is posted so it runs after the pending layout pass.
    if (focused) {
      this.focused = input;
      host.post(this::revealFocused);
    } else if (this.focused == input) this.focused = null;
  }

  /**
   * The input that last reported focus; inputFocused clears it only for the same input, so an
   * older input's late blur cannot clear a newer focus.
   */
  private InputBox focused;

  /**
   * Integer.MAX_VALUE means the keyboard is hidden. Example: a scroll whose top is at 1000 on
   * screen and 800 tall, with the keyboard top at 1500, gets 300 px of bottom padding. A
   * previously padded scroll keeps its padding only if it is still the target and the keyboard is
   * still shown.
   */
  void keyboard(int keyboardTop) {
    ScrollBox target = focused == null ? null : scrollAround(focused);
    boolean hidden = keyboardTop == Integer.MAX_VALUE;
    if (avoided >= 0) {
      View caught = views.get(avoided);
      if (caught instanceof ScrollBox && (caught != target || hidden))
        ((ScrollBox) caught).setContentPaddingBottom(0);
      avoided = -1;
    }
    if (target == null || hidden) return;
    int[] location = new int[2];
    target.getLocationOnScreen(location);
    target.setContentPaddingBottom(Math.max(0, location[1] + target.getHeight() - keyboardTop));
    avoided = target.id;
    host.post(this::revealFocused);
  }

  private void revealFocused() {
    if (focused == null) return;
    // A 12 dp margin is kept around the focused input. Without a scroll, the platform is asked to
    // bring the padded rect on screen.
    int gap = px(12);
    ScrollBox scroll = scrollAround(focused);
    if (scroll != null) {
      ValueAnimator motion = ValueAnimator.ofFloat(0, 1);
      motion.setDuration(keyboardDuration);
      motion.setInterpolator(keyboardInterpolator);
      // The reveal follows the keyboard's curve and duration and catches up to the keyboard's
      // current progress.
      if (scroll.reveal(focused, gap, motion)) {
        motion.start();
        keyboardAligned(motion);
      }
    } else {
      Rect area = new Rect(0, -gap, focused.getWidth(), focused.getHeight() + gap);
      focused.requestRectangleOnScreen(area, false);
    }
  }

  private ScrollBox scrollAround(View view) {
    // Returns the nearest scroll ancestor, not the outermost.
    ViewParent node = view.getParent();
    while (node != null) {
      if (node instanceof ScrollBox) return ((ScrollBox) node);
      node = node.getParent();
    }
    return null;
  }

  /** The scroll whose tap should only dismiss the keyboard. */
  private ScrollBox tapScroll;
  /**
   * Set by press() on event 1, so a long press is not turned into a keyboard-dismiss tap.
   */
  private boolean longPressed;

  void startTapOnly(ScrollBox instance) {
    tapScroll = instance;
  }

  void endTapOnly(ScrollBox instance) {
    if (tapScroll == instance) tapScroll = null;
  }

  /**
   * Every down clears the tap state. An up that ScrollBox.stillTap accepts, with no long press in
   * between, hides the keyboard and returns a cancel copy so the views under the touch see no
   * click.
   */
  MotionEvent keyboardTap(MotionEvent event) {
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      tapScroll = null;
      longPressed = false;
      return event;
    }
    if (action != MotionEvent.ACTION_UP || tapScroll == null || longPressed || !tapScroll.stillTap(event)) return event;
    ScrollBox scroll = tapScroll;
    tapScroll = null;
    scroll.hideKeyboard();
    MotionEvent cancelled = MotionEvent.obtain(event);
    cancelled.setAction(MotionEvent.ACTION_CANCEL);
    return cancelled;
  }

  /**
   * Example: event 70 tests bit 6 of the high mask, and event 5 tests bit 5 of the low mask.
   */
  boolean wants(int id, int event) {
    // Events 64 and up live in the high mask.
    return event >= 64
      ? (eventsHigh.get(id) & (1L << (event - 64))) != 0
      : (events.get(id) & (1L << event)) != 0;
  }

  private boolean keyEnabled(int id) {
    A11y record = a11y.get(id);
    // Nodes without an A11y record count as enabled; state bit 1 disables key and focus handling.
    return record == null || (record.state & 1) == 0;
  }

  private static boolean managed(View view) {
    // Inputs, widgets and components handle their own focus, so only other nodes are managed here.
    return view instanceof Node &&
      !(view instanceof InputBox) && !(view instanceof WidgetBox) &&
      !(view instanceof ComponentBox);
  }

  private boolean focusStop(int id) {
    // The root and unregistered ids are never focus stops.
    if (id <= 1) return false;
    View view = views.get(id);
    if (view == null) return false;
    return Focusable.stop(focusProps.get(id, -1), wants(id, 0), keyEnabled(id));
  }

  /** Moves focus to the host or the owning modal's root, else clears it. */
  private void releaseFocus(View view) {
    // Focus goes to the host in the host's window, to the root of the modal owning the window, or
    // is simply cleared elsewhere.
    View root = view.getRootView();
    if (root == host.getRootView()) {
      host.requestFocus();
      return;
    }
    for (int i = 0; i < modals.size(); i++) {
      ModalHost modal = modals.valueAt(i);
      if (modal.window() == root) {
        modal.focusRoot();
        return;
      }
    }
    view.clearFocus();
  }

  void releaseFocusOf(View view) {
    releaseFocus(view);
  }

  private static InputBox inputOf(View view) {
    while (view != null) {
      if (view instanceof InputBox) return ((InputBox) view);
      ViewParent parent = view.getParent();
      view = parent instanceof View ? ((View) parent) : null;
    }
    return null;
  }

  private void updateFocusable(int id, View view) {
    // A node that stops being a focus stop while focused gets the listener first, so its blur is
    // reported before focus is released. The focus listener and pointer-focus touch listener are
    // swapped together, only when stop-status changes.
    if (view == null || id <= 1 || !managed(view)) return;
    boolean stop = focusStop(id);
    boolean listening = view.getOnFocusChangeListener() == focusChange;
    if (!stop && view.isFocused()) {
      if (!listening) {
        view.setOnFocusChangeListener(focusChange);
        listening = true;
      }
      releaseFocus(view);
    }
    if (view.isFocusable() != stop) view.setFocusable(stop);
    if (stop && Focusable.touch(focusProps.get(id, -1))) {
      if (!view.isFocusableInTouchMode()) view.setFocusableInTouchMode(true);
    } else if (!(stop && view.isFocused()) && view.isFocusableInTouchMode())
      view.setFocusableInTouchMode(false);
    view.setDefaultFocusHighlightEnabled(false);
    // Listeners are attached only to focus stops.
    if (listening != stop) {
      view.setOnFocusChangeListener(stop ? focusChange : null);
      view.setOnTouchListener(stop ? pointerFocus : null);
    }
  }

  void focusManaged(int id) {
    View view = views.get(id);
    // Hidden views and non-stops are ignored; focusability is forced on because focus requests
    // fail on unfocusable views.
    if (view == null || !view.isShown() || !focusStop(id)) return;
    if (!view.isFocusable()) view.setFocusable(true);
    if (!view.isFocusableInTouchMode()) view.setFocusableInTouchMode(true);
    view.requestFocus();
  }

  /**
   * The node id that owns a view: the nearest node up the tree, 0 inside
   * inputs and hosted widgets, or the fallback when there is none.
   */
  int keyNode(View view, int fallback) {
    // Example: a view inside an InputBox yields 0 even when an outer Box node encloses it; null or
    // the host yields the fallback.
    if (view == null || view == host) return fallback;
    while (view != null && view != host) {
      if (view instanceof InputBox || view instanceof WidgetBox
          || view instanceof ComponentBox) return 0;
      if (view instanceof Node) return ((Node) view).nodeId();
      ViewParent parent = view.getParent();
      view = parent instanceof View ? ((View) parent) : null;
    }
    return fallback;
  }

  /** Whether the node is an enabled, pressable control. */
  boolean control(int id) {
    // The root is never a control.
    return id > 1 && keyEnabled(id) && wants(id, 0);
  }

  /** Whether the view sits inside a widget or component host before any node. */
  private boolean hostedFocus(View view) {
    // Stops at the first node, so a node between the view and a widget makes this false.
    while (view != null && view != host) {
      if (view instanceof WidgetBox || view instanceof ComponentBox) return true;
      if (view instanceof Node) return false;
      ViewParent parent = view.getParent();
      view = parent instanceof View ? ((View) parent) : null;
    }
    return false;
  }

  private int logicalParent(int id) {
    // An explicit key parent or a hosting link wins over the native hierarchy; KeyAncestry picks
    // among them.
    int portal = keyParents.get(id, -1);
    int lifecycle = hosts.get(id, -1);
    return portal >= 0 || lifecycle >= 0
      ? KeyAncestry.parent(portal, lifecycle, -1)
      : KeyAncestry.parent(-1, -1, nativeParent(id));
  }

  private int nativeParent(int id) {
    // Stops at the host, so nothing outside the mounted tree counts as a parent.
    View view = views.get(id);
    for (ViewParent parent = view == null ? null : view.getParent();
         parent != null; parent = parent.getParent())
      if (parent instanceof View) {
        View node = (View) parent;
        if (node == host) return -1;
        if (node instanceof Node) return ((Node) node).nodeId();
      }
    return -1;
  }

  private boolean sameWindow(int first, int second) {
    View left = views.get(first);
    View right = views.get(second);
    // Views are in the same window when their root views match; missing views never match.
    return left != null && right != null && left.getRootView() == right.getRootView();
  }

  /** Whether anything from here up to the scope listens for keys at all. */
  boolean keyListens(int id, int scope) {
    // Walks up logical parents from the node to the scope, checking events 83 and 84 and key
    // captures at each step. It stops at the scope or node 1, at a missing parent, or at a parent
    // in another window.
    while (id > 0) {
      if (keyEnabled(id) && (wants(id, 83) || wants(id, 84) || KeyCaptures.capturesAnything(keyCaptures.get(id))))
        return true;
      if (id == scope || id == 1) return false;
      id = logicalParent(id);
      if (id <= 0 || !sameWindow(id, scope)) return false;
    }
    return false;
  }

  /** Whether anything from here up to the scope captures this exact key. */
  boolean keyCaptured(int id, int scope, KeyEvent event) {
    // The key and modifiers are reduced once, then the same walk as keyListens asks each enabled
    // node whether it captures them.
    int key = KeyCaptures.eventKey(event.getKeyCode(), event.getUnicodeChar(0));
    int modifiers = KeyCaptures.modifiers(event.getMetaState());
    boolean system = event.isSystem();
    while (id > 0) {
      if (keyEnabled(id) && KeyCaptures.captured(keyCaptures.get(id), key, modifiers, system))
        return true;
      if (id == scope || id == 1) return false;
      id = logicalParent(id);
      if (id <= 0 || !sameWindow(id, scope)) return false;
    }
    return false;
  }

  /**
   * Moves focus to the next or previous focus stop under the root; hosted
   * surfaces are skipped. Returns whether a move landed.
   */
  boolean moveFocus(View root, View current, boolean forward) {
    // Focus inside a widget or component is left to it. When the current view is not itself a
    // stop, the first stop in tab order that contains it is used as the start.
    if (hostedFocus(current)) return false;
    ArrayList<View> stops = new ArrayList<>();
    collectFocusStops(root, stops);
    if (stops.isEmpty()) return false;
    int currentIndex = -1, containing = -1;
    if (current != null && current != host) {
      for (int i = 0; i < stops.size(); i++) {
        if (stops.get(i) == current) {
          currentIndex = i;
          break;
        }
        if (containing < 0 && holds(stops.get(i), current)) containing = i;
      }
      if (currentIndex < 0) currentIndex = containing;
    }
    // A negative result from TabOrder.next means there is nowhere to move.
    int target = TabOrder.next(currentIndex, stops.size(), forward);
    if (target < 0) return false;
    View next = stops.get(target);
    if (next instanceof InputBox) {
      ((InputBox) next).focus();
      return true;
    }
    // Inputs use their own focus; other stops get focus as though from touch.
    return next.requestFocusFromTouch();
  }

  private void collectFocusStops(View view, ArrayList<View> out) {
    // Hidden subtrees and the host are skipped. Traversal is pre-order, so a parent comes before
    // its children in tab order, and an input is a stop only when its node is key-enabled.
    if (view == null || view == host || view.getVisibility() != View.VISIBLE || !view.isShown()) return;
    if (view instanceof InputBox) {
      if (keyEnabled(((InputBox) view).nodeId())) out.add(view);
      return;
    }
    // Hosted surfaces manage their own focus.
    if (view instanceof WidgetBox || view instanceof ComponentBox) return;
    if (view instanceof Node) {
      int id = ((Node) view).nodeId();
      // views.get(id) == view excludes stale views that share an id with a re-created one.
      if (id != 1 && views.get(id) == view && managed(view)
          && focusStop(id)) out.add(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = ((ViewGroup) view);
      for (int i = 0; i < group.getChildCount(); i++) collectFocusStops(group.getChildAt(i), out);
    }
  }

  private static boolean holds(View ancestor, View view) {
    while (view != null) {
      if (view == ancestor) return true;
      ViewParent parent = view.getParent();
      view = parent instanceof View ? ((View) parent) : null;
    }
    return false;
  }

  boolean handlesPress(int id) {
    // Presses include bit 1, which taps leave out.
    return wants(id, 0) || wants(id, 1)
      || wants(id, 13) || wants(id, 14);
  }

  boolean handlesTap(int id) {
    return wants(id, 0) || wants(id, 13)
      || wants(id, 14);
  }

  boolean hasPan(int id) {
    return Native.hasPan(handle(), id);
  }

  private void clearJsResponder() {
    // Unblocks every scroll a script responder claim blocked and forgets them.
    for (ScrollBox scrollBox : blockedScrolls) scrollBox.jsBlocked = false;
    blockedScrolls.clear();
  }

  void cancelTouches() {
    for (TouchTracker tracker : touchTrackers) tracker.cancelAll();
  }

  void touches(
    int action, int[] pointerIds, int[] targets, int[] pathLengths, int[] paths, float[] samples, boolean[] marked, long uptimeMillis, int blockedGate) {
    Native.touch(handle(), action, pointerIds, targets, pathLengths, paths, samples, marked, uptimeMillis, blockedGate);
  }

  /** Null when no activation is set. */
  float[] panActivation(int id) {
    return panActivations.get(id);
  }

  /** Blocks every ancestor scroll and stops parents from intercepting the touch. */
  void gateBlock(View recognized) {
    // Any earlier gate is released first, so only one recognizer blocks scrolls at a time.
    gateRelease();
    activeGate = recognized;
    for (ViewParent node = recognized.getParent(); node != null; node = node.getParent())
      if (node instanceof ScrollBox) {
        ((ScrollBox) node).gateBlocked = true;
        gatedScrolls.add(((ScrollBox) node));
      }
    if (recognized.getParent() != null) recognized.getParent().requestDisallowInterceptTouchEvent(true);
  }

  void gateRelease() {
    activeGate = null;
    for (ScrollBox scrollBox : gatedScrolls) scrollBox.gateBlocked = false;
    gatedScrolls.clear();
  }

  View activeGate() {
    return activeGate;
  }

  void event(int id, int event) {
    event(id, event, null, 0, 0, 0);
  }

  /**
   * Pixel positions of the last event and the meta state from its down, so the modifiers reported
   * are those held when the press began.
   */
  static final class PressAt {
    float x, y, rawX, rawY;
    int meta;

    void track(MotionEvent event) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) meta = event.getMetaState();
      x = event.getX();
      y = event.getY();
      rawX = event.getRawX();
      rawY = event.getRawY();
    }
  }

  void press(int id, int event, View view, PressAt at) {
    // Event 1 marks a long press for keyboardTap; a tap (event 0) is dropped while tapScroll waits
    // to turn it into a keyboard dismissal.
    if (event == 1) longPressed = true;
    // A tap that only dismisses the keyboard is not reported as a press.
    if (event == 0 && tapScroll != null) return;
    // Root coordinates are measured from the host, or from the view's own window when it lives
    // elsewhere, and sent in dp.
    View reference = view.getRootView() == host.getRootView() ? host : view.getRootView();
    int[] location = new int[2];
    reference.getLocationOnScreen(location);
    float d = density;
    Native.press(handle(), id, event, at.x / d, at.y / d, (at.rawX - location[0]) / d, (at.rawY - location[1]) / d, KeyCaptures.modifiers(at.meta), 1);
  }

  void requestClose(final int id, final String reason) {
    // Sent as event 22 with the reason under the key "reason".
    eventMap(id, 22, new String[]{"reason"}, new Object[]{reason});
  }

  void paste(int id, String kind, byte[][] bytes, String[] extensions) {
    Native.paste(handle(), id, kind, bytes, extensions);
  }

  void canvasImage(int id, byte[] buffer, int format, String mimeType) {
    long handle = handle();
    if (handle == 0) return;
    Native.canvasImage(handle, id, buffer, format, mimeType);
  }

  void eventMap(int id, int event, String[] names, Object[] values) {
    long handle = handle();
    if (handle == 0) return;
    Native.eventMap(handle, id, event, names, values);
  }

  /**
   * All these helpers send nothing while handle() is 0.
   */
  void event(int id, int event, String value, int scalable, float width, float height) {
    long handle = handle();
    if (handle == 0) return;
    Native.event(handle, id, event, value, scalable, width, height);
  }

  void zoom(int id, float magnification) {
    long handle = handle();
    if (handle == 0) return;
    Native.zoom(handle, id, magnification);
  }

  void scroll(int id, float x, float y, int kind) {
    long handle = handle();
    if (handle == 0) return;
    // The native side answers scroll, pull, scroll-end, pan and transform calls with outputs,
    // which are applied before returning.
    outputs(Native.scroll(handle, id, x, y, kind));
  }

  void inputScroll(int id, float offsetX, float offsetY, float contentWidth, float contentHeight, float viewportHeight) {
    long handle = handle();
    if (handle == 0) return;
    Native.inputScroll(handle, id, offsetX, offsetY, contentWidth, contentHeight, viewportHeight);
  }

  void pull(int id, float value) {
    long handle = handle();
    if (handle == 0) return;
    outputs(Native.pull(handle, id, value));
  }

  void scrollEnded(int id) {
    long handle = handle();
    if (handle == 0) return;
    outputs(Native.scrollEnded(handle, id));
  }

  void pan(int id, int state, float x, float y, float translationX, float translationY) {
    // Feedback is cancelled when a gesture begins (state 0), even with no native handle.
    if (state == 0) for (TouchTracker tracker : touchTrackers) tracker.cancelFeedback();
    long handle = handle();
    if (handle == 0) return;
    outputs(Native.pan(handle, id, state, x, y, translationX, translationY));
  }

  void transformGesture(int id, boolean pinch, int state, float x, float y) {
    if (state == 0) for (TouchTracker tracker : touchTrackers) tracker.cancelFeedback();
    long handle = handle();
    if (handle == 0) return;
    outputs(Native.transformGesture(handle, id, pinch, state, x, y));
  }

  /**
   * Curves: 0 linear, 1 accelerate, 2 decelerate, 4 damped sine, 6 sampled, 7 cubic bezier; every
   * other curve uses accelerate-decelerate, except 5, which Mounter.interpolator replaces with the
   * keyboard curve.
   */
  private static final class Transition {
    int curve;
    float damping;
    float[] samples;
    float[] bezier;
    int property;
    long duration;
    long delay;

    TimeInterpolator interpolator() {
      switch (curve) {
        case 0:
          return new LinearInterpolator();
        case 1:
          return new AccelerateInterpolator();
        case 2:
          return new DecelerateInterpolator();
        case 4: {
          float size = damping;
          return input ->
            (float) (Math.pow(2, -10 * input) * Math.sin((input - (size / 4)) * 2 * Math.PI / size) + 1);
        }
        case 6:
          return new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
              // Inputs at or past 1 return 1, so samples[i + 1] is never read past the end.
              // Example: 5 samples at input 0.5 give at = 2.0, which is exactly samples[2].
              if (input >= 1) return 1;
              float at = Math.max(input, 0) * (samples.length - 1);
              int i = (int) at;
              return samples[i] + (samples[i + 1] - samples[i]) * (at - i);
            }
          };
        case 7:
          return new PathInterpolator(bezier[0], bezier[1], bezier[2], bezier[3]);
        default:
          return new AccelerateDecelerateInterpolator();
      }
    }
  }

  /**
   * Captures what the user sees before a style change. Colors and shape come from the decor before
   * it is overwritten, opacity from the view's current alpha, and transforms from the previous
   * base style.
   */
  private static final class Snapshot {
    final int fill;
    final int[] borderColors = new int[4];
    final float[] radii = new float[4];
    final float[] borderWidths = new float[4];
    final float opacity, tx, ty, sx, sy, rotate;

    Snapshot(View view, Decor decor, Dynamic base) {
      fill = decor == null ? 0 : decor.fill;
      if (decor != null) {
        System.arraycopy(decor.borderColors, 0, borderColors, 0, 4);
        System.arraycopy(decor.radii, 0, radii, 0, 4);
        System.arraycopy(decor.borderWidths, 0, borderWidths, 0, 4);
      }
      opacity = view.getAlpha();
      tx = base.tx;
      ty = base.ty;
      sx = base.sx;
      sy = base.sy;
      rotate = base.rotate;
    }
  }

  static final class ScreenOptions {
    String title;
    boolean shown = true;
    boolean transparent;
    int tint;
    int background;
    int titleColor;
    boolean backVisible = true;
    boolean gesture = true;
    boolean preventBack;
    int animation;
    int left = -1;
    int right = -1;
    int titleView = -1;
    float headerHeight;
    String backTitle;
  }

  /**
   * A delay of -1 means the system long-press timeout; ripple is null when the node has no ripple.
   */
  static final class Feedback {
    RippleDrawable ripple;
    boolean rippleForeground;
    int longPressDelay = -1;
  }

  /**
   * The defaults are the identity look, so new Dynamic() serves as the base for a node that has
   * had no style yet.
   */
  private static final class Dynamic {
    float opacity = 1, sx = 1, sy = 1;
    float tx, ty, rotate, rotateX, rotateY, perspective;
    int background;
    int[] borderColors = new int[4];
  }
}
