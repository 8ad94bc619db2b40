/*
 * Keeps the connection settings and the remote sign-in's expiry in one private SharedPreferences
 * file. ApiClient reads the server address and token from here on every call, AccessActivity
 * stores the expiry its ping reports, and MainActivity's connection form writes the address and
 * token.
 */
package tech.valsanor.dsh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.util.Date;

public final class Prefs {
  /** 未设置服务器地址时走远程基址（Cloudflare Access 之后）。 */
  private static final String REMOTE_URL = "https://remote.example";

  private static final String FILE = "dsh";
  private static final String KEY_SERVER_URL = "serverUrl";
  private static final String KEY_TOKEN = "token";
  private static final String KEY_ACCESS_EXPIRES_AT = "accessExpiresAt";

  private Prefs() {}

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  public static String serverUrl(Context context) {
    return prefs(context).getString(KEY_SERVER_URL, REMOTE_URL);
  }

  public static String token(Context context) {
    return prefs(context).getString(KEY_TOKEN, "");
  }

  /** 连接表单保存：空地址恢复为远程基址。 */
  public static void saveConnection(Context context, String serverUrl, String token) {
    String url = serverUrl.trim();
    prefs(context).edit()
        .putString(KEY_SERVER_URL, url.isEmpty() ? REMOTE_URL : url)
        .putString(KEY_TOKEN, token.trim())
        .apply();
  }

  /** ping 返回的 accessExpiresAt（epoch 毫秒）。 */
  public static void saveAccess(Context context, long expiresAt) {
    prefs(context).edit().putLong(KEY_ACCESS_EXPIRES_AT, expiresAt).apply();
  }

  /** 登录有效期的本地日期时间；未保存时为“未登录”。 */
  public static String expiryText(Context context) {
    long expiresAt = prefs(context).getLong(KEY_ACCESS_EXPIRES_AT, 0L);
    if (expiresAt <= 0) return "未登录";
    return "有效期至 " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        .format(new Date(expiresAt));
  }

  /** 打开远程登录页（聊天页登录失效时的续登入口）。 */
  public static void renew(Context context) {
    context.startActivity(new Intent(context, AccessActivity.class));
  }
}
