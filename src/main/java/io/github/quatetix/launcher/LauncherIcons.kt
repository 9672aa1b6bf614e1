/*
 * Renders any drawable into a square bitmap with rounded corners. Adaptive icons are drawn layer
 * by layer across the whole square. Other drawables are centred at a reduced scale over a light
 * surface colour. The intermediate bitmap is then painted through a shader into a rounded
 * rectangle. drawIcon sets a drawable's bounds only for the duration of one draw, so callers'
 * drawables keep their bounds.
 */
package io.github.quatetix.launcher

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.toArgb

/**
 * Compose's Int overload is a percentage, so corners are 24 percent of the smaller side, the same
 * ratio renderLauncherIcon uses for its bitmap corners.
 */
val LauncherIconShape = RoundedCornerShape(24)

fun renderLauncherIcon(
    drawable: Drawable,
    size: Int,
): Bitmap {
    // Throws IllegalArgumentException for 0, negative or over-large sizes before any bitmap is
    // allocated.
    require(size in 1..1024)
    val source = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    try {
        val canvas = Canvas(source)
        if (drawable is AdaptiveIconDrawable) {
            // setBounds mutates the shared drawable, so its bounds are copied here and restored in
            // finally even if a layer's draw throws.
            val original = Rect(drawable.bounds)
            try {
                drawable.setBounds(0, 0, size, size)
                drawable.background?.draw(canvas)
                drawable.foreground?.draw(canvas)
            } finally {
                drawable.bounds = original
            }
        } else {
            // Non-adaptive icons get an opaque backdrop, so transparent areas do not stay
            // see-through.
            canvas.drawColor(AuroraTokens.lightSurface.toArgb())
            val targetSize = size * 0.84f
            val width = drawable.intrinsicWidth.takeIf { it > 0 }
                ?: 1
            val height = drawable.intrinsicHeight.takeIf { it > 0 }
                ?: 1
            // Scales the longer side to 84 percent of size. For example, size 100 and intrinsic
            // 48x24 give scale 1.75, an 84x42 icon, left 8 and top 29. A missing intrinsic size (0
            // or -1) counts as 1.
            val scale = targetSize / maxOf(width, height)
            val iconWidth = width * scale
            val iconHeight = height * scale
            val left = (size - iconWidth) / 2f
            val top = (size - iconHeight) / 2f
            drawIcon(
                canvas = canvas,
                drawable = drawable,
                bounds = Rect(
                    left.toInt(),
                    top.toInt(),
                    (left + iconWidth).toInt(),
                    (top + iconHeight).toInt(),
                ),
            )
        }

        // The shader samples source, so source must stay unrecycled until drawRoundRect has run.
        // Only rounded escapes, and source is recycled in finally on success or failure.
        val rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(
            Paint.ANTI_ALIAS_FLAG or
                Paint.FILTER_BITMAP_FLAG,
        )
        paint.shader = BitmapShader(
            source,
            Shader.TileMode.CLAMP,
            Shader.TileMode.CLAMP,
        )
        Canvas(rounded).drawRoundRect(
            RectF(0f, 0f, size.toFloat(), size.toFloat()),
            size * 0.24f,
            size * 0.24f,
            paint,
        )
        return rounded
    } finally {
        source.recycle()
    }
}

fun drawIcon(
    canvas: Canvas,
    drawable: Drawable,
    bounds: Rect,
) {
    // The bounds are copied rather than referenced, because assigning bounds updates the
    // drawable's own Rect.
    val original = Rect(drawable.bounds)
    try {
        drawable.bounds = bounds
        drawable.draw(canvas)
    } finally {
        drawable.bounds = original
    }
}
