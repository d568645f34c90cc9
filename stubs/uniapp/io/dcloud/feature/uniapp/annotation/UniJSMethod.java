// Stands in for the uni-app runtime, which loads this plug-in and no registry serves.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a module method that uni-app JS may call; uiThread asks the runtime to call it on the UI thread. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
  /**
   * This stub gives uiThread no default, so every use must set it; uni-app's own annotation
   * defaults it to true.
   */
  boolean uiThread();
}
