/*
 * Runs a foreground service that, every ten seconds, reads the last saved location and posts it to
 * the backend with the stored ride id, then turns each reply into in-app broadcasts and
 * SharedPreferences entries. One main-looper Handler drives the loop: startLocationUpdates posts a
 * runnable that reschedules itself, and onDestroy removes it. Each reply is handled in a fixed
 * order: a cancelled active ride ends processing early, then a localized server message, then
 * available ride offers (which may start RideOfferService), then the pause flag. Connection state
 * goes out as ACTION_SERVER_STATUS and is saved under "server_connected" on success, on error and
 * when no location is saved.
 */
package app.quadetix.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.api.ApiClient;
import app.quadetix.location.LocationHelper;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DriverLocationService extends Service {
  private static final String CHANNEL_ID = "driver_location_channel";
  private static final int NOTIFICATION_ID = 2001;
  /**
   * Delay in milliseconds between polls, counted from the end of the previous sendLocationToServer
   * call; the first poll runs as soon as the runnable is posted.
   */
  private static final int LOCATION_UPDATE_INTERVAL = 10000; // 10 segundos
  /**
   * Created in onCreate on the main looper, so the polling runnable and the work it starts begin
   * on the main thread.
   */
  private Handler handler;
  /**
   * Keeps the current polling runnable so a later start command or onDestroy can remove it; it
   * stays null until the first start command.
   */
  private Runnable locationRunnable;

  /**
   * The service is started only and does not support binding.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.e("RIDE_OFFER_BROADCAST", "DriverLocationService onStartCommand ejecutado");
    // Manejar acción de parar/pausar el servicio
    if (intent != null && "PAUSE_DRIVER".equals(intent.getAction())) {
      // Stopping here leads to onDestroy, which cancels polling, and START_NOT_STICKY keeps the
      // system from recreating the service after this stop.
      stopSelf();
      return START_NOT_STICKY;
    }
    // From Q onward the three-argument startForeground declares the location service type; older
    // releases only have the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
          NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
      startForeground(NOTIFICATION_ID, buildNotification());
    }
    // Each start command restarts polling, and startLocationUpdates removes any earlier runnable
    // first, so repeated starts do not stack loops. With START_STICKY a recreated service gets a
    // null intent, which skips the pause check and resumes polling.
    startLocationUpdates();
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Both null checks cover a destroy that happens before any start command has created a
    // runnable.
    if (handler != null && locationRunnable != null) {
      handler.removeCallbacks(locationRunnable);
    }
    super.onDestroy();
  }

  /**
   * On O and later the low-importance channel is registered before building, and repeating the
   * call with the same id does not add a second channel.
   */
  private Notification buildNotification() {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          getString(R.string.driver_service_channel_name), NotificationManager.IMPORTANCE_LOW);
      manager.createNotificationChannel(channel);
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
    builder.setSmallIcon(R.drawable.ic_ride_offer);
    builder.setContentTitle(getString(R.string.driver_service_title));
    builder.setContentText(getString(R.string.driver_service_text));
    builder.setPriority(NotificationCompat.PRIORITY_LOW);
    builder.setOngoing(true);
    return builder.build();
  }

  /**
   * Envía la ubicación actual al servidor.
   */
  private void sendLocationToServer() {
    // Uses the location LocationHelper has stored rather than asking for a new fix. When none is
    // stored, the else branch reports disconnected and makes no server call.
    Location location = LocationHelper.from(this).getSavedLocation();
    if (location != null) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // When no ride has been stored, ride_id defaults to 0 and is sent as 0.
      int rideId = prefs.getInt("ride_id", 0);
      ApiClient.getInstance(this).updateDriverLocation(
          location.getLatitude(),
          location.getLongitude(),
          location.getSpeed(),
          rideId,
          new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
              // The connection state is broadcast and saved before any parsing, so a reply that
              // later fails to parse still counts as connected.
              Log.e("RIDE_OFFER_BROADCAST", "Procesando respuesta del backend: " + response.toString());
              // Broadcast para actualizar el ícono de estado
              Intent statusIntent = new Intent("app.quadetix.ACTION_SERVER_STATUS");
              statusIntent.putExtra("connected", true);
              statusIntent.setPackage(getPackageName());
              sendBroadcast(statusIntent);
              // Guardar estado de conexión
              PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                  .edit()
                  .putBoolean("server_connected", true)
                  .apply();
              // A JSON exception in any step below is caught and logged. Steps already done for
              // this reply stay in effect, and the later steps are skipped.
              try {
                // Primero, verificar si la carrera activa está cancelada
                if (response.has("active_ride")) {
                  JSONObject activeRide = response.getJSONObject("active_ride");
                  // An empty active_ride object is treated the same as having no active ride.
                  if (activeRide.length() > 0) {
                    String status = activeRide.optString("status");
                    if ("cancelled".equals(status)) {
                      // The reason is both saved under pending_cancel_reason and broadcast. The
                      // return below then skips messages, offers and the pause flag for this
                      // reply.
                      String cancelReason = activeRide.optString("cancelation_reason", "");
                      PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                          .edit()
                          .putString("pending_cancel_reason", cancelReason)
                          .apply();

                      // Enviar broadcast para que la UI maneje la cancelación
                      Intent cancelIntent = new Intent("app.quadetix.ACTION_RIDE_CANCELLED");
                      cancelIntent.putExtra("cancelation_reason", cancelReason);
                      cancelIntent.setPackage(getPackageName());
                      sendBroadcast(cancelIntent);

                      // NO crear oferta alguna, salir aquí
                      return;
                    }
                  }
                }
                // Procesar mensajes del servidor en español/inglés
                if (response.has("message_es") || response.has("message_en")) {
                  // Example: a device language of "en" with both keys picks message_en, and "fr"
                  // picks message_es. With "es" and only message_en present, serverMsg stays
                  // empty, and nothing is saved or broadcast.
                  String lang = Locale.getDefault().getLanguage();
                  String serverMsg = "";
                  if ("en".equals(lang) && response.has("message_en")) {
                    serverMsg = response.getString("message_en");
                  } else if (response.has("message_es")) {
                    serverMsg = response.getString("message_es");
                  }
                  if (!serverMsg.isEmpty()) {
                    // Guardar mensaje pendiente para mostrar cuando MwmActivity esté disponible
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit()
                        .putString("pending_server_message", serverMsg)
                        .apply();
                    
                    // También intentar enviar broadcast por si MwmActivity ya está activo
                    Intent msgIntent = new Intent("app.quadetix.ACTION_SERVER_MESSAGE");
                    msgIntent.putExtra("message", serverMsg);
                    msgIntent.setPackage(getPackageName());
                    sendBroadcast(msgIntent);
                  }
                }
                // Solo procesar available_ride si no hay active_ride cancelada
                if (response.has("available_ride")) {
                  // If available_ride is not an array, getJSONArray throws into the catch, which
                  // also skips the pause step for this reply.
                  JSONArray availableRides = response.getJSONArray("available_ride");
                  if (availableRides.length() > 0) {
                    JSONObject availableRidesJson = new JSONObject();
                    // Wraps the array back under the same key, giving the shape
                    // RideOfferService.extractRideIdFromOffer reads, e.g.
                    // {"available_ride":[{"ride_id":42}]}.
                    availableRidesJson.put("available_ride", availableRides);
                    String availableRidesStr = availableRidesJson.toString();
                    // Lanzar el servicio de oferta si no está pausado
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // driver_paused here still holds the value from earlier replies, because this
                    // reply's pause step runs after the offer step.
                    boolean isPaused = prefs.getBoolean("driver_paused", false);
                    if (!isPaused) {
                      Intent serviceIntent = new Intent(getApplicationContext(), app.quadetix.service.RideOfferService.class);
                      serviceIntent.setAction(app.quadetix.service.RideOfferService.ACTION_START);
                      serviceIntent.putExtra(app.quadetix.service.RideOfferService.EXTRA_OFFER_JSON, availableRidesStr);
                      ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
                    }
                    // Guardar oferta pendiente si la app está en background
                    if (!MwmApplication.isAppInForeground()) {
                      PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                          .edit()
                          .putString("pending_offer_json", availableRidesStr)
                          .apply();
                    }
                    // Enviar broadcast para que la UI actualice la oferta
                    Log.e("RIDE_OFFER_BROADCAST", "Enviando ACTION_NEW_RIDE_OFFER a la app");
                    Intent offerIntent = new Intent("app.quadetix.ACTION_NEW_RIDE_OFFER");
                    offerIntent.setPackage(getPackageName());
                    offerIntent.putExtra(app.quadetix.service.RideOfferService.EXTRA_OFFER_JSON, availableRidesStr);
                    sendBroadcast(offerIntent);
                  }
                }
                // Procesar pausa
                if (response.has("is_paused") || response.has("in_pause")) {
                  // When both keys are present, is_paused takes precedence over in_pause.
                  boolean inPause = false;
                  if (response.has("is_paused")) {
                    inPause = response.getBoolean("is_paused");
                  } else if (response.has("in_pause")) {
                    inPause = response.getBoolean("in_pause");
                  }
                  // Guardar estado de pausa localmente usando el mismo SharedPreferences
                  PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                      .edit()
                      .putBoolean("driver_paused", inPause)
                      .apply();
                  
                  // Enviar broadcast para actualizar la UI
                  Intent statusIntent2 = new Intent("app.quadetix.ACTION_PAUSE_STATE");
                  statusIntent2.putExtra("in_pause", inPause);
                  statusIntent2.setPackage(getPackageName());
                  sendBroadcast(statusIntent2);
                }
              } catch (Exception e) {
                Log.e("DriverLocationService", "Error procesando respuesta del servidor", e);
              }
            }
            @Override
            public void onError(String error) {
              // On error the connection state is reported as disconnected, and the reply-handling
              // steps do not run.
              Log.e("DriverLocationService", "Error enviando ubicación: " + error);
              // Broadcast para actualizar el ícono de estado (desconectado)
              Intent statusIntent = new Intent("app.quadetix.ACTION_SERVER_STATUS");
              statusIntent.putExtra("connected", false);
              statusIntent.setPackage(getPackageName());
              sendBroadcast(statusIntent);
              // Guardar estado de conexión
              PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                  .edit()
                  .putBoolean("server_connected", false)
                  .apply();
            }
          }
      );
    } else {
      // Ubicación null
      Intent statusIntent = new Intent("app.quadetix.ACTION_SERVER_STATUS");
      statusIntent.putExtra("connected", false);
      statusIntent.setPackage(getPackageName());
      sendBroadcast(statusIntent);
      // Guardar estado de conexión
      PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
          .edit()
          .putBoolean("server_connected", false)
          .apply();
    }
  }

  /**
   * Removing the previous runnable before replacing the field keeps only one polling loop per
   * service instance.
   */
  private void startLocationUpdates() {
    if (locationRunnable != null) {
      handler.removeCallbacks(locationRunnable);
    }
    locationRunnable = new Runnable() {
      @Override
      public void run() {
        sendLocationToServer();
        // Rescheduling after the send keeps the loop going until onDestroy removes this runnable.
        handler.postDelayed(this, LOCATION_UPDATE_INTERVAL);
      }
    };
    handler.post(locationRunnable);
  }
}
