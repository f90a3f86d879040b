/*
 * Draws a faint full track ring, then a redOrange round-capped arc on top of it. Both paints share
 * one stroke width set in the constructor. Each setter invalidates, so the next onDraw recomputes
 * the sweep from the stored max and progress.
 */
package com.dalvivik.gaanapehchana.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dalvivik.gaanapehchana.R;

/**
 * Circular progress: a faint full ring with an arc from 12 o'clock covering progress / max of it.
 * Java getters/setters, so Kotlin callers can use both `progress = x` and `setProgress(x)`.
 */
public class RingProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private int progress;

    public RingProgressBar(Context context) {
        this(context, null);
    }

    public RingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp converted to pixels through the display density. The track and the arc use the same
        // width so they overlap exactly.
        float width = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(width);
        trackPaint.setColor(0x33000000);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(width);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(ContextCompat.getColor(context, R.color.redOrange));
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * The value is stored unclamped; onDraw clamps it when drawing, so getProgress returns exactly
     * what was set, even outside 0..max.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ringPaint.getStrokeWidth() / 2;
        // The largest centred square minus one stroke width, so the stroke stays inside the view.
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        bounds.set(left, top, left + size, top + size);
        canvas.drawArc(bounds, 0, 360, false, trackPaint);
        // max is 0 until a clip's duration is known.
        if (max > 0) {
            // Progress is clamped to 0..max before scaling. With max 200, progress 50 sweeps 90
            // degrees, progress 250 sweeps the full 360, and a negative value sweeps nothing.
            float sweep = 360f * Math.max(0, Math.min(progress, max)) / max;
            canvas.drawArc(bounds, -90, sweep, false, ringPaint);
        }
    }
}
