package com.zendelix.showcase.framework;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import java.util.Locale;

/**
 * Parses color strings from the content ("#RRGGBB", "#AARRGGBB", with or without '#') and works
 * out contrast and shades.
 */
public final class ColorParser {

    private ColorParser() {
    }

    /** The color, or null when the text is empty or no color. */
    public static Integer parse(String color) {
        if (color == null || color.trim().isEmpty()) {
            return null;
        }
        String text = color.trim();
        if (!text.startsWith("#") && text.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            text = "#" + text;
        }
        try {
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Integer parseColor(String color) {
        return parse(color);
    }

    public static int parseColor(String color, int fallback) {
        Integer parsed = parse(color);
        return parsed != null ? parsed : fallback;
    }

    public static int asColor(String color, int fallback) {
        return parseColor(color, fallback);
    }

    /** The WCAG contrast ratio (1 to 21) of two colors; the background counts as opaque. */
    public static double contrastRatio(int foreground, int background) {
        return ColorUtils.calculateContrast(withFullAlpha(foreground), withFullAlpha(background));
    }

    public static double calculateContrast(int foreground, int background) {
        return contrastRatio(foreground, background);
    }

    public static int withAlpha(int alpha, int color) {
        return ColorUtils.setAlphaComponent(color, alpha);
    }

    public static int withFullAlpha(int color) {
        return withAlpha(0xFF, color);
    }

    /** The same hue, 20% darker (as a status bar under an app bar of that color). */
    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** The color as "#RRGGBB", the form the content uses. */
    public static String normalize(int color) {
        return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }
}
