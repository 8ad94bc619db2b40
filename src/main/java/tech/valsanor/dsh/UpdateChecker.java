/*
 * Reports whether a newer release of this app exists, using a JSON manifest fetched over HTTP and
 * a result cached in private SharedPreferences. check returns the cached result at once, and only
 * when the last successful fetch is older than the interval does it start a background thread.
 * That thread runs fetch and overwrites the cache, so a fresh answer is visible only on a later
 * call. cachedRelease and fetch both drop releases whose versionCode is not above the installed
 * one, so a stale cache entry disappears after the update is installed.
 */
package tech.valsanor.dsh;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the release manifest and compares versionCode against the
 * installed package at most once per CHECK_INTERVAL_MS; the last result is
 * served from cache on every call.
 */
final class UpdateChecker {

    private static final String TAG = "DSHShell";
    private static final String PREFS = "dsh-update";
    private static final String KEY_CHECKED_AT = "checkedAt";
    private static final String KEY_VERSION_CODE = "versionCode";
    private static final String KEY_VERSION_NAME = "versionName";
    private static final String KEY_FILE = "file";
    private static final String KEY_NOTES = "notes";
    private static final long CHECK_INTERVAL_MS = 21_600_000L; // 6 hours
    private static final int TIMEOUT_MS = 2500;
    static final String MANIFEST_URL =
            "https://updates.example/packages/android/dsh/latest.json";

    private UpdateChecker() {}

    /**
     * Immutable snapshot of one newer release; instances come only from cachedRelease or fetch,
     * both of which guarantee versionCode exceeds the installed code.
     */
    static final class Release {
        final String versionName;
        final int versionCode;
        final String file;
        final String notes;

        Release(String versionName, int versionCode, String file, String notes) {
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.file = file;
            this.notes = notes;
        }
    }

    static int installedVersionCode(Context context) {
        try {
            PackageInfo info =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception error) {
            // Returning 0 on failure makes any positive cached or fetched versionCode count as
            // newer.
            return 0;
        }
    }

    static Release check(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int installed = installedVersionCode(app);
        Release cached = cachedRelease(prefs, installed);

        // A missing timestamp defaults to 0, so the first call always starts a fetch; a clock set
        // backwards gives a negative difference and also serves the cache.
        if (System.currentTimeMillis() - prefs.getLong(KEY_CHECKED_AT, 0L) < CHECK_INTERVAL_MS) {
            return cached;
        }
        // The caller never waits for this thread, so the value returned below is always the
        // pre-fetch cache.
        new Thread(
                        () -> {
                            try {
                                Release fresh = fetch(installed, app.getPackageName());
                                // A null result still writes the timestamp and clears the fields,
                                // so "no update" is cached for a full interval; an exception skips
                                // the write entirely, leaving the timestamp unchanged so the next
                                // call retries.
                                prefs.edit()
                                        .putLong(
                                                KEY_CHECKED_AT,
                                                System.currentTimeMillis())
                                        .putInt(
                                                KEY_VERSION_CODE,
                                                fresh == null ? 0 : fresh.versionCode)
                                        .putString(
                                                KEY_VERSION_NAME,
                                                fresh == null ? null : fresh.versionName)
                                        .putString(KEY_FILE, fresh == null ? null : fresh.file)
                                        .putString(KEY_NOTES, fresh == null ? null : fresh.notes)
                                        .apply();
                            } catch (Exception error) {
                                Log.i(TAG, "update check skipped: " + error);
                            }
                        },
                        "dsh-update-check")
                .start();
        return cached;
    }

    private static Release cachedRelease(SharedPreferences prefs, int installed) {
        int code = prefs.getInt(KEY_VERSION_CODE, 0);
        String name = prefs.getString(KEY_VERSION_NAME, null);
        String file = prefs.getString(KEY_FILE, null);
        // For example, with installed 42, a cached code of 42 or lower returns null even if name
        // and file are set.
        if (code <= installed || name == null || file == null) {
            return null;
        }
        return new Release(name, code, file, prefs.getString(KEY_NOTES, null));
    }

    private static Release fetch(int installed, String packageName) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("accept", "application/json");
        try {
            // Any non-200 status is treated as "no update", which check then caches like a real
            // answer.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader =
                    new BufferedReader(
                            new InputStreamReader(
                                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine strips line breaks, which is harmless for JSON because they are only
                // whitespace between tokens.
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
            }
            JSONObject manifest = new JSONObject(body.toString());
            // optString yields an empty string when the key is absent, so a manifest without
            // applicationId never matches.
            if (!manifest.optString("applicationId").equals(packageName)) {
                return null;
            }
            int code = manifest.optInt("versionCode", 0);
            String name = manifest.optString("versionName", "");
            String file = manifest.optString("file", "");
            // Mirrors the filter in cachedRelease so a fetched and a cached release obey the same
            // rule.
            if (code <= installed || name.isEmpty() || file.isEmpty()) {
                return null;
            }
            return new Release(name, code, file, joinNotes(manifest.optJSONArray("notes")));
        } finally {
            connection.disconnect();
        }
    }

    private static String joinNotes(JSONArray notes) {
        if (notes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < notes.length(); index++) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            // Each entry is prefixed with a middle dot and a space, so ["a","b"] becomes "· a\n·
            // b"; an empty array yields an empty string.
            builder.append("\u00b7 ").append(notes.optString(index));
        }
        return builder.toString();
    }
}
