/*
 * Tests RideOfferService through one controller per test; start sends ACTION_START with an offer
 * and a timestamp. The tests check the saved active_offer keys, the foreground notification and
 * its tap intent, the looping sound caught by the media create listener, and the service's static
 * state. Timeout tests move only the looper clock, date the offer back, then read the backend's
 * reject and pause requests.
 */
package app.quadetix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import app.quadetix.MwmActivity;
import app.quadetix.TestBackend;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RideOfferServiceTest {
  private static final String OFFER = "{\"available_ride\":[{\"ride_id\":7}]}";
  private Application app;
  private SharedPreferences prefs;
  private TestBackend backend;
  private MediaPlayer player;
  private ServiceController<RideOfferService> controller;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceManager.getDefaultSharedPreferences(app);
    backend = new TestBackend(app);
    // The service keeps static state across tests in one process, so it is cleared before each
    // test.
    RideOfferService.resetServiceState();
    // A media length far beyond any test keeps the looping sound playing through every looper
    // step.
    ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
        new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
    // Captures the player the service creates, so tests can ask whether it is playing.
    ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    controller = Robolectric.buildService(RideOfferService.class).create();
  }

  @After
  public void tearDown() {
    backend.close();
  }

  private void start(String offer, long timestamp) {
    Intent intent = new Intent(app, RideOfferService.class)
        .setAction(RideOfferService.ACTION_START)
        .putExtra(RideOfferService.EXTRA_OFFER_JSON, offer)
        .putExtra(RideOfferService.EXTRA_TIMESTAMP, timestamp);
    // Reuses the one service instance, so repeated starts act like new commands to a running
    // service.
    controller.withIntent(intent).startCommand(0, 1);
  }

  @Test
  public void startShowsTheOfferPlaysTheSoundAndKeepsTheSameRide() throws Exception {
    long now = System.currentTimeMillis();
    start(OFFER, now);
    assertEquals(OFFER, prefs.getString("active_offer_json", null));
    assertEquals(now, prefs.getLong("active_offer_start_time", 0));
    // The test expects a 12 s offer timeout, both saved and reported by getTimeLeft right after
    // the start.
    assertEquals(12, prefs.getInt("active_offer_timeout", 0));
    Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
    assertEquals("Nueva carrera", shadowOf(notification).getContentTitle());
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MwmActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals(OFFER, tap.getStringExtra(RideOfferService.EXTRA_OFFER_JSON));
    assertTrue(player.isPlaying());
    assertTrue(RideOfferService.isOfferActive());
    assertEquals(12, RideOfferService.getTimeLeft());

    // A second start of the same ride with an older timestamp must keep the first start time, so
    // the countdown is not reset.
    start(OFFER, now - 5000);
    assertEquals(now, prefs.getLong("active_offer_start_time", 0));

    // An offer that cannot be parsed must end the offer and stop the service.
    start("{no es json", now);
    assertFalse(RideOfferService.isOfferActive());
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
  }

  @Test
  public void stopSilencesTheSoundAndClearsTheOffer() {
    start(OFFER, System.currentTimeMillis());
    controller.withIntent(new Intent(RideOfferService.ACTION_STOP)).startCommand(0, 2);
    assertFalse(player.isPlaying());
    assertFalse(prefs.contains("active_offer_json"));
    assertFalse(prefs.contains("active_offer_start_time"));
    assertFalse(prefs.contains("active_offer_timeout"));
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    assertFalse(RideOfferService.isOfferActive());

    // The next poll offers the same ride again: the new service shows it in the foreground.
    controller = Robolectric.buildService(RideOfferService.class).create();
    start(OFFER, System.currentTimeMillis());
    assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
  }

  /**
   * Lets the offer's 12 s run out and waits for the backend's replies. The looper's clock moves,
   * the wall clock doesn't: the offer is dated 12 s back.
   */
  private void timeOut(int requests) throws Exception {
    // Dated exactly 12 s back, so by the wall clock the offer has already expired when the looper
    // moves 12 s to fire the timer.
    start(OFFER, System.currentTimeMillis() - 12000);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
    // Waits for the expected number of backend requests, then for the service to stop itself,
    // which may come after the replies.
    TestBackend.await(() -> backend.count() == requests);
    TestBackend.await(() -> shadowOf(controller.get()).isStoppedBySelf());
  }

  @Test
  public void theTimeoutRejectsTheRideOnTheBackend() throws Exception {
    timeOut(1);
    assertEquals("/rides/reject", backend.paths.get(0));
    JSONObject body = new JSONObject(backend.bodies.get(0));
    assertEquals(7, body.getInt("ride_id"));
    assertEquals("Auto-rejected after timeout", body.getString("reason"));
    assertEquals(1, prefs.getInt("auto_reject_count", 0));
    assertFalse(player.isPlaying());
  }

  @Test
  public void theThirdAutoRejectPausesTheDriver() throws Exception {
    // Two earlier auto-rejects plus this one make three. The test expects this to reset the
    // counter to 0, pause the driver and post to driver/pause after the reject.
    prefs.edit().putInt("auto_reject_count", 2).apply();
    timeOut(2);
    assertEquals(0, prefs.getInt("auto_reject_count", -1));
    assertTrue(prefs.getBoolean("driver_paused", false));
    assertNotNull(shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> "app.quadetix.ACTION_PAUSE_DRIVER_AUTO".equals(i.getAction()))
        .findFirst().orElse(null));
    assertEquals("/driver/pause", backend.paths.get(1));
    assertTrue(new JSONObject(backend.bodies.get(1)).getBoolean("paused"));
  }
}
