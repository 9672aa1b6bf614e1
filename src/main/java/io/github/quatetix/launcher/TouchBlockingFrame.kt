package io.github.quatetix.launcher

import android.app.Activity
import android.view.MotionEvent
import android.widget.FrameLayout

// Swallows all touches so the preview widget can't be interacted with
class TouchBlockingFrame(activity: Activity) : FrameLayout(activity) {
    /**
     * Intercepting stops touches reaching child views; handling them here stops them reaching the
     * parent.
     */
    override fun onInterceptTouchEvent(event: MotionEvent) = true
    override fun onTouchEvent(event: MotionEvent) = true
}
