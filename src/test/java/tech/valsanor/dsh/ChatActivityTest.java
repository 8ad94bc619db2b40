/*
 * Drives ChatActivity against the direct server, saving its address and the right token before
 * each test as MainActivity's form would. Each test opens the chat for its own session id. It
 * works the screen through texts and hints found by Stub.find, and runs the main looper with
 * Stub.await until the expected view shows up. The tests cover a streamed reply, stopping a
 * running turn, paging in older messages, a rejected token, replay after a reconnect, and a draft
 * kept across recreation.
 */
package tech.valsanor.dsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The chat against the stand-in in direct mode, its address and token saved as MainActivity does. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * nanoTime makes the id unique per test instance, since the direct server runs for the whole JVM
   * and keeps its sessions.
   */
  private final String session = "session-" + System.nanoTime();

  @Before
  public void directMode() throws Exception {
    Prefs.saveConnection(context, Stub.direct(), Stub.TOKEN);
  }

  private ActivityController<ChatActivity> open() {
    // setup() takes the activity through create, start and resume, so it connects at once.
    return Robolectric.buildActivity(ChatActivity.class, new Intent(context, ChatActivity.class)
        .putExtra(ChatActivity.EXTRA_SESSION_ID, session)).setup();
  }

  @Test
  public void promptStreamsLiveBubbleThenCommittedRow() throws Exception {
    View root = open().get().getWindow().getDecorView();
    TextView input = Stub.find(root, "发消息…");
    input.setText("你好，DSH");
    Stub.find(root, "发送").performClick();
    // The bubble tagged "live" exists while the reply streams. It must then vanish, with the
    // committed echo row in its place.
    Stub.await(() -> root.findViewWithTag("live") != null);
    Stub.await(() -> root.findViewWithTag("live") == null && Stub.find(root, "回声：你好，DSH") != null);
    // After sending, the input is cleared and the prompt, tool row and reply are all shown as
    // rows.
    assertEquals("", input.getText().toString());
    assertNotNull(Stub.find(root, "你好，DSH"));
    assertNotNull(Stub.find(root, "⚙ echo"));
  }

  @Test
  public void runningTurnShowsOnOpenAndStopAbandonsIt() throws Exception {
    // Not waiting leaves the long turn still running when the chat opens.
    Stub.prompt(session, "长".repeat(200), false);
    View root = open().get().getWindow().getDecorView();
    View stop = Stub.find(root, "停止");
    Stub.await(() -> stop.getVisibility() == View.VISIBLE && root.findViewWithTag("live") != null);
    stop.performClick();
    Stub.await(() -> Stub.find(root, "回合已放弃") != null
        && "已发送停止指令".equals(ShadowToast.getTextOfLatestToast()));
    // Stopping removes the live bubble and hides the stop button again.
    assertNull(root.findViewWithTag("live"));
    assertEquals(View.GONE, stop.getVisibility());
  }

  @Test
  public void olderMessagesLoadWhenMoreRemain() throws Exception {
    // Each turn is awaited, so all 11 have ended before the chat opens.
    for (int i = 1; i <= 11; i++) Stub.prompt(session, "第" + i + "条", true);
    ChatActivity chat = open().get();
    View root = chat.getWindow().getDecorView();
    Stub.await(() -> Stub.find(root, "回声：第11条") != null);
    ViewGroup messages = (ViewGroup) Stub.find(root, "回声：第11条").getParent().getParent();
    // At three rows per turn, as in the first test, 11 turns make 33 rows. The first page holds
    // 30, which leaves out the first turn.
    assertEquals(30, messages.getChildCount());
    assertNull(Stub.find(root, "第1条"));
    // A streamed row without a seq keeps the anchor for older pages.
    chat.onMessage(new JSONObject("{\"role\":\"tool\",\"text\":\"无序号\"}"));
    View older = Stub.find(root, "加载更早的消息");
    older.performClick();
    Stub.await(() -> messages.getChildCount() == 34);
    assertNotNull(Stub.find(messages.getChildAt(0), "第1条"));
    // The load control hides once no older messages remain.
    assertEquals(View.GONE, older.getVisibility());
  }

  @Test
  public void wrongTokenShowsReLogin() throws Exception {
    // Overrides the @Before token, so the server rejects the chat's requests.
    Prefs.saveConnection(context, Stub.direct(), "wrong");
    ChatActivity chat = open().get();
    View root = chat.getWindow().getDecorView();
    View login = Stub.find(root, "登录已失效，点此重新登录");
    Stub.await(() -> login.getVisibility() == View.VISIBLE);
    // Sending stays disabled while a login is needed, and the banner starts AccessActivity.
    assertFalse(Stub.find(root, "发送").isEnabled());
    login.performClick();
    assertEquals(AccessActivity.class.getName(),
        shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void reconnectAfterCloseShowsReplayedMessagesOnce() throws Exception {
    String one = "{\"seq\":1,\"role\":\"user\",\"text\":\"一\"}";
    String two = "{\"seq\":2,\"role\":\"assistant\",\"text\":\"二\"}";
    String three = "{\"seq\":3,\"role\":\"user\",\"text\":\"三\"}";
    // The first connection sends a snapshot of row 1 plus message 2, then closes. The reconnect
    // gets a snapshot of rows 1 to 3 plus message 3 again.
    Prefs.saveConnection(context, Stub.script(
        "event: snapshot\ndata: {\"messages\":[" + one + "]}\n\nevent: message\ndata: " + two + "\n\n",
        "event: snapshot\ndata: {\"messages\":[" + one + "," + two + "," + three + "]}\n\n"
            + "event: message\ndata: " + three + "\n\n"), "");
    View root = open().get().getWindow().getDecorView();
    Stub.await(() -> Stub.find(root, "三") != null);
    ViewGroup messages = (ViewGroup) Stub.find(root, "三").getParent().getParent();
    // Three rows, not five, so replayed rows are shown once.
    assertEquals(3, messages.getChildCount());
  }

  @Test
  public void draftSurvivesRecreation() {
    ActivityController<ChatActivity> chat = open();
    ((TextView) Stub.find(chat.get().getWindow().getDecorView(), "发消息…")).setText("草稿");
    // recreate() destroys the activity and builds a new one, so the draft must come back through
    // saved state.
    chat.recreate();
    assertNotNull(Stub.find(chat.get().getWindow().getDecorView(), "草稿"));
  }
}
