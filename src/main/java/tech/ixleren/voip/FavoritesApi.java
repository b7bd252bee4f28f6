/*
 * Wraps several JSON endpoints on one fixed HTTPS origin, each authenticated with HTTP Basic from
 * the account and password. Every public method picks a path and calls one request routine. That
 * routine sends a POST with a JSON body when given a payload and a GET otherwise, turns error
 * statuses into IOExceptions with user-facing messages, and parses a size-capped body as a JSON
 * object.
 */
package tech.ixleren.voip;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class FavoritesApi {
    private static final String ORIGIN = System.getProperty("najat.account.origin", "https://203.0.113.10:1111");

    static JSONObject request(String account, String password, JSONObject payload) throws Exception {
        return requestResource("/voip-subscriber/api/favorites", account, password, payload);
    }

    static JSONObject availability(String account, String password, JSONObject payload) throws Exception {
        return requestResource("/voip-subscriber/api/availability", account, password, payload);
    }

    static JSONObject callNames(String account, String password, String numbers) throws Exception {
        // The numbers, like the number below, go into the query string unchanged.
        return requestResource("/voip-subscriber/api/call-names?numbers=" + numbers, account,
                password, null);
    }

    static JSONObject numberStatus(String account, String password, String number) throws Exception {
        return requestResource("/voip-subscriber/api/number-status?number=" + number, account,
                password, null);
    }

    static JSONObject watchAvailability(String account, String password, boolean listening) throws Exception {
        return requestResource("/voip-subscriber/api/availability-watch?enabled=" +
                        (listening ? "1" : "0"), account, password, null, 26_000);
    }

    static JSONObject managementSession(String account, String password) throws Exception {
        // The empty JSON object makes this a POST rather than a GET.
        return requestResource("/voip-admin/api/app-session", account, password, new JSONObject());
    }

    static JSONObject transfers(String account, String password, JSONObject action) throws Exception {
        // A null action lists transfers with a GET; any other action is posted to the join path as
        // the body.
        return requestResource(action == null ? "/voip-admin/api/my-transfers"
                : "/voip-admin/api/join-my-transfer", account, password, action);
    }

    private static JSONObject requestResource(String path, String account, String password,
                                              JSONObject payload) throws Exception {
        return requestResource(path, account, password, payload, 5_000);
    }

    private static JSONObject requestResource(String path, String account, String password,
                                              JSONObject payload, int readTimeout) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)new URL(ORIGIN + path).openConnection();
        try {
            // Redirects are not followed, so a 3xx status lands in the generic error below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("X-Najat-Client", "android");
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(readTimeout);
            // NO_WRAP keeps the Base64 value on one line, as a header value requires.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    (account + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            if (payload != null) {
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                connection.setRequestProperty("Origin", ORIGIN);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            // Status is checked before reading, so only 200 and 202 reach parsing; 401, 403 and
            // 409 get specific messages, and every other code gets a generic one.
            int code = connection.getResponseCode();
            if (code == 401 || code == 403)
                throw new IOException("تحقّق من كلمة مرور الإدارة وصلاحية الرقم");
            if (code == 409) throw new IOException("تغيّرت البيانات أو انتهت المكالمة. حدّث القائمة.");
            if (code != 200 && code != 202)
                throw new IOException("تعذّر تحديث بيانات الحساب");
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    // Throws once the body would pass 81,920 bytes, checked before each chunk is
                    // appended.
                    if (out.size() + count > 81_920)
                        throw new IOException("حجم المفضلة غير صالح");
                    out.write(buffer, 0, count);
                }
                // The body must be a JSON object; an array or malformed text throws JSONException.
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
    }
}
