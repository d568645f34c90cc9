// Stands in for the uni-app runtime, which loads this plug-in and no registry serves.
package io.dcloud.feature.uniapp;

import android.content.Context;

/** The page instance a module runs in, made by the runtime on the page's Context. */
public class UniSDKInstance {
  private final Context context;

  public UniSDKInstance(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
