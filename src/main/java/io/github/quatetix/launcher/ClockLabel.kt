package io.github.quatetix.launcher

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.widget.TextClock
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import java.text.DateFormat
import java.text.SimpleDateFormat
import kotlin.math.roundToInt

/**
 * Android's localized pattern with year widths normalised: unquoted year runs other than "yy"
 * that are shorter than four letters become "yyyy". Quoted literals are left untouched.
 */
fun nativeClockDatePattern(pattern: String): String {
    val out = StringBuilder()
    var quoted = false
    var i = 0
    while (i < pattern.length) {
        val c = pattern[i]
        if (c == '\'') {
            out.append(c)
            // A doubled quote is an escaped literal apostrophe, so it is copied through and the
            // quoted state does not flip.
            if (i + 1 < pattern.length && pattern[i + 1] == '\'') {
                out.append(c)
                i += 2
            } else {
                // A single quote opens or closes a literal, and year letters inside a literal are
                // copied unchanged.
                quoted = !quoted
                i++
            }
            continue
        }
        if (c == 'y' && !quoted) {
            var end = i + 1
            while (end < pattern.length && pattern[end] == 'y') end++
            val run = pattern.substring(i, end)
            // Year runs of one or three letters widen to "yyyy", so "y" and "yyy" both print a
            // four-digit year; "yy" and runs of four or more are kept as written.
            out.append(if (run.length < 4 && run.length != 2) "yyyy" else run)
            i = end
            continue
        }
        out.append(c)
        i++
    }
    return out.toString()
}

/**
 * Native [LauncherTextClock] leaf showing the time, the date or the weekday, depending on [kind].
 */
@Composable
fun ClockLabel(
    kind: String,
    size: Float,
    line: Float,
    color: Color,
    weight: Int = 400,
) {
    val configuration = LocalConfiguration.current
    // The locale's medium date pattern keeps month names and separators localized; a best-fit
    // "yMMMd" pattern is the fallback when no pattern is available.
    val locale = configuration.locales[0]
    val mediumDate = DateFormat.getDateInstance(DateFormat.MEDIUM, locale) as? SimpleDateFormat
    // A non-SimpleDateFormat instance yields null here, which selects the best-fit pattern
    // instead.
    val datePattern = mediumDate?.toPattern() ?: android.text.format.DateFormat.getBestDateTimePattern(locale, "yMMMd")
    val normalized = nativeClockDatePattern(datePattern)
    val pattern12Hour = when (kind) {
        "weekday" -> "EEEE"
        "date" -> normalized
        else -> android.text.format.DateFormat.getBestDateTimePattern(locale, "hm")
    }
    // Only "time" needs a separate 24-hour pattern; date and weekday use the same pattern in both
    // modes.
    val pattern24Hour = if (kind == "time") android.text.format.DateFormat.getBestDateTimePattern(locale, "Hm") else pattern12Hour
    AndroidView(
        factory = { context ->
            LauncherTextClock(context).apply {
                // The view tag and the Compose test tag both carry the kind, so either can be used
                // to find the label.
                tag = "clock-$kind"
                includeFontPadding = false
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
                setPadding(0, 0, 0, 0)
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("clock-$kind"),
        update = { view ->
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            view.setLineHeight(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, line, view.resources.displayMetrics).roundToInt())
            view.typeface = Typeface.create(Typeface.DEFAULT, weight, false)
            view.setTextColor(color.toArgb())
            view.isAllCaps = kind == "weekday"
            view.setFormat12Hour(pattern12Hour)
            view.setFormat24Hour(pattern24Hour)
        },
    )
}

/**
 * The platform's TextClock that [ClockLabel] hosts: it follows the device's clock and its 12/24-hour
 * setting, formatting each tick with the pattern set for the current mode.
 */
class LauncherTextClock(context: Context) : TextClock(context)
