// Host fix for Robolectric 4.18.1 on SDK 35: its WallpaperManager shadow names this SDK 36 class in
// its method signatures, so WallpaperManager cannot load without it. Nothing constructs or reads it.
package android.app.wallpaper

class WallpaperDescription
