/*
 * Drives the login screen under Robolectric by clicking the card's children by index: an empty
 * key, a missing overlay permission, the close button and a key refused by a server that turns
 * down every request.
 */
package com.dornevan.aurahud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import authserver.LicenceServerStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The login card: title, subtitle, key input, verify button, close button, status line. */
    private static ViewGroup card(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The card is the first child of the content view's first child; the tests then reach the
        // input at index 2, verify at 3, close at 4 and the status line at 5.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void emptyKeyShowsHintAndCallsNoServer() {
        // With the permission granted, the empty key is the only thing that can stop verification.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup card = card(activity);
        card.getChildAt(3).performClick();
        TextView status = (TextView) card.getChildAt(5);
        assertEquals("请输入有效卡密", status.getText().toString());
        // The button staying enabled shows that no request was started.
        assertTrue(card.getChildAt(3).isEnabled());
    }

    @Test
    public void missingOverlayPermissionOpensSettings() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        card(activity).getChildAt(3).performClick();
        assertEquals("请先授予「显示在其他应用上层」权限", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.dornevan.aurahud", next.getDataString());
    }

    @Test
    public void closeButtonStopsOverlay() {
        // The overlay permission is not set here, so closing does not depend on it.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup card = card(activity);
        card.getChildAt(4).performClick();
        Intent stopped = shadowOf(activity).getNextStoppedService();
        assertEquals(OverlayService.class.getName(), stopped.getComponent().getClassName());
        assertEquals("已请求关闭悬浮窗", ((TextView) card.getChildAt(5)).getText().toString());
    }

    @Test
    public void refusalFromServerIsShown() throws Exception {
        HttpServer server = LicenceServerStub.start(0);
        try {
            ShadowSettings.setCanDrawOverlays(true);
            // commit() writes synchronously, so the activity created next already reads this
            // server address.
            RuntimeEnvironment.getApplication().getSharedPreferences("aura_hud_prefs", 0).edit()
                    .putString("server", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            ViewGroup card = card(activity);
            ((EditText) card.getChildAt(2)).setText("AURA-1234-5678-9ABC");
            View button = card.getChildAt(3);
            button.performClick();
            // The button is disabled while the request is in flight.
            assertFalse(button.isEnabled());
            TextView status = (TextView) card.getChildAt(5);
            // Waits up to 100 × 50 ms = 5 s; the sleep lets the worker thread finish and
            // idleMainLooper runs the result it posted to the main thread.
            for (int i = 0; i < 100 && !button.isEnabled(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // The server's message appears after the "验证失败：" prefix.
            assertEquals("验证失败：卡密无效或未授权", status.getText().toString());
            assertTrue(button.isEnabled());
            // After a refusal no overlay service is started.
            assertNull(shadowOf(activity).getNextStartedService());
        } finally {
            server.stop(0);
        }
    }
}
