// Stand-in for androidx.lifecycle.AndroidViewModel (Android-only, not in lifecycle-viewmodel-desktop):
// a ViewModel that knows its Application. ComponentActivity's viewModels() builds it with the
// activity's application.
package androidx.lifecycle

import android.app.Application

open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> getApplication(): T = application as T
}
