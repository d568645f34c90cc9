// Stands in for the uni-app runtime, which loads this plug-in and no registry serves.
package io.dcloud.feature.uniapp.bridge;

/** A JS function handed to a module method; invoke passes the data back to the page. */
public interface UniJSCallback {
  /**
   * uni-app's own interface also has invokeAndKeepAlive, which lets the same callback be called
   * more than once; this stub has only invoke.
   */
  void invoke(Object data);
}
