/*
 * Reads a one-off device snapshot from Android system services and build constants, derives a
 * device identifier string, and times simple HTTP and TCP round trips. collect fills a fresh
 * Snapshot one section at a time. A section whose service or broadcast is unavailable leaves its
 * fields at their defaults; only the display gets a "-" placeholder. Nothing is cached between
 * calls, so each call queries the system again. The two probes block for up to their timeouts and
 * return -1 on failure or at least 1 on success.
 */
package com.dornevan.aurahud;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Gathers device readings through public Android APIs:
 *   - model name, OS version, available + total RAM
 *   - battery percentage, charging, temperature, voltage
 *   - display spec (resolution + refresh rate)
 *   - CPU core count and primary ABI
 * plus simple HTTP / TCP latency probes.
 */
public final class DeviceTelemetry {

    /** Point-in-time device readings. */
    public static final class Snapshot {
        public String modelName;
        public String osVersion;
        public int ramUsedPercent;
        public long availMemMb;
        public long totalMemMb;
        public int batteryPercent;
        public float batteryTempC;
        public float batteryVoltV;
        public boolean isCharging;
        public String displaySpec;
        public String cpuSpec;
    }

    public static Snapshot collect(Context ctx) {
        Snapshot s = new Snapshot();

        // ---- RAM ----
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            s.availMemMb = mi.availMem / (1024L * 1024L);
            // totalMem is clamped to at least 1 MB so the percentage below cannot divide by zero;
            // used is clamped at 0 in case available exceeds total.
            s.totalMemMb = Math.max(1L, mi.totalMem / (1024L * 1024L));
            long used = Math.max(0L, s.totalMemMb - s.availMemMb);
            // Example: a total of 8000 MB with 3000 MB available gives used 5000, and 62.5 rounds
            // to 63; the min caps the result at 100.
            s.ramUsedPercent = (int) Math.min(100L, Math.round((used * 100.0) / s.totalMemMb));
        }

        // ---- Battery ----
        Intent bs = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything, so there is nothing to unregister; if the result is null, all battery fields
        // stay at zero or false.
        if (bs != null) {
            int level = bs.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = bs.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // The level is scaled by EXTRA_SCALE, so level 45 on scale 50 gives 90; a missing
            // level or a non-positive scale yields 0 instead of a negative value or a division by
            // zero.
            s.batteryPercent = (level < 0 || scale <= 0)
                    ? 0
                    : Math.round(level * 100f / scale);
            // Temperature arrives in tenths of a degree (312 becomes 31.2 °C) and voltage in
            // millivolts (4200 becomes 4.2 V); absent extras give 0.
            s.batteryTempC = bs.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
            s.batteryVoltV = bs.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000f;
            int status = bs.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A FULL status also counts as charging, so a device held at full on power still
            // reports true.
            s.isCharging =
                    status == BatteryManager.BATTERY_STATUS_CHARGING
                            || status == BatteryManager.BATTERY_STATUS_FULL;
        }

        // ---- Display ----
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display d = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            // getRealMetrics reports the full panel size including system bars, not just the app
            // window; the refresh rate is rounded, so 59.94 shows as 60Hz.
            d.getRealMetrics(dm);
            float hz = d.getRefreshRate();
            s.displaySpec = dm.widthPixels + "×" + dm.heightPixels + " · " + Math.round(hz) + "Hz";
        } else {
            s.displaySpec = "-";
        }

        // ---- Device identity ----
        String mfr = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "Android";
        // The manufacturer is prefixed only when the model does not already start with it,
        // ignoring case: manufacturer "Foo" with model "Bar 1" gives "Foo Bar 1", but model "foo
        // Bar 1" stays unchanged.
        if (!mfr.isEmpty() && !model.toLowerCase().startsWith(mfr.toLowerCase())) {
            s.modelName = mfr + " " + model;
        } else {
            s.modelName = model;
        }
        s.osVersion = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        // Only the first, preferred ABI is shown; the core count is the JVM's available
        // processors, which can be lower than the physical count.
        String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0]
                : "arm64";
        s.cpuSpec = Runtime.getRuntime().availableProcessors() + " 核 · " + abi;
        return s;
    }

    /** Best-effort stable device identifier. */
    public static String getDeviceId(Context ctx) {
        try {
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing or blank ANDROID_ID, or any exception while reading it, falls through to
            // the build-based fallback below.
            if (androidId != null && !androidId.trim().isEmpty()) {
                return "AND-" + androidId.trim().toUpperCase();
            }
        } catch (Throwable ignored) {
        }
        // The fallback keeps only letters, digits, underscore and hyphen, so MODEL "AB 12" and
        // BRAND "cd" give "AND-AB12_cd"; every device with the same model and brand shares this
        // value.
        String fallback = (Build.MODEL + "_" + Build.BRAND).replaceAll("[^A-Za-z0-9_-]", "");
        return "AND-" + fallback;
    }

    /**
     * Single HTTP GET round trip to {@code url} and returns the wall-clock
     * delta in milliseconds. Returns -1 on any failure or on a 5xx / non-2xx-4xx
     * response. Designed to be called on a background thread.
     */
    public static int measureHttpPingMs(String url) {
        HttpURLConnection conn = null;
        try {
            // Timing starts before openConnection, so the result includes DNS lookup, connect, any
            // TLS handshake and reading the response status.
            long t0 = System.nanoTime();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(2200);
            conn.setReadTimeout(2200);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "close");
            int code = conn.getResponseCode();
            long dt = (System.nanoTime() - t0) / 1_000_000L;
            // Any status from 200 to 499 counts as reachable, 3xx and 4xx included, because only
            // the round trip matters; the max turns a sub-millisecond success into 1 so it never
            // reads as 0.
            if (code >= 200 && code < 500) {
                return (int) Math.max(1L, dt);
            }
            return -1;
        } catch (Throwable t) {
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** TCP connect probe; returns the connect time in milliseconds or -1 on failure. */
    public static int measureTcpPingMs(String host, int port) {
        try (Socket s = new Socket()) {
            long t0 = System.nanoTime();
            // Only the connect step is timed, capped at 1800 ms. Try-with-resources closes the
            // socket right afterwards, and a failed lookup, a refusal or a timeout returns -1.
            s.connect(new InetSocketAddress(host, port), 1800);
            long dt = (System.nanoTime() - t0) / 1_000_000L;
            return (int) Math.max(1L, dt);
        } catch (Throwable t) {
            return -1;
        }
    }
}
