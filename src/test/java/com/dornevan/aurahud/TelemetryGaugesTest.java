/*
 * Draws the telemetry views on a canvas that records circles and arc sweeps, and checks the
 * palette lookups. It covers the sparkline's scaling with headroom above the peak, null samples in
 * both the sparkline and the ping chart, clamping of the arc gauge's fraction, and the fallback
 * and opacity values of ThemePalette.
 */
package com.dornevan.aurahud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TelemetryGaugesTest {

    /** Records the circles and arcs that a view draws. */
    private static final class RecordingCanvas extends Canvas {
        final List<float[]> circles = new ArrayList<>();
        /**
         * Only the circle centres and the arc sweep angles are kept; the paints are ignored.
         */
        final List<Float> sweeps = new ArrayList<>();

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circles.add(new float[]{cx, cy});
        }

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            sweeps.add(sweepAngle);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sparklineScalesToPeakWithHeadroom() {
        TelemetryGauges.SparklineView view = new TelemetryGauges.SparklineView(context);
        // layout() gives the view its size without a measure pass, so draw() can scale to 200 ×
        // 100.
        view.layout(0, 0, 200, 100);
        view.setData(Arrays.asList(10f, 120f, 69f), 100f, 0xFF38BDF8);
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        // Peak 120 gives a scale of 138: the newest sample, 69, sits halfway up the plot.
        float top = ThemePalette.dp(context, 8f);
        float innerH = 100 - top - ThemePalette.dp(context, 6f);
        // The plot area runs from the top padding down to the height minus the bottom padding, so
        // the midpoint is top + innerH / 2.
        assertEquals(top + innerH * 0.5f, canvas.circles.get(1)[1], 0.01f);
    }

    @Test
    public void nullSamplesAreSkippedWhenDrawing() {
        TelemetryGauges.SparklineView sparkline = new TelemetryGauges.SparklineView(context);
        sparkline.layout(0, 0, 200, 100);
        sparkline.setData(Arrays.asList(10f, null, 120f, 69f), 100f, 0xFF38BDF8);
        RecordingCanvas canvas = new RecordingCanvas();
        sparkline.draw(canvas);
        // The null sample must be skipped without throwing, and two circles are still drawn.
        assertEquals(2, canvas.circles.size());

        TelemetryGauges.PingBarChartView chart = new TelemetryGauges.PingBarChartView(context);
        chart.layout(0, 0, 360, 100);
        // A null value and a -1 in the chart must only draw without throwing; nothing else is
        // checked.
        chart.setValues(Arrays.asList(20, null, -1));
        chart.draw(new RecordingCanvas());
    }

    @Test
    public void arcGaugeClampsFraction() {
        TelemetryGauges.ArcGaugeView view = new TelemetryGauges.ArcGaugeView(context);
        view.layout(0, 0, 200, 200);
        view.update(1.7f, 0xFF34D399, "170%", "", "内存");
        // Idling for a second lets the gauge finish moving to the new value before it is drawn.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecordingCanvas full = new RecordingCanvas();
        view.draw(full);
        // 1.7 is clamped to 1, so the value arc sweeps the same 230° as the track drawn with it.
        assertEquals(Arrays.asList(230f, 230f), full.sweeps);

        view.update(-0.5f, 0xFF34D399, "0%", "", "内存");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecordingCanvas empty = new RecordingCanvas();
        view.draw(empty);
        // -0.5 is clamped to 0, so only the 230° track arc is drawn.
        assertEquals(Arrays.asList(230f), empty.sweeps);
    }

    @Test
    public void themeByIdAndPanelOpacity() {
        assertSame(ThemePalette.AMBER, ThemePalette.byId("amber"));
        // An unknown id and null both fall back to the cyan palette.
        assertSame(ThemePalette.CYAN, ThemePalette.byId("unknown"));
        assertSame(ThemePalette.CYAN, ThemePalette.byId(null));
        // The opacity changes only the alpha byte; the RGB part of the panel colour stays the
        // same.
        assertEquals(0x8C0D1219, ThemePalette.CYAN.panelBackgroundColor(30));
        assertEquals(0xFA0D1219, ThemePalette.CYAN.panelBackgroundColor(100));
        // At opacity 100 both stops of the glass gradient share the same 0xFA alpha that
        // panelBackgroundColor gives.
        assertArrayEquals(new int[]{0xFA1B222D, 0xFA0D1219},
                ThemePalette.CYAN.createGlassPanel(context, 100, 18).getColors());
    }
}
