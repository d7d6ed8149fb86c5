package com.melritec.nsh;

import android.view.View;

/** A native component hosted by a ComponentBox: it shows a view and takes JSON props and commands. */
public interface NshComponent {
  /** The view the hosting ComponentBox shows. */
  View view();

  /** A prop decoded by Json.parse; null returns the prop to the component's default. */
  void setProp(String key, Object value);

  void command(String method, Object args);

  /** Builds a component for one attach of a ComponentBox. */
  interface Factory {
    NshComponent create(NshComponentContext context);
  }
}
