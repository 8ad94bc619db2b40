/*
 * Checks ApiClient against servers from Stub. First it checks which HTTP codes count as needing a
 * login. Then it checks what a plain get reports from the direct server's root path. Last, it
 * checks how a scripted event stream is split into listener calls. Callbacks are collected into
 * lists and polled with Stub.await, which runs the main looper.
 */
package tech.valsanor.dsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void loginCodesAndHtmlPageNeedLogin() throws Exception {
    // Redirects (301, 302) and 401/403 need a login. No code other than these four is checked as
    // needing one.
    for (int code : new int[] {301, 302, 401, 403}) assertTrue(ApiClient.needsLogin(code));
    for (int code : new int[] {-1, 200, 404, 500}) assertFalse(ApiClient.needsLogin(code));
    // The token is the right one, yet the root path is expected to give code 401 and a null body.
    Prefs.saveConnection(context, Stub.direct(), Stub.TOKEN);
    List<Object> result = new ArrayList<>();
    ApiClient.get(context, "/", (code, body, error) -> {
      result.add(code);
      result.add(body);
    });
    Stub.await(() -> !result.isEmpty());
    assertEquals(401, result.get(0));
    assertNull(result.get(1));
  }

  @Test
  public void sseFramesSkipCommentsJoinDataAndDropIncompleteOrUnknown() throws Exception {
    // Four frames after a comment line. The message frame's two data lines join into one JSON
    // object. The second frame has no event line, the third has an unknown event, and the fourth
    // is an error frame with a comment inside it.
    Prefs.saveConnection(context, Stub.script(": comment\n"
        + "event: message\ndata: {\"seq\":1,\ndata: \"text\":\"a\"}\n\n"
        + "data: {\"seq\":2}\n\n"
        + "event: unknown\ndata: {\"seq\":3}\n\n"
        + "event: error\n: between\ndata: {\"message\":\"boom\"}\n\n"), "");
    List<String> seen = new ArrayList<>();
    ApiClient.follow(context, "s", 5, new ApiClient.SseListener() {
      @Override public void onSnapshot(JSONObject message) { seen.add("snapshot"); }
      @Override public void onMessage(JSONObject message) { seen.add("message " + message); }
      @Override public void onStream(JSONObject message) { seen.add("stream"); }
      @Override public void onError(String message) { seen.add("error " + message); }
      @Override public void onClosed() { seen.add("closed"); }
      @Override public void onAuthRequired() { seen.add("auth"); }
    });
    Stub.await(() -> seen.contains("closed"));
    // Only the joined message, the error text and the close arrive. The frame with no event and
    // the unknown event are dropped, and no snapshot or stream call is made.
    assertEquals(List.of("message {\"seq\":1,\"text\":\"a\"}", "error boom", "closed"), seen);
  }
}
