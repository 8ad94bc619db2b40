package tech.valsanor.dsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** The view whose text or hint is the given one, searched depth first. */
  static <T extends View> T find(View view, String text) {
    if (view instanceof TextView) {
      TextView label = (TextView) view;
      if (text.equals(String.valueOf(label.getText())) || text.equals(String.valueOf(label.getHint()))) {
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

  @Test
  public void buttonsStartChatSignInAndWebVersion() {
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    View root = main.getWindow().getDecorView();
    assertEquals("DSH", main.getString(R.string.app_name));
    assertEquals("远程登录：未登录", ((TextView) find(root, "远程登录：未登录")).getText().toString());

    ((TextView) find(root, "服务器地址")).setText(" http://localhost:1 ");
    ((TextView) find(root, "Token（直连时填写）")).setText("secret");
    find(root, "保存").performClick();
    assertEquals("http://localhost:1", Prefs.serverUrl(main));
    assertEquals("secret", Prefs.token(main));

    ((TextView) find(root, "会话 id")).setText("session-abc");
    find(root, "打开会话").performClick();
    Intent chat = shadowOf(main).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals("session-abc", chat.getStringExtra(ChatActivity.EXTRA_SESSION_ID));
    Activity chatActivity = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
    assertEquals("会话 abc", chatActivity.getTitle().toString());
    assertFalse(chatActivity.isFinishing());

    find(root, "远程登录").performClick();
    Intent access = shadowOf(main).getNextStartedActivity();
    assertEquals(AccessActivity.class.getName(), access.getComponent().getClassName());
    assertEquals("登录 DSH",
        Robolectric.buildActivity(AccessActivity.class, access).setup().get().getTitle().toString());

    find(root, "验证并打开网页版（Chrome）").performClick();
    Intent web = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    assertEquals("com.android.chrome", web.getPackage());
    assertEquals("http://localhost:1", web.getDataString());
  }
}
