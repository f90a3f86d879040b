package com.dalvivik.gaanapehchana.helper;

import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    /**
     * Static and non-final, so each constructor call overwrites it for every instance. The most
     * recently built transformer decides the scale that all pages use.
     */
    private static float MIN_SCALE = 1f;
    private static final float MIN_ALPHA = 0.7f;

    /**
     * True shrinks pages to 0.85 between positions; false keeps them at full size.
     */
    public ZoomOutPageTransformer(boolean shrinkPages){
            if(shrinkPages)
                MIN_SCALE = 0.85f;
            else
                MIN_SCALE = 1f;
    }

    @Override
    public void transformPage(@NonNull View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        float verticalMargin = pageHeight * (1 - MIN_SCALE) / 2;
        float horizontalMargin = pageWidth * (1 - MIN_SCALE) / 2;

        // Set first so that pages outside [-1,1] stay at MIN_SCALE; the middle branch overwrites
        // it.
        view.setScaleX(MIN_SCALE);
        view.setScaleY(MIN_SCALE);

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(MIN_ALPHA);
            view.setTranslationX(horizontalMargin - verticalMargin / 2);
        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well

            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // With MIN_SCALE 0.85 and position 0.1, scaleFactor is 0.9. On a 1000x2000 page that
            // gives horzMargin 50 and vertMargin 100, so the translation is 0.
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;

            if (position < 0) {
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }

            // Scale the page down (between MIN_SCALE and 1)
            view.setScaleX(scaleFactor);
            // At scaleFactor 0.9 the alpha below is 0.7 + 0.05 / 0.15 * 0.3 = 0.8.
            view.setScaleY(scaleFactor);

            // Fade the page relative to its size; a page that never shrinks stays opaque.
            view.setAlpha(MIN_SCALE == 1f ? 1f : MIN_ALPHA +
                    (scaleFactor - MIN_SCALE) /
                            (1 - MIN_SCALE) * (1 - MIN_ALPHA));

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(MIN_ALPHA);
            view.setTranslationX(-horizontalMargin + verticalMargin / 2);
        }
    }
}
