// Stand-in for androidx.activity.result.contract (ActivityResultContract and the StartActivityForResult
// and PickVisualMedia contracts), an Android-only library no registry here serves. Only the members
// this project calls.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest

/** Turns an input into the Intent to start, and the started activity's answer into an output. */
abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

class ActivityResultContracts private constructor() {
    /** Starts the given Intent as it is and hands back code and data unchanged. */
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun createIntent(context: Context, input: Intent) = input
        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }

    /** Opens the system photo picker (a content chooser before Android 13); the result is the chosen Uri or null. */
    open class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        sealed interface VisualMediaType {
            val mimeType: String
        }

        object ImageOnly : VisualMediaType {
            override val mimeType = "image/*"
        }

        override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent =
            if (Build.VERSION.SDK_INT >= 33) {
                Intent(MediaStore.ACTION_PICK_IMAGES).setType(input.mediaType.mimeType)
            } else {
                Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(input.mediaType.mimeType)
            }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent.takeIf { resultCode == Activity.RESULT_OK }?.let { it.data ?: it.clipData?.takeIf { c -> c.itemCount > 0 }?.getItemAt(0)?.uri }
    }
}
