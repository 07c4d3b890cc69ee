/*
 * Builds a single-screen form in code that takes a card key and checks it with the licence server.
 * On success it starts OverlayService as a foreground service with the returned session data, then
 * sends its own task to the background. onCreate assigns the view fields that the click handlers
 * use, so it must run first. Network work runs on one background thread and results are applied
 * back on the UI thread. SharedPreferences under PREFS hold the last accepted key and an optional
 * server override.
 */
package com.dornevan.aurahud;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {

    private static final String PREFS = "aura_hud_prefs";

    private EditText keyInput;
    private TextView statusText;
    private TextView actionBtn;
    /**
     * A single worker thread runs verify requests one at a time in submission order, and the
     * action button is also disabled while a request is pending.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The palette is fixed to CYAN here, and onVerifyClick reads colours from
        // ThemePalette.CYAN directly, so a theme change has to touch both places.
        ThemePalette palette = ThemePalette.CYAN;
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF0A0E13);

        int pad = ThemePalette.dp(this, 24);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(palette.createGlassPanel(this, 92, 20));
        int cardPad = ThemePalette.dp(this, 22);
        card.setPadding(cardPad, cardPad, cardPad, cardPad);

        TextView title = new TextView(this);
        title.setText("AURA HUD");
        title.setTextSize(22);
        title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        title.setTextColor(palette.accent);
        title.setLetterSpacing(0.05f);
        card.addView(title);

        TextView sub = new TextView(this);
        sub.setText("磨砂玻璃设备状态悬浮窗 · 卡密授权登录");
        sub.setTextSize(13);
        sub.setTextColor(palette.textSecondary);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = ThemePalette.dp(this, 4);
        subLp.bottomMargin = ThemePalette.dp(this, 18);
        card.addView(sub, subLp);

        keyInput = new EditText(this);
        keyInput.setHint("请输入卡密，例如 AURA-XXXX-XXXX-XXXX");
        keyInput.setHintTextColor(palette.textMuted);
        keyInput.setTextColor(palette.textPrimary);
        keyInput.setTextSize(14);
        keyInput.setTypeface(Typeface.MONOSPACE);
        keyInput.setSingleLine(true);
        keyInput.setBackground(palette.createPill(this, 0xCC0A0E13, 0x33FFFFFF, 10));
        int kp = ThemePalette.dp(this, 12);
        keyInput.setPadding(kp, kp, kp, kp);

        // Pre-fills the key from the last successful verification, since the key is written to
        // preferences only after the server answers ok.
        String savedKey = sp.getString("last_card_key", "");
        if (!savedKey.isEmpty()) keyInput.setText(savedKey);

        LinearLayout.LayoutParams keyLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        keyLp.bottomMargin = ThemePalette.dp(this, 14);
        card.addView(keyInput, keyLp);

        actionBtn = new TextView(this);
        actionBtn.setText("验证卡密并启动悬浮窗");
        actionBtn.setTextSize(14.5f);
        actionBtn.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        actionBtn.setTextColor(0xFF06131D);
        actionBtn.setGravity(Gravity.CENTER);
        actionBtn.setBackground(palette.createPill(this, palette.accent, 0, 12));
        actionBtn.setPadding(0, ThemePalette.dp(this, 13), 0, ThemePalette.dp(this, 13));
        // The click runs on the UI thread; onVerifyClick validates input there and only then hands
        // the network call to the executor.
        actionBtn.setOnClickListener(v -> onVerifyClick());
        card.addView(actionBtn);

        TextView closeBtn = new TextView(this);
        closeBtn.setText("关闭正在运行的悬浮窗");
        closeBtn.setTextSize(13);
        closeBtn.setTextColor(palette.textSecondary);
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setBackground(palette.createPill(this, 0x14FFFFFF, 0x22FFFFFF, 10));
        closeBtn.setPadding(0, ThemePalette.dp(this, 10), 0, ThemePalette.dp(this, 10));
        LinearLayout.LayoutParams cbLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cbLp.topMargin = ThemePalette.dp(this, 10);
        closeBtn.setOnClickListener(v -> {
            // stopService is sent whether or not the overlay is running, so the status text
            // confirms only that the request was made.
            stopService(new Intent(MainActivity.this, OverlayService.class));
            statusText.setText("已请求关闭悬浮窗");
        });
        card.addView(closeBtn, cbLp);

        statusText = new TextView(this);
        statusText.setText("提示：通过 Root 脚本 hud_launcher.sh 启动会自动授予悬浮窗权限并跳过本界面。");
        statusText.setTextSize(12);
        statusText.setTextColor(palette.textMuted);
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stLp.topMargin = ThemePalette.dp(this, 14);
        card.addView(statusText, stLp);

        root.addView(card, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private void onVerifyClick() {
        // Overlay permission is checked before anything else. Without it the user is sent to the
        // system settings screen and must tap again after granting, because nothing resumes the
        // verification automatically.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "请先授予「显示在其他应用上层」权限", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            return;
        }

        // Surrounding whitespace is trimmed, and an empty key stops here without any network call.
        String cardKey = keyInput.getText().toString().trim();
        if (cardKey.isEmpty()) {
            statusText.setText("请输入有效卡密");
            statusText.setTextColor(ThemePalette.CYAN.bad);
            return;
        }

        // Reads an optional server override, falling back to AuthClient.DEFAULT_SERVER; a blank
        // stored value is also replaced by the default inside AuthClient.
        final String server = getSharedPreferences(PREFS, MODE_PRIVATE).getString("server", AuthClient.DEFAULT_SERVER);
        actionBtn.setEnabled(false);
        actionBtn.setText("正在联网验证...");
        statusText.setText("正在连接 " + server.replace("https://", "") + " ...");
        statusText.setTextColor(ThemePalette.CYAN.textSecondary);

        final String deviceId = DeviceTelemetry.getDeviceId(this);
        // collect also queries RAM, battery and display, though only modelName is used here; both
        // values are computed on the UI thread so the worker lambda captures plain strings.
        final String deviceModel = DeviceTelemetry.collect(this).modelName;

        executor.execute(() -> {
            AuthClient.AuthResult result =
                    AuthClient.verifyCard(server, cardKey, deviceId, deviceModel);
            // View changes must run on the main thread, so the result is posted back; the button
            // is restored before the ok check, so both outcomes re-enable it.
            runOnUiThread(() -> {
                actionBtn.setEnabled(true);
                actionBtn.setText("验证卡密并启动悬浮窗");
                if (!result.ok) {
                    statusText.setText("验证失败：" + result.message);
                    statusText.setTextColor(ThemePalette.CYAN.bad);
                    return;
                }
                SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
                // apply writes asynchronously, and only after an ok answer, so a rejected key
                // never replaces the stored one.
                sp.edit().putString("last_card_key", cardKey).apply();
                statusText.setText("验证通过，正在弹出悬浮窗...");
                statusText.setTextColor(ThemePalette.CYAN.good);

                // The service receives the session token, masked card, expiry and permanent flag,
                // plus the same server and device ID used for this verification, and a flag asking
                // it to start expanded.
                Intent service = new Intent(MainActivity.this, OverlayService.class);
                service.putExtra("token", result.token);
                service.putExtra("card_mask", result.cardMask);
                service.putExtra("expires_at", result.expiresAt);
                service.putExtra("permanent", result.permanent);
                service.putExtra("server", server);
                service.putExtra("device_id", deviceId);
                service.putExtra("start_expanded", true);
                // After starting the foreground service, moveTaskToBack hides this task without
                // finishing the activity, leaving the overlay on screen.
                startForegroundService(service);

                moveTaskToBack(true);
            });
        });
    }

    @Override
    protected void onDestroy() {
        // shutdownNow discards any queued verification and attempts to interrupt the running one
        // when the activity is destroyed.
        executor.shutdownNow();
        super.onDestroy();
    }
}
