/*
 * Checks UpdateChecker's release handling and how MainActivity uses its result. The first test
 * polls check() until the direct server's release arrives. It then opens MainActivity and follows
 * the notice to the download intent. The second test writes the "dsh-update" cache by hand. It
 * shows that a cached release is offered only when its version code is above the installed one.
 */
package tech.valsanor.dsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void fetchesThenServesNewerReleaseThatMainActivityOpens() throws Exception {
    Stub.direct();
    long end = System.currentTimeMillis() + 10_000;
    UpdateChecker.Release release;
    // Polled for up to ten seconds, as check() is expected to return null until a release has been
    // fetched.
    while ((release = UpdateChecker.check(context)) == null && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertEquals(2, release.versionCode);
    assertEquals("1.1", release.versionName);

    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    View notice = Stub.find(main.getWindow().getDecorView(),
        "发现新版本 1.1，点此下载\n\u00b7 更新说明由替身服务器提供");
    notice.performClick();
    Intent download = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, download.getAction());
    // The intent's data shows the release's file resolved into the full download address.
    assertEquals("https://updates.example/packages/android/dsh/dsh-1.1.apk",
        download.getDataString());
  }

  @Test
  public void cachedReleaseNotAboveInstalledIsNone() {
    assertEquals(1, UpdateChecker.installedVersionCode(context));
    SharedPreferences cache = context.getSharedPreferences("dsh-update", Context.MODE_PRIVATE);
    // Written as a just-finished check would leave the cache, with checkedAt set to now.
    cache.edit().putLong("checkedAt", System.currentTimeMillis()).putInt("versionCode", 1)
        .putString("versionName", "1.0").putString("file", "dsh-1.0.apk").commit();
    // Version code 1 equals the installed one, so nothing is offered. Raising it to 2 returns the
    // cached release, whose name is not compared.
    assertNull(UpdateChecker.check(context));
    cache.edit().putInt("versionCode", 2).commit();
    assertEquals("1.0", UpdateChecker.check(context).versionName);
  }
}
