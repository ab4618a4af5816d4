// Stand-in for the shrunk library code that makes the notification channels: hands on to the
// platform's NotificationChannel.
package F1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

public class a_2 {
  /** Has no effect that the callers rely on. */
  public static void h() {}

  /** The driver's location channel, low importance. */
  public static NotificationChannel y(String name) {
    return new NotificationChannel(
        "driver_location_channel", name, NotificationManager.IMPORTANCE_LOW);
  }

  /** The ride offer channel, high importance. */
  public static NotificationChannel C(String name) {
    return new NotificationChannel("ride_offer_channel", name, NotificationManager.IMPORTANCE_HIGH);
  }

  public static void i(NotificationChannel channel) {
    channel.enableVibration(true);
  }

  public static void z(NotificationChannel channel) {
    channel.enableLights(true);
  }

  public static void D(NotificationChannel channel) {
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
  }
}
