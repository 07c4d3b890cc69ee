/*
 * Starts OverlayService under Robolectric with the extras MainActivity passes and inspects the one
 * window held by the shadow window manager. Helpers walk the window's TextViews in layout order
 * and find them by text prefix, so the tests do not depend on child indices. Most tests point the
 * service at a closed port so that probes and heartbeats fail without a server. Others use a
 * licence server that refuses every heartbeat, or a real expiry a few seconds ahead, to reach the
 * two ways the service stops itself.
 */
package com.dornevan.aurahud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import authserver.LicenceServerStub;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {

    /** Starts the service with the extras that MainActivity hands it after a verified key. */
    private static ServiceController<OverlayService> start(String server, long expiresAt, boolean permanent) {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, OverlayService.class);
        intent.putExtra("token", "tk-1");
        intent.putExtra("card_mask", "AURA-****-9ABC");
        intent.putExtra("expires_at", expiresAt);
        intent.putExtra("permanent", permanent);
        intent.putExtra("server", server);
        intent.putExtra("device_id", DeviceTelemetry.getDeviceId(context));
        intent.putExtra("start_expanded", true);
        // create() and then startCommand() match the order the system uses for a started service.
        return Robolectric.buildService(OverlayService.class, intent).create().startCommand(0, 1);
    }

    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The shadow lists every view added through the window manager, so its size counts the
        // open overlay windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** Every TextView of the window, in layout order. */
    private static List<TextView> textViews(View view) {
        List<TextView> out = new ArrayList<>();
        if (view instanceof TextView) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            // Depth first, so a parent comes before its children, which follows the layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(textViews(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        for (TextView text : textViews(view)) out.add(text.getText().toString());
        return out;
    }

    private static TextView find(View view, String prefix) {
        for (TextView text : textViews(view)) {
            if (text.getText().toString().startsWith(prefix)) return text;
        }
        // Null when nothing matches, so assertions can test for absence as well.
        return null;
    }

    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void showsNotificationAndOneTelemetryWindow() throws Exception {
        // Permanent with expiry 0, so the countdown can never stop the service during the test.
        ServiceController<OverlayService> controller = start("http://127.0.0.1:" + closedPort(), 0L, true);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("AURA HUD", shadowOf(notification).getContentTitle().toString());
        assertEquals("AURA-****-9ABC", shadowOf(notification).getContentText().toString());

        // A second start must re-render into the same window rather than add another.
        controller.startCommand(0, 2);
        assertEquals(1, windows().size());
        DeviceTelemetry.Snapshot s = DeviceTelemetry.collect(controller.get());
        List<String> shown = texts(windows().get(0));
        assertTrue(shown.contains("AURA-****-9ABC · 永久授权"));
        assertTrue(shown.contains("机型  " + s.modelName));
        assertTrue(shown.contains("系统  " + s.osVersion));
        assertTrue(shown.contains("屏幕  " + s.displaySpec));
        assertTrue(shown.contains("CPU  " + s.cpuSpec));
    }

    @Test
    public void collapseExpandAndThemeButton() throws Exception {
        ServiceController<OverlayService> controller = start("http://127.0.0.1:" + closedPort(), 0L, true);
        View window = windows().get(0);
        // Collapse and expand replace the children of the window's root, so the same window view
        // can still be searched afterwards.
        find(window, "收起").performClick();
        TextView pill = find(window, "RAM ");
        assertTrue(pill.getText().toString().contains("电量"));
        pill.performClick();
        // "冰川青" is the label of the default palette; one tap should move to the emerald palette
        // and save its id.
        find(window, "冰川青").performClick();
        assertEquals("emerald", controller.get().getSharedPreferences("aura_hud_prefs", 0).getString("theme", null));
        assertTrue(find(window, "翡翠绿") != null);
        // The rebuilt title takes its colour from the new palette's accent.
        assertEquals(ThemePalette.EMERALD.accent, find(window, "AURA HUD").getCurrentTextColor());
    }

    @Test
    public void closeStopsAndRemovesWindow() throws Exception {
        ServiceController<OverlayService> controller = start("http://127.0.0.1:" + closedPort(), 0L, true);
        find(windows().get(0), "关闭").performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // destroy() runs onDestroy, which is where the window is actually removed.
        controller.destroy();
        assertEquals(0, windows().size());
    }

    /** Lets the first heartbeat run and waits for its answer on the main looper. */
    private static void heartbeatOnce(ServiceController<OverlayService> controller) throws Exception {
        // Moving the looper clock forward 60 s makes the delayed heartbeat run (and many ticks and
        // probes with it); the loop then gives the worker up to 5 s to post its answer.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void refusedHeartbeatStops() throws Exception {
        // Every heartbeat is refused, so the service must stop itself.
        HttpServer server = LicenceServerStub.start(0);
        try {
            ServiceController<OverlayService> controller =
                    start("http://127.0.0.1:" + server.getAddress().getPort(), 0L, true);
            heartbeatOnce(controller);
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void networkBlipKeepsRunning() throws Exception {
        ServiceController<OverlayService> controller = start("http://127.0.0.1:" + closedPort(), 0L, true);
        // A heartbeat that cannot reach any server must leave the service running.
        heartbeatOnce(controller);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void expiredCardStops() throws Exception {
        // Expires two seconds from now; the countdown line then starts with "0天 00:00:0" whether
        // one or two seconds are left.
        long expiresAt = System.currentTimeMillis() / 1000L + 2;
        ServiceController<OverlayService> controller = start("http://127.0.0.1:" + closedPort(), expiresAt, false);
        assertTrue(find(windows().get(0), "AURA-****-9ABC · 剩余 0天 00:00:0") != null);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        while (System.currentTimeMillis() / 1000L < expiresAt) Thread.sleep(100);
        // Runs the next tick, which sees no time left and stops the service.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
