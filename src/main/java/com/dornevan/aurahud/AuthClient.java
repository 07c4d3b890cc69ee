/*
 * Posts JSON requests to a licence backend and turns each reply into a mutable AuthResult.
 * verifyCard and heartbeat both build a payload and normalise the server base through
 * trimTrailingSlash. They then hand the request to postJson, which returns the parsed reply body.
 * Every field is read with a default, so missing keys never throw. Neither public method throws,
 * since both catch every Throwable, but a failure means different things: verifyCard reports it as
 * a failed result, while heartbeat reports it as one that is still valid.
 */
package com.dornevan.aurahud;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Thin synchronous HTTP client that talks to the Aura HUD backend.
 * Endpoints:
 *   POST /api/verify    { card_key, device_id, device_model }
 *   POST /api/heartbeat { token, device_id }
 */
public final class AuthClient {

    public static final String DEFAULT_SERVER = "https://hud-auth.example";

    /**
     * Plain result holder whose unset fields keep Java defaults (false, null, 0), so after a
     * failed verifyCard the token, cardMask and note fields are null rather than empty.
     */
    public static final class AuthResult {
        public boolean ok;
        public String message;
        public String token;
        public String cardMask;
        public String note;
        public boolean permanent;
        public long expiresAt;
        public long remainingSeconds;
    }

    public static AuthResult verifyCard(String server, String cardKey, String deviceId, String deviceModel) {
        AuthResult out = new AuthResult();
        try {
            JSONObject payload = new JSONObject();
            payload.put("card_key", cardKey);
            payload.put("device_id", deviceId);
            payload.put("device_model", deviceModel);
            JSONObject resp = postJson(trimTrailingSlash(server) + "/api/verify", payload);
            out.ok = resp.optBoolean("ok", false);
            // The default message depends on ok, so ok must be assigned first; a reply of
            // {"ok":true} with no message gets the success text.
            out.message = resp.optString("message", out.ok ? "验证通过" : "验证失败");
            out.token = resp.optString("token", "");
            out.cardMask = resp.optString("card_mask", "");
            out.note = resp.optString("note", "");
            out.permanent = resp.optBoolean("permanent", false);
            out.expiresAt = resp.optLong("expires_at", 0L);
            out.remainingSeconds = resp.optLong("remaining_seconds", 0L);
        } catch (Throwable t) {
            out.ok = false;
            // Covers network errors and malformed JSON alike; the exception's own message is
            // appended, and that message may print as null.
            out.message = "网络连接失败: " + t.getMessage();
        }
        return out;
    }

    public static AuthResult heartbeat(String server, String token, String deviceId) {
        AuthResult out = new AuthResult();
        try {
            JSONObject payload = new JSONObject();
            payload.put("token", token);
            payload.put("device_id", deviceId);
            JSONObject resp = postJson(trimTrailingSlash(server) + "/api/heartbeat", payload);
            out.ok = resp.optBoolean("ok", false);
            out.message = resp.optString("message", out.ok ? "授权正常" : "授权失效");
            out.cardMask = resp.optString("card_mask", "");
            out.permanent = resp.optBoolean("permanent", false);
            out.expiresAt = resp.optLong("expires_at", 0L);
            out.remainingSeconds = resp.optLong("remaining_seconds", 0L);
        } catch (Throwable t) {
            // Network blips: do not kill authorization on transient errors.
            out.ok = true;
            out.message = "网络波动，稍后重试";
            // This branch is the only place -2 is set, while a parsed reply defaults
            // remaining_seconds to 0, so the fallback is marked by a value that a missing field
            // never produces.
            out.remainingSeconds = -2;
        }
        return out;
    }

    private static JSONObject postJson(String url, JSONObject body) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(data);
            }
            int code = conn.getResponseCode();
            // Codes 200–399 read the normal stream and any other code reads the error stream, so a
            // 4xx or 5xx reply that carries a JSON body is still parsed and its ok and message
            // reach the caller; getErrorStream can return null, which the check below handles.
            InputStream is = code >= 200 && code < 400 ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                }
            }
            // readLine drops line breaks, which is harmless for JSON. An empty body becomes {}, so
            // ok falls to its false default instead of causing a parse error. Non-JSON text throws
            // JSONException into the caller's catch.
            return new JSONObject(sb.length() > 0 ? sb.toString() : "{}");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String trimTrailingSlash(String s) {
        // A null or blank value falls back to DEFAULT_SERVER. Otherwise the value is trimmed and
        // every trailing slash is removed, so " host// " becomes "host" and the request goes to
        // "host/api/verify".
        if (s == null || s.trim().isEmpty()) return DEFAULT_SERVER;
        String out = s.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }
}
