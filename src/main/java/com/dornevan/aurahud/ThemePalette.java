/*
 * Defines four fixed color themes and builds panel backgrounds from them. The themes differ only
 * in accent, dimmed accent and dark surface RGB; card, border, text and status colors are the same
 * for all of them. byId maps a stored id back to a theme, and the drawable factories combine theme
 * colors with dp-converted corner radii and strokes.
 */
package com.dornevan.aurahud;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

/** 可切换主题：冰川青 / 翡翠绿 / 琥珀金 / 极简白。 */
public final class ThemePalette {
    public final String id;
    public final String label;
    public final int accent;
    public final int accentDim;
    public final int surfaceRgb;
    public final int cardBg;
    public final int borderColor;
    public final int textPrimary;
    public final int textSecondary;
    public final int textMuted;
    public final int good;
    public final int warn;
    public final int bad;

    private ThemePalette(String id, String label, int accent, int accentDim, int surfaceRgb) {
        this.id = id;
        this.label = label;
        this.accent = accent;
        this.accentDim = accentDim;
        this.surfaceRgb = surfaceRgb;
        this.cardBg = Color.argb(0x1E, 0xFF, 0xFF, 0xFF);
        this.borderColor = Color.argb(0x30, 0xFF, 0xFF, 0xFF);
        this.textPrimary = 0xFFF1F5F9;
        this.textSecondary = 0xFF94A3B8;
        this.textMuted = 0xFF64748B;
        this.good = 0xFF34D399;
        this.warn = 0xFFFBBF24;
        this.bad = 0xFFF87171;
    }

    public static final ThemePalette CYAN = new ThemePalette("cyan", "冰川青", 0xFF38BDF8, 0x3338BDF8, 0x0D1219);
    public static final ThemePalette EMERALD = new ThemePalette("emerald", "翡翠绿", 0xFF34D399, 0x3334D399, 0x0B1512);
    public static final ThemePalette AMBER = new ThemePalette("amber", "琥珀金", 0xFFF59E0B, 0x33F59E0B, 0x15120D);
    public static final ThemePalette MONO = new ThemePalette("mono", "极简白", 0xFFE2E8F0, 0x2AE2E8F0, 0x101216);

    /**
     * Search order for byId; the ids are distinct, so at most one entry matches.
     */
    public static final ThemePalette[] ALL = new ThemePalette[]{CYAN, EMERALD, AMBER, MONO};

    /**
     * Null or unknown ids return CYAN, so a missing stored choice still yields a theme.
     */
    public static ThemePalette byId(String id) {
        if (id != null) {
            for (ThemePalette item : ALL) {
                if (item.id.equals(id)) {
                    return item;
                }
            }
        }
        return CYAN;
    }

    /** 毛玻璃面板：透明度 55~98。 */
    public int panelBackgroundColor(int opacityPercent) {
        // Opacity is clamped to 55..98 percent and scaled to an alpha byte: 80 gives 204, and 100
        // is capped to 98, giving 250.
        int value = Math.max(55, Math.min(98, opacityPercent));
        int alpha = Math.round(value * 2.55f);
        // The computed alpha replaces any high byte surfaceRgb might carry.
        return (alpha << 24) | (surfaceRgb & 0xFFFFFF);
    }

    public GradientDrawable createGlassPanel(Context context, int opacityPercent, float cornerDp) {
        int base = panelBackgroundColor(opacityPercent);
        // The top stop of the vertical gradient is the base color lifted slightly toward white at
        // the same alpha, giving a faint highlight along the upper edge.
        int top = blendTopHighlight(base, 0x1AFFFFFF);
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, base}
        );
        drawable.setCornerRadius(ThemePalette.dp(context, cornerDp));
        drawable.setStroke(ThemePalette.dp(context, 1f), borderColor);
        return drawable;
    }

    public GradientDrawable createInnerCard(Context context, float cornerDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0x16FFFFFF);
        drawable.setCornerRadius(ThemePalette.dp(context, cornerDp));
        // A 0.75 dp stroke can round to 0 px on low-density screens; the floor keeps it one pixel
        // wide.
        drawable.setStroke(Math.max(1, ThemePalette.dp(context, 0.75f)), 0x20FFFFFF);
        return drawable;
    }

    public GradientDrawable createPill(Context context, int fillColor, int strokeColor, float cornerDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(ThemePalette.dp(context, cornerDp));
        // A transparent stroke color means no border is set at all.
        if (strokeColor != Color.TRANSPARENT) {
            drawable.setStroke(Math.max(1, ThemePalette.dp(context, 0.8f)), strokeColor);
        }
        return drawable;
    }

    /**
     * Adds 14, 16 and 20 to red, green and blue, each capped at 255, and keeps the base alpha.
     */
    private static int blendTopHighlight(int baseColor, int overlay) {
        int baseA = Color.alpha(baseColor);
        int baseR = Color.red(baseColor);
        int baseG = Color.green(baseColor);
        int baseB = Color.blue(baseColor);
        return Color.argb(
                baseA,
                Math.min(255, baseR + 14),
                Math.min(255, baseG + 16),
                Math.min(255, baseB + 20)
        );
    }

    /**
     * Converts dp to pixels for the current display and rounds to the nearest whole pixel, so
     * fractional sizes such as 0.8 dp become integers.
     */
    public static int dp(Context context, float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                context.getResources().getDisplayMetrics()
        ));
    }
}
