// Stand-in for androidx.activity.result (ActivityResult, ActivityResultLauncher, PickVisualMediaRequest),
// an Android-only library no registry here serves. Only the members this project calls.
package androidx.activity.result

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts

/** What a started activity handed back: its result code and its data intent. */
class ActivityResult(val resultCode: Int, val data: Intent?) {
    override fun toString() = "ActivityResult{resultCode=$resultCode, data=$data}"
}

/** Starts the activity registered with ComponentActivity.registerForActivityResult. */
class ActivityResultLauncher<I> internal constructor(private val start: (I) -> Unit) {
    fun launch(input: I) = start(input)
}

/** What the photo picker should offer. */
class PickVisualMediaRequest(val mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType)
