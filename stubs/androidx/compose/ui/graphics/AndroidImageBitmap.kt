// Stand-in for Compose UI's Android-only Bitmap <-> ImageBitmap conversions (asImageBitmap() on
// android.graphics.Bitmap, ImageBitmap.asAndroidBitmap()). Here an ImageBitmap is Skia-backed, so the
// pixels are copied across (non-premultiplied ARGB both ways).
@file:JvmName("AndroidImageBitmapStub")

package androidx.compose.ui.graphics

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

// An ARGB int stored little-endian is the byte sequence B, G, R, A, which is Skia's BGRA_8888.
private fun pixelInfo(width: Int, height: Int) =
    ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)

fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
    bytes.asIntBuffer().put(pixels)
    val bitmap = org.jetbrains.skia.Bitmap()
    bitmap.allocPixels(pixelInfo(width, height))
    bitmap.installPixels(bytes.array())
    bitmap.setImmutable()
    return bitmap.asComposeImageBitmap()
}

fun ImageBitmap.asAndroidBitmap(): android.graphics.Bitmap {
    val bytes = checkNotNull(asSkiaBitmap().readPixels(pixelInfo(width, height), width * 4, 0, 0)) {
        "ImageBitmap pixels could not be read"
    }
    val pixels = IntArray(width * height)
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels)
    return android.graphics.Bitmap.createBitmap(pixels, width, height, android.graphics.Bitmap.Config.ARGB_8888)
}
