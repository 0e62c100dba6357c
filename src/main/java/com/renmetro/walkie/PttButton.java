/*
 * Draws a circular push-to-talk control on a software layer: a gradient disk with a drop shadow, a
 * microphone glyph and a label of one or more lines. setState, setLevel and setDown store what
 * onDraw reads, and setState redraws only when the state, colour or label actually changes. In
 * state 3 a two-circle ring swells with the smoothed input level. In states 4 and 2 three ripples
 * expand and fade on a 1.4-second cycle, and in all three of these states onDraw schedules the
 * next frame itself. The disk gradient is cached across frames.
 */
package com.renmetro.walkie;

import meter.DefaultFloatSupplier;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import app.walkie.ui.FloatSupplier;

/** The big circular push-to-talk button with state, level ring and ripples (software-drawn). */
public class PttButton extends View {

    public static final int STATE_IDLE = 0;

    public final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path iconPath = new Path();
    public final RectF iconRect = new RectF();

    public int state = STATE_IDLE;
    public int color = 0xFF9AA8A2;
    public String label = "";
    public FloatSupplier level = new DefaultFloatSupplier(1);
    public boolean down;
    /**
     * Smoothed level carried from frame to frame; it eases toward zero in states without level
     * input.
     */
    public float animLevel;
    public RadialGradient gradient;
    public int gradientKey;

    public PttButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setColor(0xFFFFFFFF);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        textPaint.setLetterSpacing(0.06f);
        setClickable(true);
        setLayerType(LAYER_TYPE_SOFTWARE, null); // software layer so the shadow layer is drawn
    }

    public final void setState(int state, int color, String label) {
        // Animated states are judged by the new state, so entering one starts the per-frame redraw
        // loop that onDraw keeps going.
        boolean animate = state == 3 || state == 4 || state == 2;
        if (this.state == state && this.color == color && this.label.equals(label)) return;
        this.state = state; this.color = color; this.label = label;
        setContentDescription(label);
        if (animate) postInvalidateOnAnimation(); else invalidate();
    }

    /**
     * No redraw is requested here; the supplier is read on the next frame, and only in states 3
     * and 4.
     */
    public void setLevel(FloatSupplier level) { this.level = level; }

    public void setDown(boolean down) { this.down = down; invalidate(); }

    // A new size moves the centre, so the cached gradient is rebuilt on the next frame.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) { gradient = null; }

    @Override
    public final void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        float cx = w / 2f, cy = h / 2f;
        // For example, a 400×300 view gives 150 × 0.74 = 111 px, and about 106.6 px while pressed.
        float base = Math.min(w, h) / 2f * 0.74f * (down ? 0.96f : 1.0f);
        long now = System.currentTimeMillis();

        // smoothed input level
        float target = (state == 3 || state == 4) ? level.get() : 0f;
        // Moves 35% of the remaining gap each frame: with a target of 1 starting from 0, the level
        // goes to 0.35, then 0.5775.
        animLevel += (target - animLevel) * 0.35f;

        ringPaint.setColor(color);
        // level ring
        if (state == 3) {
            for (int i = 0; i < 2; i++) {
                // With animLevel 1, ring 0 has radius 1.30·base, and ring 1 has 1.42·base plus a
                // 0.06·base offset, which is 1.48·base; their alphas are 110 and 65.
                float r = base + ((0.22f + 0.12f * i) * animLevel + 0.08f) * base;
                ringPaint.setStrokeWidth(base * 0.05f);
                ringPaint.setAlpha(110 - i * 45);
                c.drawCircle(cx, cy, r + base * 0.06f * i, ringPaint);
            }
        }
        // expanding ripples
        if (state == 4 || state == 2) {
            int rings = 3;
            for (int i = 0; i < rings; i++) {
                // reduce the time modulo the period first so the float keeps its fraction
                float progress = (i / (float) rings + (now % 1400L) / 1400f) % 1f;
                ringPaint.setStrokeWidth(base * 0.04f);
                ringPaint.setAlpha((int) (140 * (1f - progress)));
                c.drawCircle(cx, cy, base * (1f + 0.34f * progress), ringPaint);
            }
        }
        // button disk: lightened radial gradient plus drop shadow
        int key = color * 31 + (int) base;      // cache gradient across frames
        // The gradient is rebuilt when the color or the integer radius changes the key, or the size changes.
        if (gradient == null || key != gradientKey) {
            int a = color;
            int b = lighten(a, 0.18f);
            // Lighter colour near a point above the centre, fading to the plain colour toward the
            // edge.
            gradient = new RadialGradient(cx, cy - base * 0.6f, base * 1.6f, b, a, Shader.TileMode.CLAMP);
            gradientKey = key;
        }
        buttonPaint.setShader(gradient);
        buttonPaint.setShadowLayer(base * 0.08f, 0, base * 0.04f, 0x40000000);
        c.drawCircle(cx, cy, base, buttonPaint);
        // mic glyph
        float u = base / 100f;                      // glyph unit: 1/100 of the radius
        float ty = cy - 52 * u;
        iconPaint.setStrokeWidth(7 * u); iconPaint.setStyle(Paint.Style.FILL);
        iconRect.set(cx - 13 * u, ty, cx + 13 * u, ty + 44 * u);
        c.drawRoundRect(iconRect, 13 * u, 13 * u, iconPaint);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPath.reset();
        iconRect.set(cx - 24 * u, ty + 4 * u, cx + 24 * u, ty + 54 * u);
        iconPath.addArc(iconRect, 0, 180); c.drawPath(iconPath, iconPaint);
        c.drawLine(cx, ty + 54 * u, cx, ty + 64 * u, iconPaint);
        // label: first line larger, following lines smaller and slightly transparent
        String[] lines = label.split("\n");
        // A single line gets 16.5u; with several lines the first gets 14.25u and the rest 11.5u.
        textPaint.setTextSize(15 * u * (lines.length > 1 ? 0.95f : 1.1f));
        float y = cy + 34 * u;
        for (String line : lines) {
            c.drawText(line, cx, y, textPaint);
            // The line advance uses the size of the line just drawn, before it is shrunk for the
            // next line.
            y += textPaint.getTextSize() * 1.25f;
            textPaint.setTextSize(11.5f * u);
            textPaint.setAlpha(220);
        }
        // Restores full opacity so the next frame's first line is not drawn at alpha 220.
        textPaint.setAlpha(255);

        if (state == 3 || state == 4 || state == 2) postInvalidateOnAnimation();
    }

    private static int lighten(int c, float f) {
        // Moves each channel a fraction f toward 255 and forces the alpha to opaque: a red of 100
        // with f 0.18 gains (int)27.9 = 27, giving 127.
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        r += (int) ((255 - r) * f); g += (int) ((255 - g) * f); b += (int) ((255 - b) * f);
        return (0xFF << 24) | (r << 16) | (g << 8) | b;
    }
}
