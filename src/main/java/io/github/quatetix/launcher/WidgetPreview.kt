/*
 * Carries a widget preview as optional remote views, a layout flag and a bitmap.
 */
package io.github.quatetix.launcher

import android.graphics.Bitmap
import android.widget.RemoteViews

data class WidgetPreview(
    val remote: RemoteViews? = null,
    val layout: Boolean = false,
    val image: Bitmap? = null
)
