// Stand-in for androidx.activity.ComponentActivity and androidx.activity.viewModels, an Android-only
// library no registry here serves. Only the members this project calls, doing the real work: ViewModels
// kept in a ViewModelStore (kept across recreation, cleared when the activity is destroyed for good),
// activity-result launches over startActivityForResult/onActivityResult, and Back sent through a
// navigation-event dispatcher to the innermost enabled BackHandler (or Compose dialog), else to the
// platform's default.
package androidx.activity

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.compose.ComposeScreen
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigationevent.DirectNavigationEventInput
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwner
import androidx.navigationevent.OnBackCompletedFallback
import kotlin.reflect.KClass

open class ComponentActivity : Activity(), ViewModelStoreOwner, NavigationEventDispatcherOwner {
    private var store: ViewModelStore? = null

    override val viewModelStore: ViewModelStore
        get() = store ?: ViewModelStore().also { store = it }

    /** The store survives a configuration change as the non-configuration instance. */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (store == null) store = lastNonConfigurationInstance as? ViewModelStore
        super.onCreate(savedInstanceState)
    }

    private val factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
            val type = modelClass.java
            return if (AndroidViewModel::class.java.isAssignableFrom(type)) {
                type.getConstructor(Application::class.java).newInstance(application)
            } else {
                type.getDeclaredConstructor().newInstance()
            }
        }
    }

    @PublishedApi
    internal fun <VM : ViewModel> viewModel(kind: KClass<VM>): VM =
        ViewModelProvider.create(viewModelStore, factory).get(kind)

    private val backInput = DirectNavigationEventInput()

    override val navigationEventDispatcher: NavigationEventDispatcher =
        NavigationEventDispatcher(OnBackCompletedFallback { defaultBack() }).also { it.addInput(backInput) }

    @Suppress("DEPRECATION")
    private fun defaultBack() = super.onBackPressed()

    @Deprecated("Back goes to the innermost enabled BackHandler, else to the platform default")
    override fun onBackPressed() = backInput.backCompleted()

    private val launches = HashMap<Int, (Int, Intent?) -> Unit>()
    // Registration happens in the same order on every creation, so a recreated activity still gets
    // the results its predecessor asked for.
    private var nextRequest = FIRST_REQUEST

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: (O) -> Unit,
    ): ActivityResultLauncher<I> {
        val request = nextRequest++
        launches[request] = { resultCode, data -> callback(contract.parseResult(resultCode, data)) }
        return ActivityResultLauncher { input -> startActivityForResult(contract.createIntent(this, input), request) }
    }

    @Deprecated("Use registerForActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val deliver = launches[requestCode]
        @Suppress("DEPRECATION")
        if (deliver != null) deliver(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }

    internal var screen: ComposeScreen? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        screen?.configuration = Configuration(newConfig)
    }

    override fun onRetainNonConfigurationInstance(): Any? = store

    override fun onDestroy() {
        super.onDestroy()
        screen?.close()
        screen = null
        if (!isChangingConfigurations) store?.clear()
    }

    private companion object {
        const val FIRST_REQUEST = 0xAC00
    }
}

/** The activity's ViewModel of type [VM], created on first use and kept while the activity lives. */
inline fun <reified VM : ViewModel> ComponentActivity.viewModels(): Lazy<VM> =
    lazy(LazyThreadSafetyMode.NONE) { viewModel(VM::class) }
