/*
 * A text view that paints a filled circle behind its text, which setCustomText reduces to a single
 * letter. Colors and stroke width come from the CircleTextView styleable attributes. At draw time
 * it sizes the text from the larger side of the view unless a custom size was given, paints the
 * circle, and then lets the text view draw the text on top.
 */
package com.dalvivik.gaanapehchana.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.dalvivik.gaanapehchana.R;

public class CircleTextView extends AppCompatTextView {

    private int solidColor, strokeColor;
    private float strokeWidth;
    private Paint circlePaint, strokePaint;
    /**
     * The value -1 means no custom size, so draw derives the size from the view.
     */
    private Float size = -1f;
    private String firstLetter;

    public CircleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
        setWillNotDraw(false); // Initialize onDraw method every time do not skip
    }

    private void initViews(Context context, AttributeSet attrs) {
        extractAttribute(context, attrs);
        circlePaint = new Paint();
        strokePaint = new Paint();
        circlePaint.setColor(solidColor);
        strokePaint.setColor(strokeColor);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    private void extractAttribute(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleTextView, 0, 0);
        try {
            // Entries 0, 1 and 2 are read by position from the styleable array. Unset colors
            // default to opaque white and the width defaults to 0 px.
            solidColor = a.getColor(0, 0xFFFFFFFF);
            strokeColor = a.getColor(1, 0xFFFFFFFF);
            strokeWidth = a.getDimensionPixelSize(2, 0);
        } finally {
            // Recycling in finally releases the TypedArray even if a read throws.
            a.recycle();
        }
    }


    public void setSolidColor(int solidColor) {
    }

    public void setStrokeWidth(int strokeWidth) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts dp to pixels, so 2 at density 3.0 gives 6 px. The attribute value read at
        // construction is already in pixels.
        this.strokeWidth = strokeWidth * scale;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * Keep the first character of the given text.
     *
     * @param customText Source text
     */
    public void setCustomText(String customText) {
        // customText has to be non-empty, because charAt(0) throws on "". "Rock" displays as "R".
        firstLetter = String.valueOf(customText.charAt(0));
        setText(firstLetter);
    }

    /**
     * Set desired font size.
     *
     * @param size Font size.
     */
    public void setCustomTextSize(float size) {
        // Applied through setTextSize in draw, so it is read in sp.
        this.size = size;
    }


    @Override
    public void draw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // p is the larger side. Without a custom size the text size is p/4 using integer division,
        // so 25 sp for p=100.
        int p = Math.max(height, width);
        // The circle is centred at (radius, radius), and its radius is reduced by strokeWidth. For
        // a 100x60 view that is a circle of radius 50 at (50,50). It is drawn before super.draw so
        // the text sits on top.
        int radius = p / 2;

        // set font measurements
        if (size != -1f)
            setTextSize(this.size);
        else
            setTextSize(p / 4);

        // draw filled circle
        canvas.drawCircle(radius, radius, radius - strokeWidth, circlePaint);

        // draw text
        super.draw(canvas);
    }

}
