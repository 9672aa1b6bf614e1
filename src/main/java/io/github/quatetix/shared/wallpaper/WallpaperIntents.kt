/*
 * Builds intents for changing the wallpaper and reads the current home wallpaper id. The photo
 * path validates the URI, its MIME type and device policy, throwing before it asks
 * WallpaperManager for a crop-and-set intent.
 */
package io.github.quatetix.shared.wallpaper

import android.app.WallpaperManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri

fun photoWallpaperIntent(context: Context, uri: Uri): Intent {
    // Only content URIs pass; a file URI throws IllegalArgumentException.
    require(uri.scheme == "content") { "Choose a local photo using the photo picker." }
    val type = context.contentResolver.getType(uri)
    // A null MIME type fails here too.
    require(type != null && type.startsWith("image/")) { "Choose a supported image, not a video." }
    val wallpaperManager = WallpaperManager.getInstance(context)
    check(wallpaperManager.isWallpaperSupported && wallpaperManager.isSetWallpaperAllowed) {
        "Changing wallpaper is disabled on this device or profile."
    }
    // The crop activity needs read access to the picked photo.
    return wallpaperManager.getCropAndSetWallpaperIntent(uri).apply {
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Grant flags also cover URIs in the clip data, so the photo is attached there.
        clipData = ClipData.newUri(context.contentResolver, "Wallpaper photo", uri)
    }
}

fun wallpaperSettingsIntent(): Intent =
    Intent(Intent.ACTION_SET_WALLPAPER)

fun currentHomeWallpaperId(context: Context): Int? =
    try {
        // Any exception becomes -1, and takeIf maps every negative id to null.
        WallpaperManager.getInstance(context).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
    } catch (e: Exception) {
        -1
    }.takeIf { it >= 0 }
