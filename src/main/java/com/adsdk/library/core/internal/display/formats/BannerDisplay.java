/*
 * Banner format of the base display, built with the same context, id and config, and reporting
 * DISPLAY for both its kind and its mode.
 */
package com.adsdk.library.core.internal.display.formats;

import android.content.Context;

import com.adsdk.library.core.internal.display.DisplayConfig;

public class BannerDisplay extends BaseDisplay {
  public BannerDisplay(Context context, String id, DisplayConfig config) {
    super(context, id, config);
  }

  @Override
  public ViewKind getKind() {
    return ViewKind.DISPLAY;
  }

  @Override
  public ViewMode getMode() {
    return ViewMode.DISPLAY;
  }
}
