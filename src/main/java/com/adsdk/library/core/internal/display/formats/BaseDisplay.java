/*
 * Abstract base for display formats. The constructor stores the Android context, an id and a
 * DisplayConfig in protected final fields for subclasses to use, and each subclass reports its
 * kind and mode from enums that have one value each.
 */
package com.adsdk.library.core.internal.display.formats;

import android.content.Context;

import com.adsdk.library.core.internal.display.DisplayConfig;

public abstract class BaseDisplay {
  public enum ViewKind {
    DISPLAY
  }

  public enum ViewMode {
    DISPLAY
  }

  protected final Context context;
  protected final String id;
  protected final DisplayConfig config;

  public BaseDisplay(Context context, String id, DisplayConfig config) {
    this.context = context;
    this.id = id;
    this.config = config;
  }

  public abstract ViewKind getKind();

  public abstract ViewMode getMode();
}
