/*
 * Sends driver updates to the backend. Each public call names a path and flattens its fields into
 * key-value pairs for post. post reads the base URL on the calling thread, does the blocking HTTP
 * work on a new thread per call, and posts exactly one callback back to the main looper.
 */
package app.quadetix.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.quadetix.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Client of the dispatch backend. Each call POSTs a JSON body to the base URL plus a path on a
 * background thread and hands the JSON object reply, or the reason of the failure, to the callback
 * on the main thread. The base URL is the default preference api_base_url, else the string resource.
 */
public class ApiClient {
  /**
   * Applies to both connecting and reading, so a dead backend reaches onError after about ten
   * seconds per phase at most.
   */
  private static final int TIMEOUT_MS = 10000;
  private final Context context;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  public interface ApiCallback {
    void onSuccess(JSONObject response);

    void onError(String error);
  }

  private ApiClient(Context context) {
    this.context = context.getApplicationContext();
  }

  public static ApiClient getInstance(Context context) {
    // A new client is made on every call; clients share nothing but the preferences they read.
    return new ApiClient(context);
  }

  public void updateDriverLocation(
      double latitude, double longitude, float speed, int rideId, ApiCallback callback) {
    post("driver/location", callback,
        "latitude", latitude, "longitude", longitude, "speed", speed, "ride_id", rideId);
  }

  public void rejectRide(int rideId, String reason, ApiCallback callback) {
    post("rides/reject", callback, "ride_id", rideId, "reason", reason);
  }

  public void updateDriverPauseStatus(boolean paused, String reason, ApiCallback callback) {
    post("driver/pause", callback, "paused", paused, "reason", reason);
  }

  // namesAndValues holds each key of the body followed by its value.
  private void post(String path, ApiCallback callback, Object... namesAndValues) {
    // The URL is read on every call, so a changed preference, such as a test backend's port, takes
    // effect on the next post.
    String url = PreferenceManager.getDefaultSharedPreferences(context)
        .getString("api_base_url", context.getString(R.string.api_base_url)) + path;
    new Thread(() -> {
      JSONObject reply = null;
      String error = null;
      try {
        JSONObject body = new JSONObject();
        // Steps by two. An odd-length array throws inside the try and reaches onError instead of
        // sending.
        for (int i = 0; i < namesAndValues.length; i += 2) {
          body.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Any status outside 200 to 299 is a failure; for example, 500 gives the error text HTTP
        // 500 and no reply.
        if (status / 100 != 2) {
          error = "HTTP " + status;
        } else {
          try (InputStream in = connection.getInputStream();
              Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            reply = new JSONObject(scanner.hasNext() ? scanner.next() : "");
          }
        }
        connection.disconnect();
      } catch (Exception e) {
        error = e.toString();
      }
      // Copies into effectively final locals for the lambda; exactly one of the two is non-null
      // here.
      JSONObject finalReply = reply;
      String finalError = error;
      mainHandler.post(() -> {
        if (finalReply != null) {
          callback.onSuccess(finalReply);
        } else {
          callback.onError(finalError);
        }
      });
    }).start();
  }
}
