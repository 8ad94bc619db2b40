/*
 * Runs HTTP calls to the DSH mobile API on a shared cached thread pool and posts every callback to
 * the main looper. open() builds each connection. It never follows redirects and picks the
 * credential from the base address: the remote address gets cookies from CookieManager, any other
 * address gets a Bearer token when one is set. request() handles one-shot GET/POST calls through
 * Callback. follow() keeps a Server-Sent Events stream open, parses frames line by line and
 * dispatches them to an SseListener. The returned SseHandle lets the main thread stop it at any
 * time.
 */
package tech.valsanor.dsh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Direct DSH Mobile API client.
 *
 * 直连模式：token 非空时以 Authorization: Bearer 头访问 /mobile/v1/*。
 *
 * 远程模式：通过 Android CookieManager 带上登录 WebView 得到的
 *   Cloudflare Access Cookie。
 *
 * 所有网络在后台线程执行，回调被 post 回主线程，调用方无需关心线程。
 */
public final class ApiClient {

  /** 一次性请求用：拿到状态码与正文（需要登录时不读正文，交给上层处理）。 */
  public interface Callback {
    /**
     * Always called on the main thread. A thrown exception gives httpStatus -1, a null body and
     * the exception. Login-needed codes give a null body and a null error.
     */
    void onResult(int httpStatus, String body, Exception error);
  }

  private ApiClient() {}

  /** 去掉（潜在的）尾部斜杠后的基址。 */
  public static String baseUrl(Context context) {
    String url = Prefs.serverUrl(context);
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  private static HttpURLConnection open(String base, String token, String path,
      String method) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
    // Redirects are left unfollowed so a redirect to a login page surfaces as a 3xx that
    // needsLogin() recognises.
    conn.setInstanceFollowRedirects(false);
    conn.setRequestMethod(method);
    conn.setConnectTimeout(15_000);
    conn.setReadTimeout(30_000);
    // 远程基址：带上 CookieManager 中该地址的 Cookie 与 X-DSH-Client 头；
    // 其他基址在 token 非空时使用 Bearer。
    if ("https://remote.example".equals(base)) {
      // The cookie is looked up for the full request URL, so path-scoped cookies apply.
      String cf = CookieManager.getInstance().getCookie(base + path);
      if (cf != null) conn.setRequestProperty("Cookie", cf);
      conn.setRequestProperty("X-DSH-Client", "android");
    } else if (!token.isEmpty()) {
      conn.setRequestProperty("Authorization", "Bearer " + token);
    }
    return conn;
  }

  /**
   * 登录态失效：401/403 与 3xx 跳转（不跟随重定向）都视为需要重新登录。
   */
  public static boolean needsLogin(int code) {
    // For example 302 and 403 return true, while 404, 500 and the -1 used for exceptions return
    // false.
    return code == 401 || code == 403 || (code >= 300 && code < 400);
  }

  /**
   * 取响应状态。200 但返回 text/html（登录页）时按 401 处理。
   */
  private static int responseStatus(HttpURLConnection conn) throws Exception {
    int status = conn.getResponseCode();
    String type = conn.getContentType();
    // For example 200 with "text/html; charset=utf-8" becomes 401, while 200 with a null content
    // type stays 200.
    return status == 200 && type != null && type.startsWith("text/html") ? 401 : status;
  }

  /** 验证基址与登录是否可用。 */
  public static void ping(String base, String token, Callback callback) {
    request(base, token, "/mobile/v1/ping", null, callback);
  }

  /** GET path。 */
  public static void get(Context context, String path, Callback callback) {
    request(baseUrl(context), Prefs.token(context), path, null, callback);
  }

  /** POST JSON body 到 path。 */
  public static void postJson(Context context, String path, JSONObject body, Callback callback) {
    request(baseUrl(context), Prefs.token(context), path, body, callback);
  }

  private static void request(String base, String token, String path, JSONObject body,
      Callback callback) {
    // getResponseCode() blocks, so all work runs on IO and the caller's thread returns at once.
    IO.execute(() -> {
      HttpURLConnection conn = null;
      try {
        conn = open(base, token, path, body == null ? "GET" : "POST");
        if (body != null) {
          conn.setDoOutput(true);
          conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
          }
        }
        int code = responseStatus(conn);
        // 需要登录时不读正文，状态码交还调用方处理。
        String text = null;
        if (!needsLogin(code)) {
          // Status 400 and above reads the error stream, which may be null; readStream then
          // returns null, so a 500 can arrive with a null body.
          text = readStream(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
        }
        deliver(callback, code, text, null);
      } catch (Exception e) {
        deliver(callback, -1, null, e);
      } finally {
        // Disconnect runs on every path, including after deliver() has already posted the result.
        if (conn != null) conn.disconnect();
      }
    });
  }

  /** 订阅句柄：stop() 可关闭底层连接（断开 SSE、停止读取）。 */
  public static final class SseHandle {
    /**
     * Written by the worker and read by stop() on the main thread, hence volatile.
     */
    volatile HttpURLConnection conn;
    volatile boolean stopped;
    void stop() {
      // The flag is set before disconnecting, so the worker's resulting read exception sees
      // stopped and posts no error.
      stopped = true;
      HttpURLConnection c = conn;
      if (c != null) { try { c.disconnect(); } catch (Exception ignored) {} }
    }
  }

  /**
   * 订阅会话并以 SSE 接收实时输出：snapshot / message / stream / error
   * 事件分发给 listener。
   */
  public static SseHandle follow(Context context, String sessionId, int limit,
      SseListener listener) {
    // Returned before the connection exists; stop() may run before handle.conn is assigned.
    SseHandle handle = new SseHandle();
    IO.execute(() -> {
      HttpURLConnection conn = null;
      try {
        String path = "/mobile/v1/session/" + sessionId + "/follow?limit=" + limit;
        conn = open(baseUrl(context), Prefs.token(context), path, "GET");
        // 长连接使用更长的读超时；超时抛出的异常走 onError/onClosed。
        conn.setReadTimeout(FOLLOW_READ_TIMEOUT_MS);
        handle.conn = conn;
        // Covers a stop() that ran before conn was published and so had nothing to disconnect.
        if (handle.stopped) { conn.disconnect(); return; }
        int code = responseStatus(conn);
        if (needsLogin(code)) {
          // Only onAuthRequired is called here, not onClosed.
          MAIN.post(() -> { if (!handle.stopped) listener.onAuthRequired(); });
          return;
        }
        if (code != 200 || conn.getContentType() == null
            || !conn.getContentType().startsWith("text/event-stream")) {
          String message = code == 200 ? "服务器没有返回消息流" : "HTTP " + code;
          MAIN.post(() -> { if (!handle.stopped) { listener.onError(message); listener.onClosed(); } });
          return;
        }
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
        String event = null;
        StringBuilder data = new StringBuilder();
        String line;
        // stopped is checked between lines; a stop during a blocking readLine() relies on
        // disconnect() to break out.
        while (!handle.stopped && (line = reader.readLine()) != null) {
          if (line.isEmpty()) {
            // A frame is sent only when it has both an event name and data; frames without an
            // event line, and any frame still pending when the stream ends without a blank line,
            // are dropped.
            if (event != null && data.length() > 0) {
              dispatch(handle, listener, event, data.toString());
            }
            event = null;
            data.setLength(0);
          } else if (line.charAt(0) == ':') {
            // SSE 注释行，忽略
          } else if (line.startsWith("event:")) {
            // Field values are trimmed, e.g. "event: message" followed by "data: {\"a\":1}" and a
            // blank line dispatches ("message", "{\"a\":1}").
            event = line.substring(6).trim();
          } else if (line.startsWith("data:")) {
            // Several data lines in one frame are joined with '\n' before JSON parsing; other
            // fields such as id: are ignored.
            if (data.length() > 0) data.append('\n');
            data.append(line.substring(5).trim());
          }
        }
        // A normal end of the stream calls onClosed without onError.
        MAIN.post(() -> { if (!handle.stopped) listener.onClosed(); });
      } catch (Exception e) {
        if (!handle.stopped) {
          final String message = e.getMessage() != null ? e.getMessage() : String.valueOf(e);
          MAIN.post(() -> { if (!handle.stopped) { listener.onError(message); listener.onClosed(); } });
        }
      } finally {
        if (conn != null) conn.disconnect();
      }
    });
    return handle;
  }

  /**
   * Unknown event names parse but reach no listener method.
   */
  private static void dispatch(SseHandle handle, SseListener listener, String event, String data) {
    // 先在后台线程解析 JSON；坏/截断的帧直接丢弃，不进 UI 回调。
    final JSONObject msg;
    try { msg = new JSONObject(data); } catch (Exception bad) { return; }
    MAIN.post(() -> {
      // Checked again on the main thread because stop() may run between the post and its
      // execution.
      if (handle.stopped) return;
      switch (event) {
        case "snapshot": listener.onSnapshot(msg); break;
        case "message": listener.onMessage(msg); break;
        case "stream": listener.onStream(msg); break;
        case "error": listener.onError(msg.optString("message", "unknown error")); break;
      }
    });
  }

  /**
   * Every method runs on the main thread and none runs after SseHandle.stop(); error paths call
   * onError then onClosed.
   */
  public interface SseListener {
    void onSnapshot(JSONObject message);
    void onMessage(JSONObject message);
    void onStream(JSONObject message);
    void onError(String message);
    void onClosed();
    /** SSE 收到 401/登录页，需要重新登录。 */
    void onAuthRequired();
  }

  private static void deliver(Callback callback, int code, String text, Exception error) {
    MAIN.post(() -> callback.onResult(code, text, error));
  }

  /**
   * Lines are concatenated without their line breaks, which leaves a JSON body parseable.
   */
  private static String readStream(InputStream in) throws Exception {
    if (in == null) return null;
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    StringBuilder sb = new StringBuilder();
    String line;
    while ((line = reader.readLine()) != null) sb.append(line);
    return sb.toString();
  }

  /**
   * A cached pool grows on demand, so each open follow() stream holds its own thread and does not
   * block one-shot requests.
   */
  private static final ExecutorService IO = Executors.newCachedThreadPool();
  private static final int FOLLOW_READ_TIMEOUT_MS = 90_000;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
}
