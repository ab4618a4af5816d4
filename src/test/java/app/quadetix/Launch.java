/*
 * Drives the app in Robolectric as a live run. run sets up the shadowed location, preferences and
 * media, and builds MwmActivity. It then loops on the wall clock; each pass starts any services
 * the app asked for, prints new broadcasts and notifications, sleeps 100 ms and advances the main
 * looper by about the time that passed. The fields persist across passes, so each event is printed
 * once.
 */
package app.quadetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start in its host: mvn -q test -Dtest=Launch -Dlat=.. -Dlon=.. -DrideId=.. -Dseconds=..
 * It gives the device its GPS location, stores the ride the driver is on, launches MwmActivity and,
 * in real time, runs each service that the app starts, printing what the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  /**
   * Keyed by class name, so a second start of the same service reuses its controller and delivers
   * the command to the live instance, as the system would.
   */
  private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
  /**
   * Uses identity, so notifications are told apart by object rather than by equals, and each new
   * Notification object prints once.
   */
  private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
  private int broadcastsShown = 0;
  /**
   * Incremented for every delivered start, which gives each command a distinct startId.
   */
  private int startId = 0;

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(Double.parseDouble(System.getProperty("lat", "-12.0464")));
    location.setLongitude(Double.parseDouble(System.getProperty("lon", "-77.0428")));
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    // An empty rideId leaves ride_id out of the preferences entirely.
    String rideId = System.getProperty("rideId", "");
    if (!rideId.isEmpty()) {
      PreferenceManager.getDefaultSharedPreferences(app).edit()
          .putInt("ride_id", Integer.parseInt(rideId)).apply();
    }
    // The host's player can loop forever when a looping sound ends inside one step of the clock:
    // the sound lasts longer than the run.
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
        new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    Robolectric.buildActivity(MwmActivity.class).setup();

    long last = System.currentTimeMillis();
    // Defaults to 75 seconds; the loop ends at the first check past this wall-clock moment.
    long end = last + 1000L * Integer.parseInt(System.getProperty("seconds", "75"));
    while (System.currentTimeMillis() < end) {
      runStartedServices(app);
      printNews(app);
      Thread.sleep(100);
      // The looper's clock runs 5% slow: a timer that the app checks against the wall clock, set
      // while this loop was busy, must not fire before the wall clock has passed it too.
      long now = System.currentTimeMillis();
      // For example, a pass that took 120 ms of wall time advances the looper by 114 ms.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((now - last) * 95 / 100));
      last = now;
    }
  }

  @SuppressWarnings("unchecked")
  private void runStartedServices(Application app) throws Exception {
    Intent intent;
    // Drains every start queued since the last pass, including starts made by services during this
    // pass's own commands.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      System.out.println("service started: " + name + " " + intent.getAction());
      ServiceController<? extends Service> controller = running.get(name);
      if (controller == null) {
        controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
        running.put(name, controller);
      }
      // Flags 0 is a plain start, with no redelivery or retry.
      controller.withIntent(intent).startCommand(0, ++startId);
    }
    // Only services that called stopSelf are destroyed and forgotten; a later start of one of them
    // builds a fresh instance.
    running.values().removeIf(controller -> {
      if (!shadowOf(controller.get()).isStoppedBySelf()) {
        return false;
      }
      controller.destroy();
      System.out.println("service stopped: " + controller.get().getClass().getName());
      return true;
    });
  }

  private void printNews(Application app) {
    List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    // broadcastsShown indexes the shadow's growing list of sent broadcasts, so only those sent
    // since the last pass are printed.
    for (; broadcastsShown < broadcasts.size(); broadcastsShown++) {
      Intent broadcast = broadcasts.get(broadcastsShown);
      StringBuilder line = new StringBuilder("broadcast: " + broadcast.getAction());
      if (broadcast.getExtras() != null) {
        for (String key : broadcast.getExtras().keySet()) {
          line.append(' ').append(key).append('=').append(broadcast.getExtras().get(key));
        }
      }
      System.out.println(line);
    }
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification notification : shadowOf(manager).getAllNotifications()) {
      if (shown.add(notification)) {
        System.out.println("notification: " + shadowOf(notification).getContentTitle() + " - "
            + shadowOf(notification).getContentText());
      }
    }
  }
}
