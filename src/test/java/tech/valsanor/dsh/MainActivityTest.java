/*
 * Walks through MainActivity's launcher in one test, reading each started intent back through
 * Robolectric's shadow. It starts with no saved connection or expiry. It then saves a connection,
 * opens a session, opens the remote sign-in and opens the web version. The chat and sign-in
 * intents are also used to build those activities, to check their titles.
 */
package tech.valsanor.dsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void buttonsStartChatSignInAndWebVersion() {
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    View root = main.getWindow().getDecorView();
    assertEquals("DSH", main.getString(R.string.app_name));
    // Fresh preferences hold no expiry yet, so the not-signed-in text shows.
    assertNotNull(Stub.find(root, "远程登录：未登录"));

    ((TextView) Stub.find(root, "服务器地址")).setText(" http://localhost:1 ");
    ((TextView) Stub.find(root, "Token（直连时填写）")).setText("secret");
    Stub.find(root, "保存").performClick();
    // The form's value was saved trimmed.
    assertEquals("http://localhost:1", Prefs.serverUrl(main));
    assertEquals("secret", Prefs.token(main));

    ((TextView) Stub.find(root, "会话 id")).setText("session-abc");
    Stub.find(root, "打开会话").performClick();
    Intent chat = shadowOf(main).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("session-abc", chat.getStringExtra(ChatActivity.EXTRA_SESSION_ID));
    Activity chatActivity = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
    // The title shows only "abc" out of the id "session-abc".
    assertEquals("会话 abc", chatActivity.getTitle().toString());
    assertFalse(chatActivity.isFinishing());

    Stub.find(root, "远程登录").performClick();
    Intent access = shadowOf(main).getNextStartedActivity();
    assertEquals(AccessActivity.class.getName(), access.getComponent().getClassName());
    assertEquals("登录 DSH",
        Robolectric.buildActivity(AccessActivity.class, access).setup().get().getTitle().toString());

    Stub.find(root, "验证并打开网页版（Chrome）").performClick();
    Intent web = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    assertEquals("com.android.chrome", web.getPackage());
    // The web intent carries the address saved above and is pinned to Chrome.
    assertEquals("http://localhost:1", web.getDataString());
  }
}
