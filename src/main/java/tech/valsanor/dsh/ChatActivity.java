/*
 * Shows one session's chat and keeps it live through the /mobile/v1 API. onCreate builds the
 * screen and probes the running state once. onResume opens an SSE follow stream and onPause closes
 * it. The stream's snapshot, message and stream callbacks append only rows whose seq is newer than
 * newestSeq. A streaming reply grows in a temporary live bubble until its committed final message
 * arrives as a normal row. Every callback, posted task and click runs on the main thread through
 * one Handler, so the fields are shared without locking.
 */
package tech.valsanor.dsh;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会话聊天页。走 /mobile/v1 API：
 * 首屏 GET session 探测运行态，SSE follow 推送 snapshot / message / stream
 * （newestSeq 增量）；发送走 POST prompt，停止走 POST cancel。流式回合在独立
 * 实时气泡里逐字追加，对应的 final message 到达即移除实时气泡。
 */
public final class ChatActivity extends Activity implements ApiClient.SseListener {

  /**
   * Intent key for the session id. onCreate shows a toast and finishes when this extra is missing
   * or empty.
   */
  public static final String EXTRA_SESSION_ID = "sessionId";

  /** 流式 stream 帧合批刷新间隔（ms）：只合批渲染，不丢事件。 */
  private static final long STREAM_COALESCE_MS = 60L;
  /**
   * Wait before reopening the follow stream after onClosed. scheduleReconnect keeps at most one
   * such task pending.
   */
  private static final long RECONNECT_DELAY_MS = 2000L;
  /**
   * Passed to ApiClient.follow as its limit when the stream opens or reopens.
   */
  private static final int FOLLOW_LIMIT = 30;
  /**
   * Page size for loadOlder, which asks for this many messages before oldestSeq.
   */
  private static final int PAGE_LIMIT = 30;

  /**
   * Bound to the main looper, so scrolls, coalesced refreshes, reconnects and status hiding all
   * run on the UI thread; onDestroy clears every pending post.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private ScrollView scroll;
  private LinearLayout messages;
  private TextView loadOlderButton;
  private TextView statusText;
  private Button loginButton;
  private EditText input;
  private Button sendButton;
  private Button cancelButton;

  private String sessionId;
  /**
   * Doubles as the "initial" flag: while it is below 0, the next snapshot clears the list and
   * renders all of its messages.
   */
  private long newestSeq = -1; // -1 = 尚未收到任何快照/消息
  /**
   * Stays negative until a row with a seq is rendered; loadOlder does nothing while it is
   * negative.
   */
  private long oldestSeq = -1; // 已渲染的最早条 seq（loadOlder 用）
  /**
   * Set only by the first snapshot and by loadOlder responses; later snapshots keep the current
   * value.
   */
  private boolean hasMoreOlder;
  /**
   * Changed only through setRunning, which keeps the stop button's visibility in step with it.
   */
  private boolean running;
  /**
   * Updated by the scroll listener and forced to true after a send; new rows auto-scroll only
   * while it is true.
   */
  private boolean stickToBottom = true;

  /**
   * Null whenever no stream is open; onClosed clears it before scheduling a reconnect.
   */
  private ApiClient.SseHandle sse;
  /**
   * Non-null only while a reconnect is pending, which is how scheduleReconnect avoids queuing a
   * second one.
   */
  private Runnable reconnectTask;

  // 当前在途的实时气泡。
  private TextView liveBubble;
  /**
   * Holds the full streamed text so far; the bubble shows it only when applyLiveText runs.
   */
  private final StringBuilder liveText = new StringBuilder();
  /**
   * Id of the attempt shown in the live bubble; a start frame with the same id reuses the bubble
   * instead of building a new one.
   */
  private String liveAttemptId;
  // end 已报 committed、但对应 final assistant message 尚未到达的 seq；
  // 该 message 到达时移除实时气泡，由真实消息行接上。
  private Long pendingFinalSeq;
  /**
   * True while one coalesced refresh is posted, so extra deltas in that window do not post more.
   */
  private boolean streamUpdateScheduled;

  /**
   * Kept as one Runnable instance so that showStatus can cancel a hide already queued by
   * hideStatusSoon.
   */
  private final Runnable hideStatus = () -> statusText.setVisibility(View.GONE);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sessionId = getIntent().getStringExtra(EXTRA_SESSION_ID);
    if (sessionId == null || sessionId.isEmpty()) {
      Toast.makeText(this, "缺少会话 id", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    // Must run before the draft is restored, because buildUi is what creates input.
    setContentView(buildUi());
    if (savedInstanceState != null) {
      input.setText(savedInstanceState.getString("draft", ""));
    }
    String title = getIntent().getStringExtra(android.content.Intent.EXTRA_TITLE);
    // Without a title extra, the fallback uses shortId; for example "session-abcdef123456" gives
    // "会话 abcdef12".
    setTitle(TextUtils.isEmpty(title) ? "会话 " + shortId(sessionId) : title);
    if (getActionBar() != null) {
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // Runs once per creation; the stream itself is opened in onResume, which follows onCreate.
    probeState();
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Saves the unsent draft so onCreate can restore it after the activity is recreated.
    out.putString("draft", input.getText().toString());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Opening in onResume and closing in onPause keeps the stream alive only while the screen is
    // in the foreground.
    openFollow();
  }

  @Override
  protected void onPause() {
    super.onPause();
    stopFollow();
  }

  @Override
  protected void onDestroy() {
    // Stops the stream before clearing the handler, which also drops any pending reconnect,
    // coalesced refresh, scroll or status hide.
    stopFollow();
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add("验证并打开网页版（Chrome）").setOnMenuItemClickListener(i -> {
      MainActivity.verifyWeb(ChatActivity.this);
      return true;
    });
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home is the up arrow enabled in onCreate, and it simply closes this screen.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** 纯代码建页：消息列表区 + 状态行 + 底部输入条。 */
  private LinearLayout buildUi() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setFitsSystemWindows(true);

    scroll = new ScrollView(this);
    // Worked example: child bottom 2000 px, scrollY 1200, height 700 gives distance 100; at
    // density 2 dp(160) is 320, so the view counts as stuck to the bottom.
    scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
      ScrollView sv = (ScrollView) view;
      View child = sv.getChildAt(0);
      if (child == null) return;
      // 距底 <160dp 视为贴底，新消息才自动滚动。
      int distance = child.getBottom() - (sv.getScrollY() + sv.getHeight());
      stickToBottom = distance < dp(160);
    });
    messages = new LinearLayout(this);
    messages.setOrientation(LinearLayout.VERTICAL);
    messages.setPadding(dp(12), dp(12), dp(12), dp(12));
    // A ScrollView hosts exactly one child, the message column, so the listener above reads
    // getChildAt(0).
    scroll.addView(messages, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Zero height with weight 1 lets the list take all space left by the button rows and footer.
    root.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    loadOlderButton = new TextView(this);
    loadOlderButton.setText("加载更早的消息");
    loadOlderButton.setTextSize(13);
    loadOlderButton.setTextColor(Color.parseColor("#2F6FED"));
    loadOlderButton.setGravity(Gravity.CENTER);
    loadOlderButton.setPadding(dp(12), dp(10), dp(12), dp(10));
    // Stays hidden until a snapshot or page reports hasMore.
    loadOlderButton.setVisibility(View.GONE);
    loadOlderButton.setOnClickListener(v -> loadOlder());
    root.addView(loadOlderButton,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

    statusText = new TextView(this);
    statusText.setTextSize(12);
    statusText.setTextColor(Color.parseColor("#888888"));
    statusText.setPadding(dp(16), dp(4), dp(16), dp(4));
    statusText.setVisibility(View.GONE);
    root.addView(statusText,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

    // 登录失效时显示的续登入口。
    loginButton = new Button(this);
    loginButton.setText("登录已失效，点此重新登录");
    // Shown only by onAuthRequired, and hidden again by the next snapshot.
    loginButton.setOnClickListener(v -> Prefs.renew(this));
    loginButton.setVisibility(View.GONE);
    root.addView(loginButton);

    LinearLayout footer = new LinearLayout(this);
    footer.setOrientation(LinearLayout.HORIZONTAL);
    footer.setGravity(Gravity.CENTER_VERTICAL);
    footer.setPadding(dp(12), dp(8), dp(12), dp(12));

    input = new EditText(this);
    input.setHint("发消息…");
    input.setMaxLines(4);
    input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    footer.addView(input, new LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

    cancelButton = new Button(this);
    cancelButton.setText("停止");
    // Made visible only through setRunning(true).
    cancelButton.setVisibility(View.GONE);
    cancelButton.setOnClickListener(v -> sendCancel());
    footer.addView(cancelButton, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    sendButton = new Button(this);
    sendButton.setText("发送");
    sendButton.setOnClickListener(v -> sendPrompt());
    footer.addView(sendButton, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    root.addView(footer, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return root;
  }

  // ---- 首屏 ----

  private void probeState() {
    // 只拉一条消息探测运行态：running 时显示停止按钮。
    ApiClient.get(this, "/mobile/v1/session/" + sessionId + "?limit=1", (code, body, error) -> {
      // Errors and login failures are ignored here; the snapshot sets the running state again
      // anyway.
      if (isFinishing() || isDestroyed() || error != null || code != 200) return;
      try {
        JSONObject json = new JSONObject(body == null ? "{}" : body);
        JSONObject state = json.optJSONObject("state");
        if (state != null && state.optBoolean("running", false)) {
          setRunning(true);
        }
      } catch (Exception ignored) {
        // 探测失败不影响主流程——运行态随后由 snapshot 驱动。
      }
    });
  }

  // ---- follow SSE ----

  private void openFollow() {
    // Stopping first means two streams are never open at once, and any pending reconnect task is
    // cancelled.
    stopFollow();
    if (isFinishing() || isDestroyed()) return;
    sse = ApiClient.follow(this, sessionId, FOLLOW_LIMIT, this);
  }

  private void stopFollow() {
    if (reconnectTask != null) {
      handler.removeCallbacks(reconnectTask);
      reconnectTask = null;
    }
    if (sse != null) {
      sse.stop();
      sse = null;
    }
  }

  private void scheduleReconnect() {
    // Does nothing while the screen is closing or a reconnect is already queued.
    if (isFinishing() || isDestroyed() || reconnectTask != null) return;
    // 重连后由快照按 seq 增量补齐。
    reconnectTask = () -> {
      // Cleared before reopening so that a later onClosed can schedule another attempt.
      reconnectTask = null;
      if (!isFinishing() && !isDestroyed()) openFollow();
    };
    handler.postDelayed(reconnectTask, RECONNECT_DELAY_MS);
  }

  // ---- 发送 / 停止 / 加载更早 ----

  private void sendPrompt() {
    // The untrimmed text is kept so that the callback can tell whether the user kept typing.
    String text = input.getText().toString();
    String trimmed = text.trim();
    // Empty or whitespace-only input sends nothing.
    if (trimmed.isEmpty()) return;
    JSONObject body = new JSONObject();
    try {
      body.put("text", trimmed);
    } catch (Exception ignored) {
    }
    // Disabled until the response arrives to block double sends; the callback re-enables it before
    // checking whether the screen is closing.
    sendButton.setEnabled(false);
    ApiClient.postJson(this, "/mobile/v1/session/" + sessionId + "/prompt", body,
        (code, result, error) -> {
          sendButton.setEnabled(true);
          if (isFinishing() || isDestroyed()) return;
          if (ApiClient.needsLogin(code)) {
            onAuthRequired();
            return;
          }
          if (error != null || code != 200) {
            Toast.makeText(this, "发送失败：" + (error == null ? "HTTP " + code : error.getMessage()),
                Toast.LENGTH_LONG).show();
            return;
          }
          // 仅当输入框内容与发送时一致才清空——发送中再打的字原样留着。
          if (text.equals(input.getText().toString())) input.setText("");
          // Forces the following new rows to scroll into view even if the user had scrolled up.
          stickToBottom = true;
          handler.post(this::scrollToBottom);
        });
  }

  /**
   * Only requests the stop; running and the stop button change when the stream's end frame or next
   * snapshot arrives.
   */
  private void sendCancel() {
    ApiClient.postJson(this, "/mobile/v1/session/" + sessionId + "/cancel", new JSONObject(),
        (code, result, error) -> {
          if (isFinishing() || isDestroyed()) return;
          if (ApiClient.needsLogin(code)) {
            onAuthRequired();
            return;
          }
          if (error != null || code != 200) {
            Toast.makeText(this, "停止失败：" + (error == null ? "HTTP " + code : error.getMessage()),
                Toast.LENGTH_LONG).show();
            return;
          }
          Toast.makeText(this, "已发送停止指令", Toast.LENGTH_SHORT).show();
        });
  }

  private void loadOlder() {
    // Negative means no seq has been rendered yet, so there is no anchor for before=.
    if (oldestSeq < 0) return;
    loadOlderButton.setEnabled(false);
    ApiClient.get(this,
        "/mobile/v1/session/" + sessionId + "?limit=" + PAGE_LIMIT + "&before=" + oldestSeq,
        (code, body, error) -> {
          loadOlderButton.setEnabled(true);
          // Unlike probeState, the login check runs before the closing and error checks.
          if (ApiClient.needsLogin(code)) {
            onAuthRequired();
            return;
          }
          if (isFinishing() || isDestroyed() || error != null || code != 200) return;
          try {
            JSONObject json = new JSONObject(body == null ? "{}" : body);
            JSONArray arr = json.optJSONArray("messages");
            List<JSONObject> batch = new ArrayList<>();
            if (arr != null) {
              for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.optJSONObject(i);
                if (m != null) batch.add(m);
              }
            }
            // 升序批量前插：逐条 addView(view, 0) 会让批末成为首——反向遍历保序。
            for (int i = batch.size() - 1; i >= 0; i--) {
              messages.addView(buildMessageView(batch.get(i)), 0);
            }
            if (!batch.isEmpty()) {
              // Takes the first entry as the oldest, relying on ascending order; a missing seq
              // leaves oldestSeq unchanged.
              long first = batch.get(0).optLong("seq", oldestSeq);
              oldestSeq = Math.min(oldestSeq, first);
            }
            hasMoreOlder = json.optBoolean("hasMore", false);
            loadOlderButton.setVisibility(hasMoreOlder ? View.VISIBLE : View.GONE);
          } catch (Exception ignored) {
          }
        });
  }

  // ---- SSE 回调 ----

  @Override
  public void onSnapshot(JSONObject data) {
    // 连上即证明鉴权有效：清掉此前错误文案 + 续登入口，恢复发送。
    loginButton.setVisibility(View.GONE);
    // Any snapshot also clears a login prompt and a disabled send button left by onAuthRequired.
    sendButton.setEnabled(true);
    statusText.setVisibility(View.GONE);
    // Live state is reset because the snapshot's assistantStream rebuilds it.
    removeLiveBubble();
    pendingFinalSeq = null;
    liveAttemptId = null;
    try {
      JSONArray arr = data.optJSONArray("messages");
      boolean initial = newestSeq < 0;
      if (initial) messages.removeAllViews();
      // Long.MAX_VALUE marks "no seq seen", checked after the loop.
      long seenOldest = Long.MAX_VALUE;
      if (arr != null) {
        for (int i = 0; i < arr.length(); i++) {
          JSONObject m = arr.optJSONObject(i);
          if (m == null) continue;
          long seq = m.optLong("seq", -1);
          // 首屏全量渲染；增量只吃 seq > newest 的尾部。
          if (!initial && seq >= 0 && seq <= newestSeq) continue;
          if (seq >= 0) seenOldest = Math.min(seenOldest, seq);
          messages.addView(buildMessageView(m));
          if (seq > newestSeq) newestSeq = seq;
        }
      }
      if (seenOldest != Long.MAX_VALUE) {
        // Example: incremental snapshot, oldestSeq 40, seenOldest 101, so min keeps 40.
        oldestSeq = initial ? seenOldest : Math.min(oldestSeq, seenOldest);
      }
      // Later snapshots only carry newer rows, so they cannot tell whether older pages remain.
      if (initial) hasMoreOlder = data.optBoolean("hasMore", false);
      loadOlderButton.setVisibility(hasMoreOlder ? View.VISIBLE : View.GONE);

      JSONObject stream = data.optJSONObject("assistantStream");
      JSONObject active = stream == null ? null : stream.optJSONObject("activeAttempt");
      // An active attempt restores the live bubble, seeded with the text streamed so far, and
      // marks the session running.
      if (active != null) {
        String attemptId = active.optString("attemptId", "");
        if (!attemptId.equals(liveAttemptId)) {
          startLiveBubble(attemptId);
          liveText.setLength(0);
          liveText.append(active.optString("text", ""));
          applyLiveText();
        }
        setRunning(true);
      } else if (running) {
        setRunning(false);
      }

      // The initial snapshot always scrolls to the bottom, whatever the scroll position.
      if (stickToBottom || initial) handler.post(this::scrollToBottom);
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onMessage(JSONObject data) {
    try {
      long seq = data.optLong("seq", -1);
      // Rows without a seq (-1) are always appended.
      if (seq >= 0 && seq <= newestSeq) return; // 补发/回放已渲染条——幂等丢弃
      String role = data.optString("role", "");
      // 挂起的 final assistant message 到达：移除实时气泡，用真实消息行接上。
      if (pendingFinalSeq != null && seq == pendingFinalSeq && "assistant".equals(role)) {
        removeLiveBubble();
        pendingFinalSeq = null;
        liveAttemptId = null;
      }
      if (seq > newestSeq) newestSeq = seq;
      if (seq >= 0 && (seq < oldestSeq || oldestSeq < 0)) oldestSeq = seq;
      // Always appended at the end of the list, after any live bubble row still present.
      messages.addView(buildMessageView(data));
      if (stickToBottom) handler.post(this::scrollToBottom);
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onStream(JSONObject data) {
    try {
      String phase = data.optString("phase", "");
      String attemptId = data.optString("attemptId", "");
      if ("start".equals(phase)) {
        // A new attemptId replaces the bubble; the same id keeps it.
        if (!attemptId.equals(liveAttemptId)) startLiveBubble(attemptId);
        // 同 attemptId 的 start 也清空本地实时文本，从 0 重铺。
        liveText.setLength(0);
        applyLiveText();
        // A new turn drops any final message still awaited from the previous one.
        pendingFinalSeq = null;
        setRunning(true);
      } else if ("chunk".equals(phase)) {
        String kind = data.optString("kind", "");
        String text = data.optString("text", "");
        if ("text-delta".equals(kind)) {
          // 合批：文本立即追加，界面按间隔刷新一次。
          liveText.append(text);
          // Example: twenty deltas arriving within 60 ms cause a single setText.
          scheduleLiveTextUpdate();
        } else if ("tool-call-delta".equals(kind)) {
          // 工具调用以状态行最小化表达。
          String tool = data.optString("tool", "");
          // Tool calls only update the status line; they never create rows.
          if (!tool.isEmpty()) showStatus("⚙ 调用工具 " + tool);
        }
      } else if ("end".equals(phase)) {
        JSONObject outcome = data.optJSONObject("outcome");
        String kind = outcome == null ? "" : outcome.optString("kind", "");
        if ("committed".equals(kind)) {
          long seq = outcome.optLong("seq", -1);
          // Example: newestSeq 12 with a committed seq of 12 removes the bubble now; seq 13 waits
          // until onMessage receives assistant seq 13.
          if (seq >= 0 && seq <= newestSeq) {
            removeLiveBubble();
          } else if (seq >= 0) {
            // final message 尚未到达：等 onMessage 命中 pendingFinalSeq 再关闭实时气泡。
            pendingFinalSeq = seq;
          }
        } else {
          // 非 committed：放弃回合。
          removeLiveBubble();
          showStatus("回合已放弃");
        }
        setRunning(false);
        hideStatusSoon();
      }
    } catch (Exception ignored) {
    }
  }

  @Override
  public void onAuthRequired() {
    if (isFinishing() || isDestroyed()) return;
    // Stops the stream and hides the stop button; the user must log in again through the button
    // shown here.
    stopFollow();
    statusText.setVisibility(View.GONE); // 状态行让位给续登入口
    loginButton.setVisibility(View.VISIBLE);
    sendButton.setEnabled(false);
    setRunning(false);
  }

  @Override
  public void onError(String message) {
    // Stream errors stay on the status line; no hide is scheduled for them.
    showStatus("流错误：" + message);
  }

  @Override
  public void onClosed() {
    // Cleared first so that stopFollow later does not stop a handle that is already closed.
    sse = null;
    scheduleReconnect();
  }

  // ---- 实时气泡与帧刷新 ----

  private void startLiveBubble(String attemptId) {
    // Only one live bubble exists at a time; removing the old one also empties liveText.
    removeLiveBubble();
    liveAttemptId = attemptId;
    liveBubble = buildBubble(false);
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.START);
    row.addView(liveBubble, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    row.setTag("live");
    // Added at the end of the list, below all rendered messages.
    messages.addView(row);
    if (stickToBottom) handler.post(this::scrollToBottom);
  }

  private void removeLiveBubble() {
    if (liveBubble == null) return;
    View row = (View) liveBubble.getParent();
    // Checks the parent so that a row already gone, for example after a snapshot cleared the list,
    // is not removed twice.
    if (row != null && row.getParent() == messages) messages.removeView(row);
    liveBubble = null;
    liveText.setLength(0);
  }

  private void scheduleLiveTextUpdate() {
    // Text keeps growing in liveText while a refresh is pending; nothing is dropped.
    if (streamUpdateScheduled) return;
    streamUpdateScheduled = true;
    handler.postDelayed(() -> {
      streamUpdateScheduled = false;
      applyLiveText();
    }, STREAM_COALESCE_MS);
  }

  private void applyLiveText() {
    if (liveBubble == null) return;
    // Shows an ellipsis placeholder while no text has been streamed.
    liveBubble.setText(liveText.length() == 0 ? "…" : liveText.toString());
    if (stickToBottom) handler.post(this::scrollToBottom);
  }

  private void setRunning(boolean value) {
    running = value;
    cancelButton.setVisibility(value ? View.VISIBLE : View.GONE);
  }

  private void showStatus(String text) {
    // Cancels a queued hide so the new text stays visible.
    handler.removeCallbacks(hideStatus);
    statusText.setText(text);
    statusText.setVisibility(View.VISIBLE);
  }

  private void hideStatusSoon() {
    handler.postDelayed(hideStatus, 3000);
  }

  // ---- 消息渲染 ----

  private View buildMessageView(JSONObject data) {
    String role = data.optString("role", "");
    String text = data.optString("text", "");
    if ("tool".equals(role)) {
      // 工具消息：灰色居中单行，不展开工具输入输出。
      TextView chip = new TextView(this);
      // The tool field is used when present; otherwise the text, or the word "tool" when the text
      // is empty.
      chip.setText("⚙ " + data.optString("tool", text.isEmpty() ? "tool" : text));
      chip.setTextSize(12);
      chip.setTextColor(Color.parseColor("#999999"));
      chip.setGravity(Gravity.CENTER);
      chip.setPadding(dp(8), dp(6), dp(8), dp(6));
      return chip;
    }
    // User rows are blue and end-aligned; all other roles get gray start-aligned bubbles.
    boolean mine = "user".equals(role);
    TextView bubble = buildBubble(mine);
    bubble.setText(text);
    LinearLayout row = new LinearLayout(this);
    row.setGravity(mine ? Gravity.END : Gravity.START);
    row.setPadding(0, dp(4), 0, dp(4));
    row.addView(bubble, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return row;
  }

  private TextView buildBubble(boolean mine) {
    TextView bubble = new TextView(this);
    bubble.setTextSize(15);
    // Selectable text lets users copy from both rendered and live bubbles.
    bubble.setTextIsSelectable(true);
    bubble.setPadding(dp(14), dp(10), dp(14), dp(10));
    GradientDrawable bg = new GradientDrawable();
    bg.setCornerRadius(dp(14));
    if (mine) {
      bg.setColor(Color.parseColor("#2F6FED"));
      bubble.setTextColor(Color.WHITE);
    } else {
      bg.setColor(Color.parseColor("#F1F3F4"));
      bubble.setTextColor(Color.parseColor("#202124"));
    }
    bubble.setBackground(bg);
    return bubble;
  }

  private void scrollToBottom() {
    // Always posted through the handler so that the layout of newly added rows runs before the
    // scroll.
    scroll.fullScroll(View.FOCUS_DOWN);
  }

  private static String shortId(String id) {
    // Strips a "session-" prefix, then keeps at most the first 8 characters.
    String bare = id.startsWith("session-") ? id.substring("session-".length()) : id;
    return bare.length() > 8 ? bare.substring(0, 8) : bare;
  }

  private int dp(int value) {
    // Rounds to whole pixels; for example 12 dp at density 2.75 gives 33 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
