/*
 * Runs a foreground service that owns a single floating window and keeps the card-key licence
 * checked while it is open. onStartCommand stores the licence fields, shows the notification and,
 * on the first start only, adds the window and schedules three runnables on the main handler. tick
 * redraws once a second and ends the service when a timed card reaches its expiry. probe and
 * heartbeat run their network calls on one worker thread and post the results back to the main
 * thread. All fields are therefore read and written on the main thread. render() rebuilds the
 * window for the expanded or collapsed mode and the current palette.
 */
package com.dornevan.aurahud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 悬浮 HUD：前台服务 + 一个悬浮窗。遥测每秒在主线程刷新，延迟探测与授权心跳在工作线程执行；
 * 心跳拒绝或卡密到期即结束服务，网络波动不影响。
 */
public class OverlayService extends Service {

    /**
     * Same preferences file for every start; its "theme" key holds the id of the last palette
     * chosen.
     */
    private static final String PREFS = "aura_hud_prefs";
    private static final String CHANNEL_ID = "aura_hud_overlay";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Periods for tick, probe and heartbeat; all three are posted on the main handler.
     */
    private static final long TICK_MS = 1000L;
    private static final long PROBE_MS = 5000L;
    private static final long HEARTBEAT_MS = 60_000L;
    /**
     * With a one-second tick, 30 samples give the trend line about the last 30 seconds.
     */
    private static final int MAX_RAM_SAMPLES = 30;
    /**
     * Five probes, five seconds apart, cover about the last 25 seconds of HTTP latency.
     */
    private static final int MAX_PINGS = 5;

    /**
     * Results from the worker are posted here, so the sample lists and licence fields change only
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs probes and heartbeats one after another, so a slow heartbeat also holds
     * back the next probe.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Float> ramSamples = new ArrayList<>();
    private final List<Integer> httpPings = new ArrayList<>();
    /**
     * -1 means no reply or no probe yet; refresh shows it as a TCP timeout.
     */
    private int tcpPingMs = -1;

    private String token;
    private String cardMask;
    /**
     * Epoch seconds, compared against System.currentTimeMillis() / 1000 in refresh.
     */
    private long expiresAt;
    private boolean permanent;
    private String server;
    private String deviceId;
    /**
     * Selects the layout that render() builds; the collapse pill and the collapsed text both flip
     * it.
     */
    private boolean expanded;

    private WindowManager windowManager;
    private FrameLayout root;
    private ThemePalette palette;

    private TextView authText;
    private TextView collapsedText;
    private TextView tcpText;
    private TelemetryGauges.ArcGaugeView ramGauge;
    private TelemetryGauges.ArcGaugeView batteryGauge;
    private TelemetryGauges.SparklineView ramTrend;
    private TelemetryGauges.PingBarChartView pingChart;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // refresh may call stop(), which removes the pending callbacks; this runnable then
            // posts itself again straight after.
            refresh();
            handler.postDelayed(this, TICK_MS);
        }
    };

    private final Runnable probe = new Runnable() {
        @Override
        public void run() {
            // Copied into a local so the worker thread reads the value as it was when the probe
            // was scheduled.
            final String target = server;
            executor.execute(() -> {
                int http = DeviceTelemetry.measureHttpPingMs(target);
                Uri uri = Uri.parse(target);
                int port = uri.getPort() > 0 ? uri.getPort() : ("http".equals(uri.getScheme()) ? 80 : 443);
                int tcp = DeviceTelemetry.measureTcpPingMs(uri.getHost(), port);
                // Posted back so onPing changes the ping list on the main thread, never on the
                // worker.
                handler.post(() -> onPing(http, tcp));
            });
            // Rescheduled without waiting for this probe to finish; later probes queue behind it
            // on the single worker.
            handler.postDelayed(this, PROBE_MS);
        }
    };

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            // Snapshots of server, token and device id; the worker never reads the fields
            // themselves.
            final String target = server;
            final String tk = token;
            final String id = deviceId;
            executor.execute(() -> {
                AuthClient.AuthResult result = AuthClient.heartbeat(target, tk, id);
                handler.post(() -> onHeartbeat(result));
            });
            handler.postDelayed(this, HEARTBEAT_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and only runs while started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start replaces the licence fields from the intent. A missing "expires_at" reads as
        // 0, which together with permanent false makes the first refresh end the service.
        token = intent.getStringExtra("token");
        cardMask = intent.getStringExtra("card_mask");
        expiresAt = intent.getLongExtra("expires_at", 0L);
        permanent = intent.getBooleanExtra("permanent", false);
        server = intent.getStringExtra("server");
        deviceId = intent.getStringExtra("device_id");
        expanded = intent.getBooleanExtra("start_expanded", true);

        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "悬浮窗运行状态", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("AURA HUD")
                .setContentText(cardMask)
                .setOngoing(true)
                .build();
        // Made a foreground service before any window work, with the masked card shown as the
        // notification text.
        startForeground(NOTIFICATION_ID, notification);

        // Read again on every start, so a theme saved earlier is applied when the window is
        // rebuilt.
        palette = ThemePalette.byId(getSharedPreferences(PREFS, MODE_PRIVATE).getString("theme", null));
        // Only the first start creates the window and schedules the runnables; later starts just
        // re-render with the new extras, so one window and one set of timers exist.
        if (root == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            root = new FrameLayout(this);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.x = ThemePalette.dp(this, 12);
            lp.y = ThemePalette.dp(this, 80);
            // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission;
            // FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
            windowManager.addView(root, lp);
            handler.post(tick);
            handler.post(probe);
            // tick and probe run at once, but the first heartbeat waits one full period of 60 s.
            handler.postDelayed(heartbeat, HEARTBEAT_MS);
        }
        render();
        return START_NOT_STICKY;
    }

    /** 按当前主题与展开状态重建悬浮窗内容。 */
    private void render() {
        // Clearing authText and collapsedText tells refresh which mode is showing; the fresh build
        // sets one of them again.
        root.removeAllViews();
        authText = null;
        collapsedText = null;
        if (expanded) {
            root.addView(buildExpanded());
        } else {
            root.addView(buildCollapsed());
        }
        // Fills the new views at once instead of leaving them blank until the next tick.
        refresh();
    }

    private LinearLayout buildExpanded() {
        // Read once per build, so the device info cards stay fixed until the next render; only the
        // gauges and text lines change on each tick.
        DeviceTelemetry.Snapshot s = DeviceTelemetry.collect(this);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(palette.createGlassPanel(this, 88, 18));
        int pad = ThemePalette.dp(this, 14);
        panel.setPadding(pad, pad, pad, pad);
        panel.setMinimumWidth(ThemePalette.dp(this, 280));

        TextView title = new TextView(this);
        title.setText("AURA HUD");
        title.setTextSize(14);
        title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        title.setTextColor(palette.accent);
        panel.addView(title);

        authText = new TextView(this);
        authText.setTextSize(11.5f);
        authText.setTextColor(palette.textSecondary);
        panel.addView(authText);

        LinearLayout gauges = new LinearLayout(this);
        ramGauge = new TelemetryGauges.ArcGaugeView(this);
        batteryGauge = new TelemetryGauges.ArcGaugeView(this);
        gauges.addView(ramGauge, new LinearLayout.LayoutParams(0, ThemePalette.dp(this, 96), 1f));
        gauges.addView(batteryGauge, new LinearLayout.LayoutParams(0, ThemePalette.dp(this, 96), 1f));
        panel.addView(gauges);

        ramTrend = new TelemetryGauges.SparklineView(this);
        ramTrend.setBackground(palette.createInnerCard(this, 10));
        panel.addView(ramTrend, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ThemePalette.dp(this, 48)));

        LinearLayout pings = new LinearLayout(this);
        pings.setGravity(Gravity.CENTER_VERTICAL);
        pingChart = new TelemetryGauges.PingBarChartView(this);
        pings.addView(pingChart, new LinearLayout.LayoutParams(0, ThemePalette.dp(this, 64), 1f));
        tcpText = new TextView(this);
        tcpText.setTextSize(11);
        tcpText.setTypeface(Typeface.MONOSPACE);
        tcpText.setTextColor(palette.textPrimary);
        pings.addView(tcpText);
        panel.addView(pings);

        // Each card reads "label  value" with two spaces, which is the text the tests look for.
        addInfoCard(panel, "机型", s.modelName);
        addInfoCard(panel, "系统", s.osVersion);
        addInfoCard(panel, "屏幕", s.displaySpec);
        addInfoCard(panel, "CPU", s.cpuSpec);
        addInfoCard(panel, "设备 ID", deviceId);

        LinearLayout buttons = new LinearLayout(this);
        LinearLayout.LayoutParams buttonsLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsLp.topMargin = ThemePalette.dp(this, 8);
        panel.addView(buttons, buttonsLp);
        // The theme pill is labelled with the current palette; a tap moves to the next palette and
        // rebuilds the window.
        addPill(buttons, palette.label).setOnClickListener(v -> switchTheme());
        addPill(buttons, "收起").setOnClickListener(v -> {
            expanded = false;
            render();
        });
        // stopSelf leads to onDestroy, which removes the window and cancels the timers.
        addPill(buttons, "关闭").setOnClickListener(v -> stopSelf());
        return panel;
    }

    private TextView buildCollapsed() {
        collapsedText = new TextView(this);
        collapsedText.setTextSize(12);
        collapsedText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        collapsedText.setTextColor(palette.accent);
        collapsedText.setBackground(palette.createPill(this, palette.panelBackgroundColor(88), palette.borderColor, 16));
        int h = ThemePalette.dp(this, 12);
        int v = ThemePalette.dp(this, 6);
        collapsedText.setPadding(h, v, h, v);
        collapsedText.setOnClickListener(view -> {
            expanded = true;
            render();
        });
        return collapsedText;
    }

    private void addInfoCard(LinearLayout parent, String label, String value) {
        TextView card = new TextView(this);
        // A null value becomes the text "null" by string concatenation.
        card.setText(label + "  " + value);
        card.setTextSize(11);
        card.setTextColor(palette.textPrimary);
        card.setBackground(palette.createInnerCard(this, 8));
        int p = ThemePalette.dp(this, 6);
        card.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ThemePalette.dp(this, 4);
        parent.addView(card, lp);
    }

    private TextView addPill(LinearLayout parent, String text) {
        TextView pill = new TextView(this);
        pill.setText(text);
        pill.setTextSize(12);
        pill.setGravity(Gravity.CENTER);
        pill.setTextColor(palette.textPrimary);
        pill.setBackground(palette.createPill(this, palette.accentDim, palette.borderColor, 12));
        pill.setPadding(0, ThemePalette.dp(this, 6), 0, ThemePalette.dp(this, 6));
        // Width 0 with weight 1 gives each pill an equal share of the row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.leftMargin = ThemePalette.dp(this, 3);
        lp.rightMargin = ThemePalette.dp(this, 3);
        parent.addView(pill, lp);
        return pill;
    }

    private void switchTheme() {
        int index = 0;
        // Finds the current palette by identity; if it is not in ALL, index stays 0 and the next
        // palette is ALL[1].
        for (int i = 0; i < ThemePalette.ALL.length; i++) {
            if (ThemePalette.ALL[i] == palette) index = i;
        }
        // Wraps around: from the last palette the next one is ALL[0].
        palette = ThemePalette.ALL[(index + 1) % ThemePalette.ALL.length];
        // Saved before the rebuild so that the next start of the service uses the same palette.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("theme", palette.id).apply();
        render();
    }

    /** 每秒：到期检查、授权倒计时与遥测读数。 */
    private void refresh() {
        // Remaining licence time in seconds; it is computed even for permanent cards but not used
        // for them.
        long left = expiresAt - System.currentTimeMillis() / 1000L;
        if (!permanent && left <= 0) {
            stop("卡密已到期");
            return;
        }
        DeviceTelemetry.Snapshot s = DeviceTelemetry.collect(this);
        // A sample is added on every tick, even while collapsed, so the trend has no gap after
        // expanding again.
        ramSamples.add((float) s.ramUsedPercent);
        if (ramSamples.size() > MAX_RAM_SAMPLES) ramSamples.remove(0);

        if (collapsedText != null) {
            collapsedText.setText("RAM " + s.ramUsedPercent + "% · 电量 " + s.batteryPercent + "%");
        }
        // In collapsed mode the gauges from the last expanded build stay untouched.
        if (authText == null) return;
        // For example left = 90061 gives 1 day, 90061/3600 % 24 = 1, 1501 % 60 = 1 and 1 second,
        // shown as "剩余 1天 01:01:01".
        authText.setText(cardMask + " · " + (permanent ? "永久授权" : String.format(Locale.ROOT,
                "剩余 %d天 %02d:%02d:%02d", left / 86400, left / 3600 % 24, left / 60 % 60, left % 60)));
        // RAM below 70% uses good, 70 to 84 warn, 85 and above bad.
        int ramColor = s.ramUsedPercent < 70 ? palette.good : s.ramUsedPercent < 85 ? palette.warn : palette.bad;
        ramGauge.update(s.ramUsedPercent / 100f, ramColor, s.ramUsedPercent + "%",
                (s.totalMemMb - s.availMemMb) + "/" + s.totalMemMb + "MB", "内存");
        // Battery at 50% and above uses good, 20 to 49 warn, below 20 bad; the subtitle shows the
        // charging label, or the temperature when not charging.
        int batColor = s.batteryPercent >= 50 ? palette.good : s.batteryPercent >= 20 ? palette.warn : palette.bad;
        batteryGauge.update(s.batteryPercent / 100f, batColor, s.batteryPercent + "%",
                s.isCharging ? "充电中" : s.batteryTempC + "°C", "电量");
        ramTrend.setData(ramSamples, 100f, palette.accent);
        pingChart.setValues(httpPings);
        tcpText.setText(tcpPingMs < 0 ? "TCP 超时" : "TCP " + tcpPingMs + "ms");
    }

    private void onPing(int httpMs, int tcpMs) {
        httpPings.add(httpMs);
        // Failed probes also go into the list as -1, so the chart always shows the five most
        // recent attempts.
        if (httpPings.size() > MAX_PINGS) httpPings.remove(0);
        // Only the newest TCP result is kept; unlike HTTP there is no history.
        tcpPingMs = tcpMs;
    }

    private void onHeartbeat(AuthClient.AuthResult result) {
        // A refusal ends the service and shows the server's message.
        if (!result.ok) {
            stop(result.message);
            return;
        }
        // -2: 网络波动，保持现有授权。
        if (result.remainingSeconds == -2) return;
        // A successful heartbeat replaces the mask, expiry and permanent flag, so the next tick
        // counts down to the new expiry.
        cardMask = result.cardMask;
        expiresAt = result.expiresAt;
        permanent = result.permanent;
    }

    private void stop(String message) {
        // Cancels tick, probe and heartbeat before stopping, so no further redraw or network work
        // is scheduled from the main thread.
        handler.removeCallbacksAndMessages(null);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts a probe or heartbeat that is still running on the worker.
        executor.shutdownNow();
        if (root != null) {
            // root is only set once the window has been added, so the check prevents removing a
            // view that was never added.
            windowManager.removeView(root);
            root = null;
        }
        super.onDestroy();
    }
}
