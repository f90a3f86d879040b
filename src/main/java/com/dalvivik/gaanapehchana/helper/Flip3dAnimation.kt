package com.dalvivik.gaanapehchana.helper

import android.graphics.Camera
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Rotates a view about its vertical axis through (centerX, centerY), from start to end degrees.
 */
class Flip3dAnimation(
        private val start: Float,
        private val end: Float,
        private val centerX: Float,
        private val centerY: Float
) : Animation() {

    private var camera: Camera? = null

    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
        camera = Camera()
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val camera = camera ?: return
        val degrees = start + (end - start) * interpolatedTime
        val matrix = t.matrix
        camera.save()
        camera.rotateY(degrees)
        camera.getMatrix(matrix)
        camera.restore()
        // Rotate about the given centre rather than the view's top-left corner.
        matrix.preTranslate(-centerX, -centerY)
        matrix.postTranslate(centerX, centerY)
    }
}
