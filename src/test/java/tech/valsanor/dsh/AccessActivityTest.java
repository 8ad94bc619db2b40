/*
 * Tests AccessActivity's remote sign-in by doing only the WebView's part by hand. Each test starts
 * the activity, optionally stores the sign-in cookie first, and fires the WebView client's
 * onPageFinished for the ping address. It then runs the main looper until the outcome shows. With
 * the cookie, the activity saves an expiry, returns RESULT_OK, toasts and finishes. Without it, an
 * error message and a reload button appear and no expiry is saved.
 */
package tech.valsanor.dsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The remote sign-in against the stand-in; the test does only the WebView's part. */
@RunWith(RobolectricTestRunner.class)
public class AccessActivityTest {
  private static final String PING = "https://remote.example/mobile/v1/ping";

  private static WebView finishSignIn(Activity access) {
    ViewGroup content = access.findViewById(android.R.id.content);
    // The WebView is found by position: the fourth child of the content's first child. Reordering
    // AccessActivity's views breaks this lookup.
    WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(3);
    shadowOf(web).getWebViewClient().onPageFinished(web, PING);
    return web;
  }

  @Test
  public void signInSavesExpiryAndReturnsOk() throws Exception {
    // The cookie is set for the remote host before the activity is built, so it is present when
    // the ping page finishes.
    CookieManager.getInstance().setCookie("https://remote.example", Stub.signInCookie());
    Activity access = Robolectric.buildActivity(AccessActivity.class).setup().get();
    finishSignIn(access);
    Stub.await(access::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(access).getResultCode());
    assertTrue(Prefs.expiryText(access).startsWith("有效期至 "));
    assertEquals("登录成功，" + Prefs.expiryText(access), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void withoutCookieShowsMessageAndRetry() throws Exception {
    Stub.direct();
    Activity access = Robolectric.buildActivity(AccessActivity.class).setup().get();
    finishSignIn(access);
    View root = access.getWindow().getDecorView();
    // Waits until the error text is on screen.
    Stub.await(() -> Stub.find(root, "Cloudflare 登录未完成或已失效，请重新登录。") != null);
    assertEquals(View.VISIBLE, Stub.find(root, "重新加载").getVisibility());
    // No expiry was saved, so Prefs still reports not signed in.
    assertEquals("未登录", Prefs.expiryText(access));
  }
}
