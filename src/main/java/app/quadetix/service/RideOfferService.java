/*
 * Holds one pending ride offer at a time. ACTION_START parses the offer JSON, stores it with its
 * start time and timeout in static fields and SharedPreferences, shows a high-priority foreground
 * notification, plays a sound and schedules a timeout; ACTION_STOP clears all of this. A start
 * carrying the same positive ride_id as the active offer is ignored, so repeated polls do not
 * restart the countdown. When the timeout passes, the ride is rejected on the backend and an
 * auto-reject counter is raised; at three, the counter resets and the driver is paused locally and
 * on the backend. Static accessors expose the offer and the time left.
 */
package app.quadetix.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import app.quadetix.MwmActivity;
import app.quadetix.R;
import app.quadetix.api.ApiClient;
import app.quadetix.sound.RideNotificationSound;

import org.json.JSONArray;
import org.json.JSONObject;

public class RideOfferService extends Service {
  public static final String ACTION_START = "app.quadetix.RideOfferService.START";
  public static final String ACTION_STOP = "app.quadetix.RideOfferService.STOP";
  public static final String EXTRA_OFFER_JSON = "offer_json";
  public static final String EXTRA_TIMEOUT = "timeout";
  public static final String EXTRA_TIMESTAMP = "timestamp";
  private static final String CHANNEL_ID = "ride_offer_channel";
  private static final int NOTIFICATION_ID = 1;
  /**
   * The offer state is static, so it is shared by the static accessors and outlives a service
   * instance until resetServiceState clears it.
   */
  private static boolean isActive = false;
  private static JSONObject currentOffer = null;
  private static long offerStartTime = 0L;
  /**
   * resetServiceState does not clear offerTimeout, so it keeps the last value until the next
   * ACTION_START sets it.
   */
  private static int offerTimeout = 12;
  private Handler handler;
  private Runnable timeoutRunnable;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_START.equals(intent.getAction())) {
      String offerJson = intent.getStringExtra(EXTRA_OFFER_JSON);
      // This returns 0 for a missing, unparseable or empty offer, and the positive-id check below
      // means such a start always replaces the current offer.
      int incomingRideId = extractRideIdFromJson(offerJson);

      // Evitar resetear la oferta si ya está activa y es la misma carrera
      if (isActive && currentOffer != null && incomingRideId > 0) {
        // On a match the method returns early and leaves the notification, countdown and sound
        // untouched.
        int savedRideId = extractRideIdFromOffer(currentOffer);
        if (incomingRideId == savedRideId) {
          // Ya tenemos esta oferta activa → no resetear
          return START_STICKY;
        }
      }

      // Si es una carrera nueva, cancelar el countdown anterior y reiniciar el estado
      if (handler != null && timeoutRunnable != null) {
        handler.removeCallbacks(timeoutRunnable);
      }

      resetServiceState();

      // DriverLocationService sends neither a timestamp nor a timeout, so its offers start
      // counting at delivery with the 12-second default.
      offerStartTime = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
      offerTimeout = intent.getIntExtra(EXTRA_TIMEOUT, 12);

      try {
        // State is already reset at this point, so a parse failure leaves no offer active when the
        // service stops.
        currentOffer = new JSONObject(offerJson);
        isActive = true;
      } catch (Exception e) {
        Log.e("RIDE_OFFER_SERVICE", "Error parseando offerJson en onStartCommand", e);
        stopSelf();
        return START_NOT_STICKY;
      }

      // These three keys mirror the offer, its start time and its timeout; ACTION_STOP removes the
      // same three.
      PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
          .edit()
          .putString("active_offer_json", offerJson)
          .putLong("active_offer_start_time", offerStartTime)
          .putInt("active_offer_timeout", offerTimeout)
          .apply();


      // The notification is built after currentOffer is set, so its tap intent carries this offer.
      startForeground(NOTIFICATION_ID, buildNotification());
      startCountdown();
      playAudio();
      return START_STICKY;

    } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      // Stop cancels the sound and the pending timeout before clearing state, so no auto-reject
      // runs for a stopped offer.
      stopAudio();
      if (handler != null && timeoutRunnable != null) {
        handler.removeCallbacks(timeoutRunnable);
      }

      
      // Limpiar el SharedPreferences para reflejar que ya no hay oferta activa
      PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
          .edit()
          .remove("active_offer_json")
          .remove("active_offer_start_time")
          .remove("active_offer_timeout")
          .apply();
      resetServiceState();
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  /**
   * Clears only the static fields; the SharedPreferences keys and offerTimeout are left as they
   * are.
   */
  public static void resetServiceState() {
    isActive = false;
    currentOffer = null;
    offerStartTime = 0L;
  }

  private Notification buildNotification() {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          getString(R.string.ride_offer_title), NotificationManager.IMPORTANCE_HIGH);
      channel.enableVibration(true);
      channel.enableLights(true);
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      android.net.Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
      AudioAttributes audioAttributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build();
      channel.setSound(soundUri, audioAttributes);
      manager.createNotificationChannel(channel);
    }
    // Al hacer click, abre la activity principal con la oferta
    Intent launchIntent = new Intent(this, MwmActivity.class);
    // The tap intent uses the same action string that DriverLocationService broadcasts for a new
    // offer.
    launchIntent.setAction("app.quadetix.ACTION_NEW_RIDE_OFFER");
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // Pasa la información de la oferta al intent al hacer click
    try {
      if (currentOffer != null) {
        launchIntent.putExtra(EXTRA_OFFER_JSON, currentOffer.toString());
        launchIntent.putExtra(EXTRA_TIMESTAMP, offerStartTime);
        launchIntent.putExtra(EXTRA_TIMEOUT, offerTimeout);
      }
    } catch (Exception ignored) {}
    // With a fixed request code of 0, FLAG_UPDATE_CURRENT replaces the extras of an existing
    // PendingIntent, so a tap delivers the latest offer. FLAG_IMMUTABLE is required from Android
    // 12.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, flags);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
    builder.setSmallIcon(R.drawable.ic_ride_offer);
    builder.setContentTitle(getString(R.string.ride_offer_title));
    builder.setContentText(getString(R.string.ride_offer_message));
    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    builder.setContentIntent(pendingIntent);
    builder.setAutoCancel(true);
    builder.setDefaults(Notification.DEFAULT_ALL);
    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    return builder.build();
  }

  private void playAudio() {
    RideNotificationSound.startPlaying(this);
  }

  private void stopAudio() {
    RideNotificationSound.stopPlaying();
  }

  // Programa el auto-rechazo para cuando venza el tiempo de la oferta
  private void startCountdown() {
    // A new Handler is created on each start; any runnable on the previous one was removed before
    // state was reset.
    handler = new Handler(Looper.getMainLooper());
    timeoutRunnable = () -> onCountdownFinished();
    // Example: a timeout of 12 seconds schedules the callback 12000 ms later.
    handler.postDelayed(timeoutRunnable, offerTimeout * 1000L);
  }

  // Se ejecuta cuando vence el tiempo de la oferta
  private void onCountdownFinished() {
    // Elapsed time is measured from offerStartTime, which can be earlier than delivery when a
    // timestamp extra was given. If the check fails, the method does nothing further.
    if (System.currentTimeMillis() - offerStartTime >= offerTimeout * 1000L) {
      isActive = false;
      stopAudio();
      
      // Llamar al backend para rechazar la carrera automáticamente
      int rideId = extractRideIdFromOffer(currentOffer);
      // A ride id of 0 skips the backend call but still counts as an auto-reject.
      if (rideId > 0) {
        ApiClient.getInstance(this).rejectRide(rideId, "Auto-rejected after timeout", new ApiClient.ApiCallback() {
          @Override
          public void onSuccess(JSONObject response) {
            // Contar autorechazo y actuar según el contador
            handleAutoRejectCount();
          }
          @Override
          public void onError(String error) {
            Log.e("RIDE_OFFER_SERVICE", "Error auto-rechazando carrera desde el Service: " + error);
            // Contar autorechazo incluso si hay error
            handleAutoRejectCount();
          }
        });
      } else {
        Log.e("RIDE_OFFER_SERVICE", "No se pudo extraer ride_id para auto-rechazo");
        // Contar autorechazo
        handleAutoRejectCount();
      }
    }
  }

  private void handleAutoRejectCount() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Example: a stored 2 becomes 3 and takes the pause branch, while a stored 0 becomes 1, is
    // saved and the service stops.
    int count = prefs.getInt("auto_reject_count", 0) + 1;
    if (count >= 3) {
      // Reiniciar contador y pausar conductor
      resetAutoRejectCount();
      
      // Actualizar estado de pausa localmente
      PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
          .edit()
          .putBoolean("driver_paused", true)
          .apply();
      
      // Enviar broadcast para que la UI se actualice
      Intent pauseIntent = new Intent("app.quadetix.ACTION_PAUSE_DRIVER_AUTO");
      sendBroadcast(pauseIntent);
      
      // Enviar pausa al backend
      ApiClient.getInstance(this).updateDriverPauseStatus(true, "Pausado por 3 autorechazos seguidos", new ApiClient.ApiCallback() {
        @Override
        public void onSuccess(JSONObject response) {
          // In the pause branch the service stops only once the backend pause call replies,
          // whether it succeeds or fails.
          stopSelf();
        }
        @Override
        public void onError(String error) {
          Log.e("RIDE_OFFER_SERVICE", "Error pausando conductor tras 3 autorechazos: " + error);
          stopSelf();
        }
      });
    } else {
      // Solo aumentar contador y cerrar el service
      prefs.edit().putInt("auto_reject_count", count).apply();
      stopSelf();
    }
  }

  // Método para reiniciar el contador de autorechazos
  private void resetAutoRejectCount() {
    PreferenceManager.getDefaultSharedPreferences(this)
        .edit()
        .putInt("auto_reject_count", 0)
        .apply();
  }

  // Permite consultar si la oferta sigue activa
  public static boolean isOfferActive() {
    // Example: an offer started at time t with timeout 12 reports active until just before t +
    // 12000 ms.
    return isActive && currentOffer != null && (System.currentTimeMillis() - offerStartTime) < offerTimeout * 1000L;
  }

  // Permite obtener la oferta actual y el tiempo restante
  public static JSONObject getCurrentOffer() { return currentOffer; }
  public static int getTimeLeft() {
    // Integer division truncates, so 4.9 seconds elapsed of 12 gives 8 left. The result goes
    // negative after expiry, and very negative when offerStartTime is 0.
    int elapsed = (int)((System.currentTimeMillis() - offerStartTime) / 1000L);
    return offerTimeout - elapsed;
  }

  /**
   * Extrae el ride_id directamente del JSON de la oferta
   */
  private int extractRideIdFromJson(String offerJson) {
    // A null offer gives 0, which the caller treats as having no ride id.
    if (offerJson == null) {
      return 0;
    }

    try {
      JSONObject offer = new JSONObject(offerJson);
      return extractRideIdFromOffer(offer);
    } catch (Exception e) {
      // Si no se puede parsear, devolver 0
    }
    
    return 0;
  }

  /**
   * Extrae el ride_id del JSON de la oferta
   */
  private int extractRideIdFromOffer(JSONObject offer) {
    try {
      if (offer != null && offer.has("available_ride")) {
        JSONArray availableRides = offer.getJSONArray("available_ride");
        if (availableRides.length() > 0) {
          // Only the first ride in the array is used. A missing or non-integer ride_id throws, is
          // logged, and gives 0.
          JSONObject firstRide = availableRides.getJSONObject(0);
          return firstRide.getInt("ride_id");
        }
      }
    } catch (Exception e) {
      Log.e("RIDE_OFFER_SERVICE", "Error extrayendo ride_id", e);
    }
    return 0;
  }
}
