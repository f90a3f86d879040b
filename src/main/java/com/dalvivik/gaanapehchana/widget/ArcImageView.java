/*
 * An image view that clips its drawing to an ellipse, so no part of the image outside that ellipse
 * is drawn. onMeasure sizes the shared RectF from the measure specs. onDraw then turns that rect
 * into a clip path before the normal image drawing runs.
 */
package com.dalvivik.gaanapehchana.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.dalvivik.gaanapehchana.utility.AppUtilsKt;

public class ArcImageView extends AppCompatImageView {
    private Path path;
    /**
     * The bounds of the clipping ellipse, set in onMeasure and read in onDraw.
     */
    private RectF rectF;

    public ArcImageView(Context context) {
        super(context);
        init();
    }

    public ArcImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArcImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        path = new Path();
        rectF = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        // Let d be the value of AppUtilsKt.dp2px(100). The oval is centred at (d/2, d/2) with
        // radii w - d/2 and h - d/2. For w=400, h=300 and d=100, the rect is (-300,-200,400,300),
        // with centre (50,50) and radii 350 and 250, so the arc cuts off the bottom-right corner.
        // The sizes come from the specs, not from the final measured size.
        rectF.set(-w + AppUtilsKt.dp2px(100), -h + AppUtilsKt.dp2px(100), w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping the ImageView
        // Parameter 1: Instance of RectF
        // Parameter 2: start angle of circle
        // Parameter 3: sweep angle of circle
        path.reset();
        // The path is reset first so arcs from earlier frames do not pile up. A 360-degree sweep
        // adds the whole ellipse.
        path.addArc(rectF, 0, 360);
        // The clip is set before super.onDraw, so the image pixels stay inside the ellipse.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
