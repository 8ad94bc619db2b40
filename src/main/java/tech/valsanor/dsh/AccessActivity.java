/*
 * Hosts the remote sign-in in an embedded WebView, then confirms it with a ping through ApiClient
 * before returning RESULT_OK. load() opens the ping URL, which sign-in redirects back to.
 * onPageFinished starts verify() once that URL finishes loading. verify() checks the JSON reply,
 * flushes cookies, stores the expiry and finishes. fail() shows a message and the retry button,
 * and a visible retry button also stops onPageFinished from verifying again until load() hides it.
 */
package tech.valsanor.dsh;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public final class AccessActivity extends Activity {
  /**
   * Both the page the WebView starts on and the URL whose finished load triggers verify();
   * onPageFinished compares against it with exact string equality.
   */
  private static final String LOGIN_URL = "https://remote.example/mobile/v1/ping";

  private WebView web;
  private TextView status;
  private Button retry;
  /**
   * True while a verify() ping is in flight, so a repeated onPageFinished for the same URL does
   * not start a second check.
   */
  private boolean checking;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("登录 DSH");
    if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setFitsSystemWindows(true);
    status = new TextView(this);
    int pad = Math.round(16 * getResources().getDisplayMetrics().density);
    status.setPadding(pad, pad, pad, pad);
    root.addView(status);
    retry = new Button(this);
    retry.setText("重新加载");
    retry.setOnClickListener(view -> load());
    root.addView(retry);
    Button chrome = new Button(this);
    chrome.setText("改用 Chrome 验证并打开网页版");
    chrome.setOnClickListener(view -> MainActivity.verifyWeb(this));
    root.addView(chrome);
    web = new WebView(this);
    // Height 0 and weight 1, so the WebView takes whatever vertical space the status text and
    // buttons leave.
    root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    WebSettings settings = web.getSettings();
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // JavaScript and DOM storage stay on because the hosted sign-in pages are interactive; file
    // and content access and mixed content stay off.
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Non-https navigations, including custom schemes, are swallowed silently: returning true
        // cancels them without calling fail().
        if (!"https".equals(uri.getScheme())) return true;
        // Subframe navigations skip the host allow-list; only top-level pages are checked.
        if (!request.isForMainFrame()) return false;
        String host = uri.getHost();
        // Hosts are compared exactly, so a subdomain of a listed host is rejected and shows the
        // unsupported-site message.
        if (!"remote.example".equals(host)
            && !"team.cloudflareaccess.example".equals(host)
            && !"dash.cloudflare.com".equals(host)
            && !"login.cloudflare.com".equals(host)
            && !"accounts.google.com".equals(host)
            && !"github.com".equals(host)) {
          fail("登录页跳转到了不支持的站点。请返回并打开网页版。");
          return true;
        }
        return false;
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource errors are ignored; only a failed top-level page replaces the WebView with
        // the retry screen.
        if (request.isForMainFrame()) fail("登录页加载失败，请检查网络后重试。");
      }
      @Override public void onPageFinished(WebView view, String url) {
        // The retry check keeps an error page that happens to finish at the ping URL from being
        // verified after fail() ran.
        if (LOGIN_URL.equals(url) && retry.getVisibility() != View.VISIBLE && !checking) verify();
      }
    });
    load();
  }

  private void load() {
    status.setText("请在 Cloudflare 完成登录，验证成功后会自动返回。");
    retry.setVisibility(View.GONE);
    web.setVisibility(View.VISIBLE);
    web.loadUrl(LOGIN_URL);
  }

  private void verify() {
    // The ping goes through HttpURLConnection, not the WebView, so it relies on the Access cookie
    // the WebView stored in CookieManager.
    checking = true;
    web.setVisibility(View.GONE);
    status.setText("正在验证远程登录…");
    ApiClient.ping("https://remote.example", "", (code, body, error) -> {
      // The reply arrives on the main thread and may come after the user left; touching views then
      // is skipped.
      if (isDestroyed() || isFinishing()) return;
      checking = false;
      // Checked before the 200 branch because a 3xx, 401, 403 or HTML login page means the cookie
      // was not accepted, and the body is null in that case.
      if (ApiClient.needsLogin(code)) {
        fail("Cloudflare 登录未完成或已失效，请重新登录。");
        return;
      }
      if (error == null && code == 200) {
        try {
          // Missing keys or a non-JSON body throw and land in the catch below, giving the generic
          // message rather than the not-ready one.
          JSONObject json = new JSONObject(body);
          long expiresAt = json.getLong("accessExpiresAt");
          if (!"dsh-mobile-api".equals(json.getString("service")) || !json.getBoolean("ok")
              || !json.getBoolean("controller") || expiresAt <= 0) {
            fail("DSH 会话服务尚未就绪，请稍后重试。");
            return;
          }
          // Cookies are flushed only after the reply is accepted, so the cookie that just worked
          // is persisted before the activity finishes.
          CookieManager.getInstance().flush();
          Prefs.saveAccess(this, expiresAt);
        } catch (Exception ignored) {
          fail("未获得有效的 DSH 登录信息，请稍后重试。");
          return;
        }
        Toast.makeText(this, "登录成功，" + Prefs.expiryText(this), Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
      } else {
        // Also covers transport failures: ApiClient reports those as code -1 with a non-null
        // error.
        fail("暂时连不上 DSH，请检查网络和电脑上的服务。");
      }
    });
  }

  /**
   * Leaves the WebView hidden until load() runs again from the retry button.
   */
  private void fail(String message) {
    web.setVisibility(View.GONE);
    status.setText(message);
    retry.setVisibility(View.VISIBLE);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onDestroy() {
    // The WebView is stopped and destroyed before super.onDestroy().
    web.stopLoading();
    web.destroy();
    super.onDestroy();
  }
}
