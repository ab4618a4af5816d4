/*
 * Port 0 lets the system pick a free port, which the constructor writes into the app's preference
 * so that ApiClient reaches this server. Tests set status and reply before the app posts, then
 * read what arrived through count and the public lists.
 */
package app.quadetix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A backend on 127.0.0.1 for the tests, named through the api_base_url preference: it records each
 * request and answers with the status and body that the test gives it.
 */
public class TestBackend implements AutoCloseable {
  public final List<String> paths = new ArrayList<>();
  public final List<String> bodies = new ArrayList<>();
  /**
   * Volatile because tests write these on the test thread while the server thread reads them on
   * each request.
   */
  public volatile int status = 200;
  public volatile String reply = "{}";
  private final HttpServer server;

  public TestBackend(Context context) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
      // Locks the same monitor as count, so a reader sees paths and bodies grow together.
      synchronized (this) {
        paths.add(exchange.getRequestURI().getPath());
        bodies.add(body);
      }
    });
    server.start();
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("api_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
        .apply();
  }

  public synchronized int count() {
    return paths.size();
  }

  /** Runs the main looper until the condition holds: a reply comes from another thread. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
    // callbacks posted from ApiClient's thread can run. Then it asserts, failing the test on
    // timeout.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
