/*
 * Fades a view in or out by running an AlphaAnimation on it and passing the caller's listener on.
 * Both directions keep the end alpha after the run through fillAfter and set the view's visibility
 * before the animation starts. The two-argument fadeIn uses 500 ms, and fadeOut always lasts 500
 * ms.
 */
package cn.sylatec.medicinehelper.common.util

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

class FadeAnimationHelper {

    companion object {

        @JvmStatic
        fun fadeIn(target: View, animationListener: Animation.AnimationListener) {
            fadeIn(target, 500L, animationListener)
        }

        @JvmStatic
        fun fadeIn(target: View, duration: Long, animationListener: Animation.AnimationListener) {
            val animation = AlphaAnimation(0f, 1f)
            animation.duration = duration
            animation.fillAfter = true
            // The target is made VISIBLE here so that it shows once the fade-in runs.
            target.visibility = View.VISIBLE
            animation.setAnimationListener(animationListener)
            target.startAnimation(animation)
        }

        @JvmStatic
        fun fadeOut(target: View, animationListener: Animation.AnimationListener) {
            val animation = AlphaAnimation(1f, 0f)
            animation.duration = 500L
            animation.fillAfter = true
            // The visibility is set to INVISIBLE before the 1-to-0 fade starts, and fillAfter
            // holds the final alpha of 0.
            target.visibility = View.INVISIBLE
            animation.setAnimationListener(animationListener)
            target.startAnimation(animation)
        }

    }

}
