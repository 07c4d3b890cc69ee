/*
 * Draws three self-contained telemetry widgets on a Canvas: a smoothed trend line with a gradient
 * fill, a partial-ring gauge that animates toward new values, and a row of ping bars colored by
 * latency. Each view keeps its own copy of the data it was last given, and its setter stores that
 * data and calls invalidate so onDraw repaints from the stored state. Sizes are converted from dp
 * through ThemePalette.dp on every draw. The gauge text and the ping bar colors come from the CYAN
 * palette whatever theme is active.
 */
package com.dornevan.aurahud;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * 遥感风自绘控件：迷你折线（带填充网格）、环形表、最近 N 次 ping 条形图。
 */
public final class TelemetryGauges {

    // ===== 迷你折线趋势图（带点、填充、水平网格）=====

    public static final class SparklineView extends View {
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint dotHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path linePath = new Path();
        private final Path fillPath = new Path();
        /**
         * Copy of the most recent series; setData replaces it wholesale, so the caller's list is
         * not kept.
         */
        private final List<Float> samples = new ArrayList<>();
        /**
         * Value that maps to the top of the plot area; setData sets it to the larger of maxValue
         * and the biggest sample, plus 15% headroom.
         */
        private float maxScale = 100f;
        private int accentColor = ThemePalette.CYAN.accent;

        public SparklineView(Context context) {
            super(context);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            fillPaint.setStyle(Paint.Style.FILL);
            gridPaint.setStyle(Paint.Style.STROKE);
            gridPaint.setColor(0x18FFFFFF);
            gridPaint.setPathEffect(new DashPathEffect(new float[]{6f, 6f}, 0f));
            dotPaint.setStyle(Paint.Style.FILL);
            dotHaloPaint.setStyle(Paint.Style.FILL);
        }

        /**
         * Replaces the series and recomputes the vertical scale. Null entries are dropped. A null
         * list empties the chart, which then shows only the grid because onDraw needs at least two
         * samples.
         */
        public void setData(List<Float> values, float maxValue, int tint) {
            samples.clear();
            if (values != null) {
                samples.addAll(values);
                samples.removeIf(v -> v == null);
            }
            // The scale starts at maxValue and grows to the largest sample, so a peak of 120 with
            // maxValue 100 gives maxScale 120 × 1.15 = 138 and the highest point sits below the
            // top edge.
            float peak = maxValue;
            for (Float v : samples) {
                if (v > peak) {
                    peak = v;
                }
            }
            maxScale = peak * 1.15f;
            accentColor = tint;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            // Before the first layout the size is zero and nothing can be placed.
            if (width <= 0 || height <= 0) {
                return;
            }
            float padX = ThemePalette.dp(getContext(), 6f);
            float topPad = ThemePalette.dp(getContext(), 8f);
            float bottomPad = ThemePalette.dp(getContext(), 6f);
            float innerW = width - padX * 2f;
            float innerH = height - topPad - bottomPad;

            gridPaint.setStrokeWidth(ThemePalette.dp(getContext(), 0.8f));
            // Two fixed dashed guides at 25% and 65% of the plot height; they do not follow the
            // data scale.
            float gridY1 = topPad + 0.25f * innerH;
            canvas.drawLine(padX, gridY1, width - padX, gridY1, gridPaint);
            float gridY2 = topPad + 0.65f * innerH;
            canvas.drawLine(padX, gridY2, width - padX, gridY2, gridPaint);

            // A single sample cannot form a segment, so only the grid is drawn.
            if (samples.size() < 2) {
                return;
            }
            linePath.reset();
            fillPath.reset();
            int count = samples.size();
            // Samples are spread evenly, so the first touches the left padding and the last
            // touches the right padding.
            float stepX = innerW / Math.max(1, count - 1);
            float baseline = topPad + innerH;
            float lastX = padX;
            float lastY = baseline;
            for (int i = 0; i < count; i++) {
                float value = samples.get(i);
                // Negative values count as zero and values above maxScale are capped at the top;
                // the divisor is at least 1 so a zero scale cannot divide by zero. With maxScale
                // 138, a value of 69 gives ratio 0.5 and is drawn halfway up the plot.
                float ratio = Math.min(1f, Math.max(0f, value) / Math.max(1f, maxScale));
                float x = padX + stepX * i;
                float y = topPad + innerH * (1f - ratio);
                // The fill outline starts on the baseline under the first point so the closed
                // shape covers the area beneath the curve.
                if (i == 0) {
                    linePath.moveTo(x, y);
                    fillPath.moveTo(x, baseline);
                    fillPath.lineTo(x, y);
                } else {
                    float prevX = padX + stepX * (i - 1);
                    float prevRatio = Math.min(1f, Math.max(0f, samples.get(i - 1)) / Math.max(1f, maxScale));
                    float prevY = topPad + innerH * (1f - prevRatio);
                    float midX = (prevX + x) / 2f;
                    // Both control points share the midpoint x and take the heights of their own
                    // ends. This gives a horizontal tangent at every sample, and the curve stays
                    // between the two neighbouring heights.
                    linePath.cubicTo(midX, prevY, midX, y, x, y);
                    fillPath.cubicTo(midX, prevY, midX, y, x, y);
                }
                lastX = x;
                lastY = y;
            }
            // Dropping to the baseline under the last point and closing the path seals the fill
            // region.
            fillPath.lineTo(lastX, baseline);
            fillPath.close();

            // The fill fades from alpha 0x42 at the top of the plot to 0x04 at the baseline while
            // keeping the accent's RGB; the shader is rebuilt each draw because its bounds depend
            // on the view size.
            int fillTop = Color.argb(0x42, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
            int fillBottom = Color.argb(0x04, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
            LinearGradient gradient = new LinearGradient(0f, topPad, 0f, baseline, fillTop, fillBottom, Shader.TileMode.CLAMP);
            fillPaint.setShader(gradient);
            canvas.drawPath(fillPath, fillPaint);

            linePaint.setStrokeWidth(ThemePalette.dp(getContext(), 2f));
            linePaint.setColor(accentColor);
            canvas.drawPath(linePath, linePaint);

            dotHaloPaint.setColor(Color.argb(0x48, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
            dotPaint.setColor(accentColor);
            // A translucent halo and a solid dot mark the newest sample at the right end.
            canvas.drawCircle(lastX, lastY, ThemePalette.dp(getContext(), 5.5f), dotHaloPaint);
            canvas.drawCircle(lastX, lastY, ThemePalette.dp(getContext(), 2.8f), dotPaint);
        }
    }

    // ===== 环形仪表（平滑动画）=====

    public static final class ArcGaugeView extends View {
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint valPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        /**
         * currentFraction is the drawn value and is moved by the animator; targetFraction is where
         * the latest animation is heading and is what update compares against.
         */
        private float currentFraction = 0f;
        private float targetFraction = 0f;
        private int arcColor = ThemePalette.CYAN.accent;
        private String valueText = "--";
        private String subText = "";
        private String titleText = "";
        /**
         * Only one animation runs at a time; update cancels the previous one before starting
         * another.
         */
        private ValueAnimator animator;

        public ArcGaugeView(Context context) {
            super(context);
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setStrokeCap(Paint.Cap.ROUND);
            trackPaint.setColor(0x22FFFFFF);

            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);

            valPaint.setTextAlign(Paint.Align.CENTER);
            valPaint.setColor(ThemePalette.CYAN.textPrimary);
            valPaint.setTypeface(Typeface.MONOSPACE);
            valPaint.setFakeBoldText(true);

            subPaint.setTextAlign(Paint.Align.CENTER);
            subPaint.setColor(ThemePalette.CYAN.textSecondary);

            titlePaint.setTextAlign(Paint.Align.CENTER);
            titlePaint.setColor(0xFFCBD5E1);
            titlePaint.setFakeBoldText(true);
        }

        /**
         * Stores the labels and color at once and animates the arc toward fraction, which is
         * clamped to 0..1.
         */
        public void update(float fraction, int color, String value, String subLabel, String title) {
            float clamped = Math.max(0f, Math.min(1f, fraction));
            arcColor = color;
            valueText = value;
            subText = subLabel;
            titleText = title;
            // Changes of 0.005 or less skip the animation and only repaint, so frequent
            // near-identical updates do not restart it.
            if (!(Math.abs(clamped - targetFraction) > 0.005f)) {
                invalidate();
                return;
            }
            if (animator != null) {
                animator.cancel();
            }
            targetFraction = clamped;
            // Starting from currentFraction rather than the old target lets an interrupted
            // animation continue from where the arc is drawn, with no jump.
            animator = ValueAnimator.ofFloat(currentFraction, clamped);
            animator.setDuration(420L);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(anim -> {
                currentFraction = (float) anim.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            float stroke = ThemePalette.dp(getContext(), 5.5f);
            trackPaint.setStrokeWidth(stroke);
            arcPaint.setStrokeWidth(stroke);
            arcPaint.setColor(arcColor);

            // The ring diameter fits the width minus one stroke on each side and the height minus
            // 22 dp reserved for the title below.
            float size = Math.min(width - stroke * 2f, height - ThemePalette.dp(getContext(), 22f));
            float centerX = width / 2f;
            float topY = ThemePalette.dp(getContext(), 6f);
            float radius = size / 2f;
            oval.set(centerX - radius, topY, centerX + radius, topY + size);

            // Android measures angles clockwise from three o'clock, so the track runs from 155°
            // over the top to 25° (155 + 230 − 360), leaving a 130° opening at the bottom; a
            // fraction of 0.5 sweeps 115°.
            float startAngle = 155f;
            float sweep = 230f;
            canvas.drawArc(oval, startAngle, sweep, false, trackPaint);
            // Near-zero fractions skip the value arc so an empty gauge shows only the track.
            if (currentFraction > 0.002f) {
                canvas.drawArc(oval, startAngle, sweep * currentFraction, false, arcPaint);
            }

            float centerY = topY + radius;
            valPaint.setTextSize(ThemePalette.dp(getContext(), 13.5f));
            canvas.drawText(valueText, centerX, centerY + ThemePalette.dp(getContext(), 3f), valPaint);
            subPaint.setTextSize(ThemePalette.dp(getContext(), 9.5f));
            canvas.drawText(subText, centerX, centerY + ThemePalette.dp(getContext(), 16f), subPaint);
            titlePaint.setTextSize(ThemePalette.dp(getContext(), 10.5f));
            canvas.drawText(titleText, centerX, height - ThemePalette.dp(getContext(), 4f), titlePaint);
        }
    }

    // ===== ping 条形图（空位占位条 + 响应时间文字）=====

    public static final class PingBarChartView extends View {
        private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Latest round-trip times in milliseconds, drawn left to right in list order; negative
         * entries are drawn as timeouts.
         */
        private final List<Integer> values = new ArrayList<>();

        public PingBarChartView(Context context) {
            super(context);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setColor(0xFFCBD5E1);
            labelPaint.setTypeface(Typeface.MONOSPACE);
        }

        /**
         * Replaces the stored samples, dropping null entries; null leaves the chart showing only
         * placeholder slots.
         */
        public void setValues(List<Integer> latest) {
            values.clear();
            if (latest != null) {
                values.addAll(latest);
                values.removeIf(v -> v == null);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) {
                return;
            }
            // At least five slots are laid out, so a short history keeps the same bar width; more
            // than five samples add slots and narrow every bar.
            int slots = Math.max(5, values.size());
            float gap = ThemePalette.dp(getContext(), 10f);
            // Gaps sit before, between and after the bars: with 5 slots, a 10 px gap and a 360 px
            // width, barW = (360 − 60) / 5 = 60 px.
            float barW = (width - gap * (slots + 1)) / slots;
            float barMaxH = height - ThemePalette.dp(getContext(), 24f);
            float bottomY = height - ThemePalette.dp(getContext(), 6f);
            // Bars scale against the slowest sample but never against less than 80 ms, so a run of
            // fast pings does not fill the full height; with that floor, 20 ms gives ratio 0.25.
            int maxSample = 80;
            for (Integer v : values) {
                if (v > maxSample) {
                    maxSample = v;
                }
            }

            labelPaint.setTextSize(ThemePalette.dp(getContext(), 9.5f));
            for (int i = 0; i < slots; i++) {
                float left = gap + i * (barW + gap);
                // Slots past the available samples get a short, faint placeholder bar.
                if (i >= values.size()) {
                    barPaint.setColor(0x18FFFFFF);
                    rect.set(left, bottomY - ThemePalette.dp(getContext(), 6f), left + barW, bottomY);
                    canvas.drawRoundRect(rect, ThemePalette.dp(getContext(), 4f), ThemePalette.dp(getContext(), 4f), barPaint);
                    continue;
                }
                int rtt = values.get(i);
                // Timeouts get a fixed short red bar with a text label instead of a scaled height.
                if (rtt < 0) {
                    barPaint.setColor(ThemePalette.CYAN.bad);
                    rect.set(left, bottomY - ThemePalette.dp(getContext(), 8f), left + barW, bottomY);
                    canvas.drawRoundRect(rect, ThemePalette.dp(getContext(), 4f), ThemePalette.dp(getContext(), 4f), barPaint);
                    canvas.drawText("超时", left + barW / 2f, bottomY - ThemePalette.dp(getContext(), 12f), labelPaint);
                    continue;
                }
                float ratio = rtt / (float) maxSample;
                // Bars are at least 8 dp tall so very small latencies stay visible.
                float barH = Math.max(ThemePalette.dp(getContext(), 8f), barMaxH * ratio);
                // Under 60 ms counts as good, 60 to 129 ms as warn, and 130 ms or more as bad.
                if (rtt < 60) {
                    barPaint.setColor(ThemePalette.CYAN.good);
                } else if (rtt < 130) {
                    barPaint.setColor(ThemePalette.CYAN.warn);
                } else {
                    barPaint.setColor(ThemePalette.CYAN.bad);
                }
                rect.set(left, bottomY - barH, left + barW, bottomY);
                canvas.drawRoundRect(rect, ThemePalette.dp(getContext(), 4f), ThemePalette.dp(getContext(), 4f), barPaint);
                canvas.drawText(rtt + "ms", left + barW / 2f, bottomY - barH - ThemePalette.dp(getContext(), 4f), labelPaint);
            }
        }
    }
}
