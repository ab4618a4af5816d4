/*
 * Keeps a process-wide count of started activities through lifecycle callbacks that it registers
 * on itself. This lets isAppInForeground answer from any class without holding an activity.
 */
package app.quadetix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application. It counts the started activities, so that the services can tell whether the
 * app is in the foreground.
 */
public class MwmApplication extends Application implements Application.ActivityLifecycleCallbacks {
  private static int startedActivities = 0;

  @Override
  public void onCreate() {
    super.onCreate();
    // Resets the static count when the process starts. The registration must follow, or no start
    // or stop is ever counted.
    startedActivities = 0;
    registerActivityLifecycleCallbacks(this);
  }

  // True while an activity of the app is started.
  public static boolean isAppInForeground() {
    return startedActivities > 0;
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // Each start is matched by a later stop, so the count goes from 0 to 1 and back to 0 across
    // one activity's visible span.
    startedActivities++;
  }

  @Override
  public void onActivityStopped(Activity activity) {
    startedActivities--;
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

  @Override
  public void onActivityResumed(Activity activity) {}

  @Override
  public void onActivityPaused(Activity activity) {}

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

  @Override
  public void onActivityDestroyed(Activity activity) {}
}
