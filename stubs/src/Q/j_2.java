// Stand-in for the shrunk library method that starts a foreground service: hands on to the platform.
package Q;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class j_2 {
  /** Starts the service as a foreground service (a plain start below Android O). */
  public static void l(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }
}
