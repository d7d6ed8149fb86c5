/*
 * Mounts one ComponentBox as node 30, with its type and props taken from the string table, and
 * checks the platform widget it wraps, which is its first child. User changes reach the engine as
 * lines of the form "30 29 name=... value=...". Later batches send component commands, fill
 * animated slots through outputs, drop those slots again, and switch the appearance, which
 * rebuilds the pickers.
 */
package com.melritec.nsh;

import static com.melritec.nsh.PressTest.batch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PressTest.Engine.class)
public class ComponentTest {
  private NshView view;

  @Before
  public void start() {
    view = PressTest.host();
  }

  /** Component 30 of type strings[0] in the root, with props from the string pairs after it. */
  private ComponentBox mount(Object... strings) {
    // The strings are the type, then name and value pairs: 5 strings give count 2, and pairs holds
    // string indexes 1 to 4, so each prop points at its name and value by position.
    int count = (strings.length - 1) / 2;
    Object[] pairs = new Object[count * 2];
    for (int i = 0; i < pairs.length; i++) pairs[i] = i + 1;
    // The batch creates node 30, inserts it under the root, frames it 200 x 40 dp, then sends
    // record 29 with type string 0 and the prop pairs.
    view.mount(batch(0, 30, 15, 1, 1, 30, -1, 4, 30, 0f, 0f, 200f, 40f, 29, 30, 0, 30, 30, count, pairs),
      strings, 1);
    return (ComponentBox) view.mounter.view(30);
  }

  @Test
  public void switchTakesPropsAndReportsToggles() {
    Switch toggle = (Switch) mount("nsh/switch", "value", "true").getChildAt(0);
    assertTrue(toggle.isChecked());
    // One click turns the switch off, and the only recorded call is the change with value=false.
    toggle.performClick();
    assertEquals(List.of("30 29 name=change value=false"), PressTest.Engine.calls);
  }

  @Test
  public void tabBarSelectsByTapAndCommand() {
    // Items may be plain strings or objects with a title, and both produce tab labels.
    LinearLayout tabs = (LinearLayout) mount("nsh/tab-bar", "items", "[\"A\", {\"title\": \"B\"}]",
      "selectedIndex", "1").getChildAt(0);
    assertEquals("B", ((TextView) tabs.getChildAt(1)).getText().toString());
    assertTrue(tabs.getChildAt(1).isSelected());
    tabs.getChildAt(0).performClick();
    assertTrue(tabs.getChildAt(0).isSelected());
    // The index arrives as a float, so tapping tab 0 reports value=0.0.
    assertEquals(List.of("30 29 name=select value=0.0"), PressTest.Engine.calls);
    // COMMAND 21 (component command) on node 30: select [1].
    view.mount(batch(18, 30, 21, 0, 1), new Object[]{"select", "[1]"}, 2);
    assertTrue(tabs.getChildAt(1).isSelected());
  }

  @Test
  public void animatedSlotsSetPropsUntilDynamicDropsThem() {
    Switch toggle = (Switch) mount("nsh/switch", "value", "true").getChildAt(0);
    int[] on = {android.R.attr.state_checked};
    // The checked-state track tint is kept so the test can show it comes back after the slot is
    // dropped.
    int base = toggle.getTrackTintList().getColorForState(on, 0);
    // Slot 0 is tintColor; output kind 140000 is component color slot 0.
    view.mount(batch(34, 30, 1, 0), new Object[]{"tintColor"}, 2);
    // Ints travel in the float array as raw bits: node 30, output kind 140000 and the ARGB color.
    view.mounter.outputs(new float[]{0, Float.intBitsToFloat(30), 140000, Float.intBitsToFloat(0xff112233)});
    assertEquals(0xff112233, toggle.getTrackTintList().getColorForState(on, 0));
    // Record 13 on node 30 drops the animated slots, and the tint returns to its base.
    view.mount(batch(13, 30), new Object[0], 3);
    assertEquals(base, toggle.getTrackTintList().getColorForState(on, 0));
  }

  @Test
  public void dateTimePickerShowsItsValueAndReportsChanges() {
    // 2024-03-05 12:00 UTC, as a date and time picker.
    LinearLayout pickers = (LinearLayout) mount("nsh/date-time-picker", "mode", "\"datetime\"",
      "value", "1709640000000").getChildAt(0);
    assertEquals(2, pickers.getChildCount());
    DatePicker date = (DatePicker) pickers.getChildAt(0);
    assertEquals(2024, date.getYear());
    // Setting the initial value reports no change to the engine.
    assertTrue(PressTest.Engine.calls.isEmpty());
    // APPEARANCE dark rebuilds the pickers with the same value.
    view.mount(batch(33, 2), new Object[0], 2);
    // The picker is fetched again because the appearance change replaces the child views.
    date = (DatePicker) pickers.getChildAt(0);
    assertEquals(2024, date.getYear());
    // Only the rebuilt picker's own date change is reported, exactly once.
    date.updateDate(2025, 0, 1);
    assertEquals(1, PressTest.Engine.calls.size());
    assertTrue(PressTest.Engine.calls.get(0).startsWith("30 29 name=change value="));
  }

  @Test
  public void aValueSetsTheTimePickersHourAndMinute() {
    // 1 h 17 min from now: both the hour and the minute differ from the pickers' start.
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(System.currentTimeMillis() + 77 * 60000L);
    LinearLayout pickers = (LinearLayout) mount("nsh/date-time-picker", "mode", "\"time\"",
      "value", String.valueOf(at.getTimeInMillis())).getChildAt(0);
    TimePicker time = (TimePicker) pickers.getChildAt(0);
    assertEquals(at.get(Calendar.HOUR_OF_DAY), time.getHour());
    assertEquals(at.get(Calendar.MINUTE), time.getMinute());
  }
}
