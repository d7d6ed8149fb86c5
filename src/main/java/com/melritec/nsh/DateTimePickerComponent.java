package com.melritec.nsh;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

/**
 * The built-in "nsh/date-time-picker": an Android DatePicker, TimePicker or both. Props: mode
 * ("date", "time" or "datetime"), value, minimumDate and maximumDate, all times in epoch
 * milliseconds. A change by the user reports "change" with the new time; a value prop reports
 * nothing. The pickers are rebuilt in a light or dark theme when the appearance changes.
 */
final class DateTimePickerComponent implements NshComponent {
  private final Context context;
  private final NshComponentContext ctx;
  private final BooleanSupplier night;
  private final LinearLayout view;
  private final Calendar value = Calendar.getInstance();
  private String mode = "date";
  private Number min, max;
  private DatePicker date;
  private TimePicker time;
  // Set while the pickers show the value, so their listeners neither change it nor report it.
  private boolean quiet;

  DateTimePickerComponent(Context context, NshComponentContext ctx, BooleanSupplier night) {
    this.context = context;
    this.ctx = ctx;
    this.night = night;
    view = new LinearLayout(context);
    view.setOrientation(LinearLayout.VERTICAL);
    build();
  }

  @Override
  public View view() {
    return view;
  }

  @Override
  public void setProp(String key, Object prop) {
    switch (key) {
      case "value":
        value.setTimeInMillis(prop instanceof Number ? ((Number) prop).longValue() : System.currentTimeMillis());
        show();
        return;
      case "mode":
        mode = prop instanceof String ? (String) prop : "date";
        break;
      case "minimumDate":
        min = prop instanceof Number ? (Number) prop : null;
        break;
      case "maximumDate":
        max = prop instanceof Number ? (Number) prop : null;
        break;
      default:
        return;
    }
    build();
  }

  @Override
  public void command(String method, Object args) {}

  void appearanceChanged() {
    build();
  }

  private void build() {
    view.removeAllViews();
    Context themed = new ContextThemeWrapper(context, night.getAsBoolean()
      ? android.R.style.Theme_DeviceDefault : android.R.style.Theme_DeviceDefault_Light);
    date = null;
    time = null;
    if (!mode.equals("time")) {
      date = new DatePicker(themed);
      if (min != null) date.setMinDate(min.longValue());
      if (max != null) date.setMaxDate(max.longValue());
      date.setOnDateChangedListener((picker, year, month, day) -> {
        if (quiet) return;
        value.set(year, month, day);
        changed();
      });
      view.addView(date);
    }
    if (!mode.equals("date")) {
      time = new TimePicker(themed);
      time.setIs24HourView(DateFormat.is24HourFormat(context));
      time.setOnTimeChangedListener((picker, hour, minute) -> {
        if (quiet) return;
        value.set(Calendar.HOUR_OF_DAY, hour);
        value.set(Calendar.MINUTE, minute);
        changed();
      });
      view.addView(time);
    }
    show();
  }

  private void show() {
    quiet = true;
    if (date != null)
      date.updateDate(value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH));
    if (time != null) {
      time.setHour(value.get(Calendar.HOUR_OF_DAY));
      time.setMinute(value.get(Calendar.MINUTE));
    }
    quiet = false;
  }

  private void changed() {
    ctx.emit("change", (double) value.getTimeInMillis());
  }
}
