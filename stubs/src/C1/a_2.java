// Stand-in for the shrunk library method that puts DriverLocationService in the foreground with the
// location service type (Android Q and later): hands on to the platform.
package C1;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public class a_2 {
  private static final int NOTIFICATION_ID = 2001;

  public static void q(Service service, Notification notification) {
    service.startForeground(
        NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
  }
}
