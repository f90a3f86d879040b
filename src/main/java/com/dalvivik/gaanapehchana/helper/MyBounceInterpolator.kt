/*
 * Maps animation time t to 1 − e^(−t/amplitude)·cos(frequency·t), a damped oscillation that starts
 * at 0 and settles toward 1.
 */
package com.dalvivik.gaanapehchana.helper

import android.view.animation.Interpolator

/**
 * Custom interpolator for Bounce Animation
 */
class MyBounceInterpolator (var amplitude: Double = 1.0, var frequency: Double = 10.0) : Interpolator {

    override fun getInterpolation(time: Float): Float {
        return (-1.0 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1).toFloat()
    }

}
