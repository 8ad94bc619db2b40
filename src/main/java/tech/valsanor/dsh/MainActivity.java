/*
 * The launcher. Built in code like its siblings: the connection form (server address and token,
 * saved through Prefs), the remote sign-in's expiry with a button to sign in again, a session id
 * that opens ChatActivity, the web version, and the update notice from UpdateChecker. The expiry
 * and the notice are refreshed on every resume, so a sign-in or a finished update check shows up
 * when the user comes back.
 */
package tech.valsanor.dsh;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;

/**
 * The launcher's views are all built here in code and wrapped in a ScrollView, with no layout
 * resource. Only the two TextViews that onResume refreshes are kept in fields.
 */
public final class MainActivity extends Activity {

  /**
   * Starts hidden. onResume fills it with text and a click target when UpdateChecker reports a
   * release, and hides it again otherwise.
   */
  private TextView updateText;
  /**
   * Filled in onResume rather than here, so an expiry saved by AccessActivity shows as soon as the
   * user returns.
   */
  private TextView expiryText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // dp() turns 16 into pixels for the screen density, for example 32 px at density 2.0.
    root.setPadding(dp(16), dp(16), dp(16), dp(16));

    // 有新版本时显示，点按下载。
    updateText = new TextView(this);
    updateText.setPadding(0, 0, 0, dp(12));
    updateText.setVisibility(View.GONE);
    root.addView(updateText);

    TextView heading = new TextView(this);
    heading.setText(R.string.connections);
    heading.setTextSize(18);
    root.addView(heading);
    EditText server = new EditText(this);
    server.setHint("服务器地址");
    // Prefilled from Prefs, which returns its remote base address when nothing has been saved yet.
    server.setText(Prefs.serverUrl(this));
    server.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    root.addView(server);
    EditText token = new EditText(this);
    token.setHint("Token（直连时填写）");
    token.setText(Prefs.token(this));
    token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    root.addView(token);
    Button save = new Button(this);
    save.setText("保存");
    save.setOnClickListener(v -> {
      Prefs.saveConnection(this, server.getText().toString(), token.getText().toString());
      Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
    });
    root.addView(save);

    expiryText = new TextView(this);
    expiryText.setPadding(0, dp(16), 0, 0);
    root.addView(expiryText);
    Button login = new Button(this);
    login.setText("远程登录");
    // Only starts AccessActivity and reads no result back. The new expiry appears through onResume
    // when this activity comes back to the front.
    login.setOnClickListener(v -> Prefs.renew(this));
    root.addView(login);

    EditText session = new EditText(this);
    session.setHint("会话 id");
    root.addView(session);
    Button open = new Button(this);
    open.setText("打开会话");
    // The id is trimmed before it goes into the extra that ChatActivity reads its session from.
    open.setOnClickListener(v -> startActivity(new Intent(this, ChatActivity.class)
        .putExtra(ChatActivity.EXTRA_SESSION_ID, session.getText().toString().trim())));
    root.addView(open);

    Button web = new Button(this);
    web.setText("验证并打开网页版（Chrome）");
    web.setOnClickListener(v -> verifyWeb(this));
    root.addView(web);

    ScrollView scroll = new ScrollView(this);
    // Lets the scroll view pad itself clear of the system bars.
    scroll.setFitsSystemWindows(true);
    scroll.addView(root);
    setContentView(scroll);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-read on every resume, so a sign-in finished in another activity is reflected here.
    expiryText.setText("远程登录：" + Prefs.expiryText(this));
    UpdateChecker.Release release = UpdateChecker.check(this);
    // A null release means nothing newer than the installed version. The notice is hidden again so
    // one left from an earlier resume does not stay on screen.
    if (release == null) {
      updateText.setVisibility(View.GONE);
      return;
    }
    // The notes are added on a second line only when they are present and non-empty.
    updateText.setText("发现新版本 " + release.versionName + "，点此下载"
        + (release.notes == null || release.notes.isEmpty() ? "" : "\n" + release.notes));
    // file 可为相对路径：按清单地址解析。
    Uri file = Uri.parse(URI.create(UpdateChecker.MANIFEST_URL).resolve(release.file).toString());
    // The listener is replaced on each resume, so it always opens the release from the latest
    // check.
    updateText.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, file)));
    updateText.setVisibility(View.VISIBLE);
  }

  /** 在 Chrome 中打开服务器网页版（由 Chrome 完成登录验证）；没有 Chrome 时用默认浏览器。 */
  static void verifyWeb(Activity activity) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.baseUrl(activity)));
    // Pins the intent to Chrome. startActivity throws ActivityNotFoundException when that package
    // is not installed.
    intent.setPackage("com.android.chrome");
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException missing) {
      // Clearing the package lets the system pick any browser. If none can handle the address,
      // this second call's exception is not caught.
      activity.startActivity(intent.setPackage(null));
    }
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
