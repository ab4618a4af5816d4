/*
 * Tests DriverLocationService against a local TestBackend with a fixed last-known GPS fix. Each
 * test starts the service and waits until it writes server_connected after the reply to its first
 * post. It then steps the main looper 10 s at a time to trigger later posts. Assertions use the
 * backend's request log, the shared preferences, the shadow's sent broadcasts and the queue of
 * started services.
 */
package app.quadetix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.quadetix.MwmActivity;
import app.quadetix.TestBackend;

import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DriverLocationServiceTest {
  private Application app;
  private SharedPreferences prefs;
  private TestBackend backend;
  private ServiceController<DriverLocationService> controller;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    backend = new TestBackend(app);
    // These coordinates and the speed of 8.5 are what the location test reads back from the posted
    // body.
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(-12.05);
    location.setLongitude(-77.04);
    location.setSpeed(8.5f);
    locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
  }

  @After
  public void tearDown() {
    backend.close();
  }

  private org.robolectric.shadows.ShadowLocationManager locationManager() {
    return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
  }

  /** Starts the service and waits for the reply to its first post. */
  private void startAndAwaitReply(String reply) throws Exception {
    backend.reply = reply;
    // Removing the key first makes the await wait for this reply; a value left from an earlier run
    // would satisfy it at once.
    prefs.edit().remove("server_connected").apply();
    controller = Robolectric.buildService(DriverLocationService.class).create().startCommand(0, 1);
    TestBackend.await(() -> prefs.contains("server_connected"));
  }

  /** Waits for the next post, 10 s of looper time later, and its reply. */
  private void awaitNextReply() throws Exception {
    prefs.edit().remove("server_connected").apply();
    // Ten seconds of looper time is the period the tests expect between posts; only the looper's
    // clock moves, not the wall clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    TestBackend.await(() -> prefs.contains("server_connected"));
  }

  private Intent lastBroadcast(String action) {
    // Keeps the last match, so when one action was broadcast several times the most recent one is
    // checked.
    Intent found = null;
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if (action.equals(intent.getAction())) {
        found = intent;
      }
    }
    return found;
  }

  private Intent nextStartedOfferService() {
    Intent intent;
    // Consumes the queue up to and including the first offer start, discarding starts of other
    // services along the way.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (intent.getComponent().getClassName().equals(RideOfferService.class.getName())) {
        return intent;
      }
    }
    return null;
  }

  @Test
  public void theStartStartsTheDriverService() {
    Robolectric.buildActivity(MwmActivity.class).setup();
    assertEquals(DriverLocationService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void startShowsTheNotificationAndPostsEveryTenSecondsUntilPaused() throws Exception {
    startAndAwaitReply("{}");
    Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
    assertEquals("driver_location_channel", notification.getChannelId());
    assertEquals("Conductor en servicio", shadowOf(notification).getContentTitle());
    assertEquals(1, backend.count());
    awaitNextReply();
    assertEquals(2, backend.count());

    // A command with action PAUSE_DRIVER must make the service call stopSelf.
    controller.withIntent(new Intent("PAUSE_DRIVER")).startCommand(0, 2);
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    controller.destroy();
    // After destroy, 30 s of looper time and a short real wait give any timer or posting thread
    // the chance to act; the count must stay at 2.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    Thread.sleep(200);
    assertEquals(2, backend.count());
  }

  @Test
  public void postsTheSavedLocationAndRideAndReportsConnected() throws Exception {
    // Stored before the start, so the very first post already carries it as ride_id.
    prefs.edit().putInt("ride_id", 42).apply();
    startAndAwaitReply("{}");
    JSONObject body = new JSONObject(backend.bodies.get(0));
    assertEquals("/driver/location", backend.paths.get(0));
    assertEquals(-12.05, body.getDouble("latitude"), 1e-9);
    assertEquals(-77.04, body.getDouble("longitude"), 1e-9);
    assertEquals(8.5, body.getDouble("speed"), 1e-9);
    assertEquals(42, body.getInt("ride_id"));
    assertTrue(prefs.getBoolean("server_connected", false));
    assertTrue(lastBroadcast("app.quadetix.ACTION_SERVER_STATUS").getBooleanExtra("connected", false));
  }

  @Test
  public void aCancelledRideIsReportedAndNoOfferIsStarted() throws Exception {
    startAndAwaitReply("{\"active_ride\":{\"ride_id\":42,\"status\":\"cancelled\","
        + "\"cancelation_reason\":\"Pasajero ausente\"},\"available_ride\":[{\"ride_id\":7}]}");
    assertEquals("Pasajero ausente", prefs.getString("pending_cancel_reason", null));
    assertEquals("Pasajero ausente",
        lastBroadcast("app.quadetix.ACTION_RIDE_CANCELLED").getStringExtra("cancelation_reason"));
    assertNull(nextStartedOfferService());
    assertNull(lastBroadcast("app.quadetix.ACTION_NEW_RIDE_OFFER"));
  }

  @Test
  public void theServerMessageFollowsTheDeviceLanguage() throws Exception {
    Locale locale = Locale.getDefault();
    try {
      // The default locale changes between posts, so the service must choose the message for each
      // reply, not once at start.
      Locale.setDefault(Locale.ENGLISH);
      startAndAwaitReply("{\"message_es\":\"Hola\",\"message_en\":\"Hello\"}");
      assertEquals("Hello", prefs.getString("pending_server_message", null));
      Locale.setDefault(new Locale("es", "PE"));
      awaitNextReply();
      assertEquals("Hola", prefs.getString("pending_server_message", null));
      assertEquals("Hola",
          lastBroadcast("app.quadetix.ACTION_SERVER_MESSAGE").getStringExtra("message"));
    } finally {
      // Restores the process-wide default so that later tests run in the usual locale.
      Locale.setDefault(locale);
    }
  }

  @Test
  public void rideOffersStartTheOfferServiceAndAreKeptWhileInBackground() throws Exception {
    String offer = "{\"available_ride\":[{\"ride_id\":7,\"origin\":\"Miraflores\"}]}";
    startAndAwaitReply(offer);
    Intent started = nextStartedOfferService();
    assertEquals(RideOfferService.ACTION_START, started.getAction());
    assertEquals(offer, started.getStringExtra(RideOfferService.EXTRA_OFFER_JSON));
    assertEquals(offer, prefs.getString("pending_offer_json", null));
    assertEquals(offer, lastBroadcast("app.quadetix.ACTION_NEW_RIDE_OFFER")
        .getStringExtra(RideOfferService.EXTRA_OFFER_JSON));

    // With an activity started, the app counts as being in the foreground. The next reply must
    // start the offer service again without storing pending_offer_json.
    prefs.edit().remove("pending_offer_json").apply();
    Robolectric.buildActivity(MwmActivity.class).setup();
    awaitNextReply();
    assertNotNull(nextStartedOfferService());
    assertFalse(prefs.contains("pending_offer_json"));

    // A paused driver gets no offer service start, even though the reply still offers the ride.
    prefs.edit().putBoolean("driver_paused", true).apply();
    awaitNextReply();
    assertNull(nextStartedOfferService());
  }

  @Test
  public void thePauseStateIsStoredAndBroadcast() throws Exception {
    startAndAwaitReply("{\"is_paused\":true}");
    assertTrue(prefs.getBoolean("driver_paused", false));
    assertTrue(lastBroadcast("app.quadetix.ACTION_PAUSE_STATE").getBooleanExtra("in_pause", false));
  }

  @Test
  public void errorsAndAMissingLocationReportDisconnected() throws Exception {
    backend.status = 500;
    startAndAwaitReply("{}");
    // The default of true makes the assert fail if the key is missing, so the service must write
    // false explicitly.
    assertFalse(prefs.getBoolean("server_connected", true));
    assertFalse(lastBroadcast("app.quadetix.ACTION_SERVER_STATUS").getBooleanExtra("connected", true));

    backend.status = 200;
    // A 200 reply whose body is not JSON must also count as disconnected.
    backend.reply = "no es json";
    awaitNextReply();
    assertFalse(prefs.getBoolean("server_connected", true));

    // With no fix, the service must skip the post yet still store disconnected. The count stays at
    // 2: the 500 reply and the non-JSON one.
    locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
    awaitNextReply();
    assertFalse(prefs.getBoolean("server_connected", true));
    assertEquals(2, backend.count());
  }
}
