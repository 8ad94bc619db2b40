package tech.valsanor.dsh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.function.BooleanSupplier;

/** Starts the stand-in in stubs/ once per test JVM, calls it, and waits on the main looper. */
final class Stub {
  static final String TOKEN = "test-token";

  private Stub() {}

  /** The stand-in's direct address, starting it on first use. */
  static synchronized String direct() throws Exception {
    String known = System.getProperty("dsh.stub.direct");
    if (known != null) return known;
    String dir = System.getProperty("dsh.stub.dir");
    Process process = new ProcessBuilder("python3", "stubs/dsh_stub.py", "--token", TOKEN,
        "--cert", dir + "/cert.pem", "--key", dir + "/key.pem")
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
    if (line == null || !line.startsWith("port ")) throw new IllegalStateException("no stand-in");
    known = "http://127.0.0.1:" + line.substring(5);
    System.setProperty("dsh.stub.direct", known);
    return known;
  }

  /** The cookie that the stand-in's sign-in sets, as the WebView would keep it. */
  static String signInCookie() throws Exception {
    direct();
    HttpURLConnection conn = (HttpURLConnection)
        new URL("https://remote.example/cdn-cgi/access/login").openConnection();
    conn.setInstanceFollowRedirects(false);
    try {
      return conn.getHeaderField("Set-Cookie");
    } finally {
      conn.disconnect();
    }
  }

  /** A direct-mode call with the right token; returns the body. */
  static String call(String method, String path, String body) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(direct() + path).openConnection();
    conn.setRequestMethod(method);
    conn.setRequestProperty("Authorization", "Bearer " + TOKEN);
    if (body != null) {
      conn.setDoOutput(true);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    try (BufferedReader in = new BufferedReader(
        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
      return in.readLine();
    }
  }

  /** Sends a prompt and, when asked, waits until its turn has ended. */
  static void prompt(String session, String text, boolean wait) throws Exception {
    String path = "/mobile/v1/session/" + session;
    call("POST", path + "/prompt", "{\"text\":\"" + text + "\"}");
    while (wait && new JSONObject(call("GET", path + "?limit=1", null))
        .getJSONObject("state").getBoolean("running")) {
      Thread.sleep(20);
    }
  }

  /**
   * A server on this machine whose follow streams send the given bodies, one a connection, each
   * then closed; later connections get 404. Returns its address.
   */
  static String script(String... bodies) throws Exception {
    Deque<String> left = new ArrayDeque<>(Arrays.asList(bodies));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String body = left.poll();
      if (body == null) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Runs the main looper, its clock going on, until the condition holds; ten seconds at most. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }

  /** The view whose text or hint is the given one, searched depth first. */
  static <T extends View> T find(View view, String text) {
    if (view instanceof TextView) {
      TextView label = (TextView) view;
      if (text.equals(String.valueOf(label.getText()))
          || text.equals(String.valueOf(label.getHint()))) {
        @SuppressWarnings("unchecked") T found = (T) view;
        return found;
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
