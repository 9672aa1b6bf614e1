/*
 * Holds the launcher's state in one StateFlow of LauncherState. Every Home or dock edit goes
 * through update, which arranges the new preferences, saves them and only then publishes them, or
 * else reports an error. refresh discovers the launchable activities of every profile on the IO
 * dispatcher, renders and caches their icons, and seeds a first layout. Package callbacks bump an
 * icon revision, prune removed packages, and trigger another refresh. Recent launches change an
 * in-memory list at once and reach storage through a conflated channel drained by one coroutine.
 * The top-level helpers work on app ids of the form "serial:flattened component".
 */
package io.github.quatetix.launcher

import android.content.ComponentName
import java.text.Normalizer
import java.util.Locale
import kotlin.text.Regex
import android.app.Application
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.LauncherApps
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.Collator
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Accepts only ids of at most 1024 characters with a non-negative number before the first colon
 * and a parsable component after it. "10:com.example/.Main" passes. "-1:…" fails, and so does an
 * id without a colon, whose component part is empty.
 */
internal fun validAppId(id: String): Boolean =
    id.length <= 1024 &&
        id.substringBefore(':').toLongOrNull()?.let { it >= 0L } == true &&
        ComponentName.unflattenFromString(id.substringAfter(':', "")) != null

/**
 * Moves id to the front, drops its older copy so no duplicates form, and keeps at most 64 entries.
 * For example, [a,b,c] launching b gives [b,a,c].
 */
fun rememberLaunch(ids: List<String>, id: String): List<String> =
    (listOf(id) + ids.filterNot { it == id }).take(64)

/**
 * The trailing colon in the prefix stops serial 1 from matching ids of serial 10. Ids whose
 * component cannot be parsed are kept.
 */
fun recentWithoutPackage(ids: List<String>, serial: Long, packageName: String): List<String> =
    ids.filterNot { id ->
        id.startsWith("$serial:") &&
            ComponentName.unflattenFromString(id.substringAfter(':'))?.packageName == packageName
    }

private val combiningMarks = Regex("\\p{M}+")
private val whitespace = Regex("\\s+")

/**
 * NFD splits accented letters into a base letter plus combining marks, which are then stripped.
 * Locale.ROOT keeps lowercasing independent of the device language. For example, "Café" becomes
 * "cafe".
 */
fun normalized(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD)
    .replace(combiningMarks, "")
    .lowercase(Locale.ROOT)

/**
 * A blank query returns the same list.
 */
fun searchApps(apps: List<AppEntry>, query: String): List<AppEntry> {
    if (query.isBlank()) return apps
    // The query is normalized like labels are. Splitting on whitespace and dropping empty pieces
    // means leading, trailing or repeated spaces add no terms.
    val terms = normalized(query.trim()).split(whitespace).filter(String::isNotEmpty)
    // The terms are ANDed as substrings in any order, so "ma ca" matches text containing both "ca"
    // and "ma".
    return apps.filter { app -> terms.all(app.searchText::contains) }
}

/**
 * Output follows the order of ids. Ids with no matching app are skipped, and a repeated id yields
 * the app twice. If two apps share an id, associateBy keeps the last one.
 */
fun orderedApps(apps: List<AppEntry>, ids: List<String>): List<AppEntry> {
    val map = apps.associateBy(AppEntry::id)
    return ids.mapNotNull(map::get)
}

fun withoutPackage(
    preferences: LauncherPreferences,
    serial: Long,
    packageName: String,
): LauncherPreferences {
    // Keeps every key not starting with this serial's prefix and every key whose component fails
    // to parse. Only entries of this user and package are removed.
    fun keep(id: String): Boolean = !id.startsWith("$serial:") ||
        ComponentName.unflattenFromString(id.substringAfter(':'))?.packageName != packageName
    // Folders stay in place even when emptied; only their app lists shrink.
    return preferences.copy(
        home = preferences.home.filter(::keep),
        dock = preferences.dock.filter(::keep),
        folders = preferences.folders.map { folder -> folder.copy(apps = folder.apps.filter(::keep)) },
        positions = preferences.positions.filter { keep(it.key) },
    )
}


class LauncherModel @JvmOverloads constructor(
    application: Application,
    internal val store: PreferenceStore =
        PreferenceStore(application.getSharedPreferences("launcher", Context.MODE_PRIVATE)),
) : AndroidViewModel(application) {
    private val launcher = application.getSystemService(LauncherApps::class.java)!!
    private val users = application.getSystemService(UserManager::class.java)!!

    /**
     * Saved preferences, the recent list and the badge switch are read synchronously during
     * construction, so the first emitted state already has them.
     */
    private val mutable = MutableStateFlow(
        LauncherState(
            preferences = store.read(),
            recent = store.recent(),
            badgesEnabled = store.badgesEnabled(),
        ),
    )
    val state = mutable.asStateFlow()
    /**
     * refreshing and refreshAgain make overlapping refresh calls collapse into at most one rerun.
     */
    private var refreshing = false
    private var refreshAgain = false
    /**
     * This is the newest recent list, already queued for saving. state.recent catches up only in
     * returnedHome.
     */
    private var nextRecent = mutable.value.recent

    // Writes run one at a time; only the newest pending list is kept.
    private val recentWrites = Channel<List<String>>(Channel.CONFLATED)

    private var badgesVisible = false
    private var counts = emptyMap<String, Int>()
    /**
     * On each new count map, apps are rebadged. The state is replaced only when a badge value
     * actually changed.
     */
    private val badges = LauncherBadges(application, viewModelScope, {
        counts = it
        mutable.value = mutable.value.let { current ->
            val badgedApps = badged(current.apps)
            if (badgedApps == current.apps) current else current.copy(apps = badgedApps)
        }
    })

    private val callback = object : LauncherApps.Callback() {
        override fun onPackageAdded(packageName: String, user: UserHandle) = appsChanged()
        override fun onPackageChanged(packageName: String, user: UserHandle) = appsChanged()

        // Order matters: the layout is pruned, the recent list is saved without the package and
        // then published, and finally the app list is rediscovered. A negative serial skips the
        // layout change.
        override fun onPackageRemoved(packageName: String, user: UserHandle) {
            val serial = users.getSerialNumberForUser(user)
            if (serial >= 0L) update { withoutPackage(it, serial, packageName) }
            saveRecent(recentWithoutPackage(nextRecent, serial, packageName))
            returnedHome()
            appsChanged()
        }

        override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) =
            appsChanged()

        override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) =
            appsChanged()
    }
    /**
     * Volatile because discoverApps reads it off the main thread while callbacks increment it.
     */
    @Volatile
    private var iconRevision = 0
    private var cachedIconRevision = -1
    private var cachedDensity = 0
    /**
     * Icons are keyed by app id and are valid only for one icon revision and screen density.
     */
    private val iconCache = linkedMapOf<String, ImageBitmap>()

    init {
        // A problem found while reading the store shows as the initial error.
        mutable.value = mutable.value.copy(error = store.problem)
        viewModelScope.launch {
            // One consumer serializes writes. The loop ends when onCleared closes the channel. A
            // failed save only sets an error, and later lists are still written.
            for (ids in recentWrites) {
                val saved = withContext(Dispatchers.IO, WriteRecent(this@LauncherModel, ids))
                if (!saved) {
                    mutable.value = mutable.value.copy(
                        error = "Recent apps could not be saved. Check available storage.",
                    )
                }
            }
        }
        // The callback is registered before the first refresh, so package changes during discovery
        // trigger a replayed refresh.
        launcher.registerCallback(callback)
        refresh()
    }

    /**
     * The badge is 0 when badges are off, for work or paused apps, and for packages absent from
     * counts.
     */
    private fun badged(apps: List<AppEntry>) = apps.map {
        val count = if (mutable.value.badgesEnabled && !it.work && !it.paused) {
            counts[it.component.packageName] ?: 0
        } else 0
        it.copy(badge = count)
    }

    fun badgesVisible(visible: Boolean) {
        badgesVisible = visible
        // Counting runs only while badges are both shown and enabled.
        badges.active(visible && mutable.value.badgesEnabled)
    }

    fun badgesEnabled(enabled: Boolean) {
        store.badgesEnabled(enabled)
        // This must come before the next line, because badged reads badgesEnabled from the current
        // state.
        mutable.value = mutable.value.copy(badgesEnabled = enabled)
        mutable.value = mutable.value.copy(apps = badged(mutable.value.apps))
        badges.active(enabled && badgesVisible)
    }

    private fun appsChanged() {
        // The bump makes the next discovery discard every cached icon, so changed packages get
        // fresh icons.
        iconRevision++
        badges.refresh()
        refresh()
    }

    fun refresh() {
        // A refresh requested while one is running is replayed once it finishes.
        if (refreshing) {
            refreshAgain = true
            return
        }
        refreshing = true
        viewModelScope.launch {
            try {
                val (apps, partial) = withContext(Dispatchers.IO, DiscoverApps(this@LauncherModel))
                val current = mutable.value.preferences
                // The layout is seeded only once and only when some app was found. An empty
                // discovery leaves it uninitialized for a later attempt.
                val prefs = if (!current.initialized && apps.isNotEmpty()) {
                    val seeded = seed(apps, current)
                    // A failed write throws IllegalStateException, which the generic catch below
                    // turns into this message without publishing the seeded layout.
                    check(store.write(seeded)) {
                        "Home screen could not be saved. Check available storage."
                    }
                    seeded
                } else current
                val roleManager = getApplication<Application>()
                    .getSystemService(RoleManager::class.java)!!
                mutable.value = mutable.value.copy(
                    apps = badged(apps),
                    preferences = prefs,
                    loading = false,
                    error = if (partial) "Some profile apps are unavailable. Unlock the profile and refresh apps."
                    else mutable.value.error,
                    defaultHome = roleManager.isRoleHeld(RoleManager.ROLE_HOME),
                )
            } catch (e: SecurityException) {
                mutable.value = mutable.value.copy(
                    loading = false,
                    error = "A profile is unavailable. Unlock it and reopen Aurora.",
                )
            } catch (e: Exception) {
                mutable.value = mutable.value.copy(
                    loading = false,
                    error = e.message ?: "Apps could not be loaded. Try again.",
                )
            } finally {
                // This runs on success, failure or cancellation. Any number of requests made
                // meanwhile produce exactly one more refresh.
                refreshing = false
                if (refreshAgain) {
                    refreshAgain = false
                    refresh()
                }
            }
        }
    }

    /**
     * Returns the apps sorted by label and whether any profile threw SecurityException.
     */
    internal fun discoverApps(): Pair<List<AppEntry>, Boolean> {
        val context = getApplication<Application>()
        val density = context.resources.displayMetrics.densityDpi
        // 64 dp in pixels; for example, density 2.625 gives 168.
        val size = (64 * context.resources.displayMetrics.density).toInt()
        // The revision is read once, so a bump during this run clears the cache on the next run
        // instead.
        val revision = iconRevision
        if (cachedIconRevision != revision || cachedDensity != density) {
            iconCache.clear()
            cachedIconRevision = revision
            cachedDensity = density
        }
        var unavailable = false
        val discovered = launcher.profiles.flatMap { user ->
            try {
                val serial = users.getSerialNumberForUser(user)
                // Profiles with a negative serial are skipped without marking the result partial.
                if (serial < 0) return@flatMap emptyList()
                // Any profile other than the process's own user counts as work.
                val work = user != Process.myUserHandle()
                val paused = users.isQuietModeEnabled(user)
                launcher.getActivityList(null, user)
                    .filterNot { it.componentName.packageName == context.packageName }
                    .map { activity ->
                        val flatComponent = activity.componentName.flattenToString()
                        val id = "$serial:$flatComponent"
                        // A failed render leaves icon null and is not cached, so it is retried on
                        // the next discovery.
                        val icon = iconCache[id]
                            ?: runCatching {
                                val source = activity.getIcon(density)
                                val normalized = renderLauncherIcon(source, size)
                                normalized.density = density
                                val launcherSource = BitmapDrawable(context.resources, normalized)
                                val badgedIcon = context.packageManager
                                    .getUserBadgedIcon(launcherSource, user)
                                // When the same drawable comes back, the normalized bitmap itself
                                // is cached. Otherwise the badged drawable is flattened into a new
                                // bitmap and the normalized one is recycled after drawing.
                                if (badgedIcon === launcherSource) {
                                    normalized.asImageBitmap()
                                } else {
                                    try {
                                        // The profile badge came back as a new drawable; flatten it at icon size.
                                        val bitmap = Bitmap.createBitmap(
                                            size,
                                            size,
                                            Bitmap.Config.ARGB_8888,
                                        )
                                        val bounds = Rect(0, 0, size, size)
                                        drawIcon(Canvas(bitmap), badgedIcon, bounds)
                                        bitmap.asImageBitmap()
                                    } finally {
                                        normalized.recycle()
                                    }
                                }
                            }.getOrNull()?.also { iconCache[id] = it }
                        AppEntry(
                            id = id,
                            label = activity.label.toString(),
                            component = activity.componentName,
                            user = user,
                            work = work,
                            paused = paused,
                            icon = icon,
                            category = libraryCategory(
                                activity.applicationInfo.category,
                                activity.componentName.packageName,
                            ),
                        )
                    }
            } catch (e: SecurityException) {
                unavailable = true
                emptyList()
            }
        }.distinctBy { it.id }
        // Icons for apps not seen in this run are evicted, including those from profiles that
        // threw SecurityException.
        iconCache.keys.retainAll(discovered.mapTo(HashSet()) { it.id })
        val collator = Collator.getInstance()
        return discovered
            .sortedWith { a, b ->
                collator.compare(a.label, b.label).takeIf { it != 0 } ?: a.id.compareTo(b.id)
            } to unavailable
    }

    private fun seed(apps: List<AppEntry>, preferences: LauncherPreferences): LauncherPreferences {
        // Seeding uses personal apps only.
        val personal = apps.filterNot { it.work }
        val dock = mutableListOf<String>()
        // Each group adds at most one app, the first whose normalized package name contains any of
        // its terms, giving a dock of at most four.
        listOf(
            listOf("dialer", "phone"),
            listOf("messaging", "messages"),
            listOf("browser", "chrome", "vanadium"),
            listOf("camera"),
        ).forEach { terms ->
            personal.firstOrNull {
                it.id !in dock && terms.any { term ->
                    normalized(it.component.packageName).contains(term)
                }
            }?.let { dock += it.id }
        }
        val home = mutableListOf<String>()
        // Each term adds at most one app not already in the dock or on Home, matched against the
        // raw package name.
        listOf(
            "io.github.quatetix.tasks",
            "io.github.quatetix.mail",
            "calendar",
            "contacts",
            "documentsui",
            "settings",
            "calculator",
            "gallery",
        ).forEach { term ->
            personal.firstOrNull {
                it.id !in dock && it.id !in home && it.component.packageName.contains(term)
            }?.let { home += it.id }
        }
        val builtins = listOf(BuiltinEntry("clock", preferences.columns), BuiltinEntry("search", preferences.columns))
        // Clock and search lead Home. Positions are cleared before arranged().
        return preferences.copy(
            initialized = true,
            home = builtins.map { it.key } + home,
            dock = dock,
            positions = emptyList(),
            builtins = builtins,
        ).arranged()
    }

    internal fun update(change: (LauncherPreferences) -> LauncherPreferences): Boolean {
        val next = try {
            // Any exception, including failed require and first calls inside change, becomes a
            // user-facing error and nothing is saved.
            change(mutable.value.preferences).arranged()
        } catch (error: Exception) {
            report(error.message ?: "This change does not fit on Home.")
            return false
        }
        // The layout is saved before it is published, so the state never shows a layout that
        // failed to save.
        if (!store.write(next)) {
            report(store.problem ?: "Home screen could not be saved. Check available storage.")
            return false
        }
        // A successful edit also clears any previous error.
        mutable.value = mutable.value.copy(preferences = next, error = null)
        return true
    }

    fun report(message: String) {
        mutable.value = mutable.value.copy(error = message)
    }

    fun setTheme(theme: String) {
        // Unknown themes are ignored without an error.
        if (theme in listOf("system", "light", "dark")) update { it.copy(theme = theme) }
    }

    fun setColumns(value: Int) {
        // Only 4 or 5 columns are accepted. The current value is skipped, which avoids a needless
        // write.
        if (value in 4..5 && value != state.value.preferences.columns) {
            update { it.withColumns(value) }
        }
    }

    fun setWallpaper(value: Boolean) {
        update { it.copy(wallpaper = value) }
    }

    fun observeWallpaper(id: Int?) {
        // A null or negative id is ignored.
        if (id == null || id < 0) return
        val previous = store.wallpaperId()
        val changedByUser = previous != null && previous != id
        // A first observation, or an unchanged id, just records the id. A changed id turns the
        // wallpaper preference on, and the id is remembered only if that save succeeded. For
        // example, stored 7, observed 9 and wallpaper off saves true, then stores 9.
        if (!changedByUser || state.value.preferences.wallpaper || update { it.copy(wallpaper = true) }) {
            store.rememberWallpaperId(id)
        }
    }

    fun pin(app: AppEntry, dock: Boolean) = pinKey(app.id, dock)

    fun pinKey(key: String, dock: Boolean) {
        // The dock holds four items unless the key is already docked. Widgets are never docked.
        update { preferences ->
            require(!dock || (!key.isHomeWidget() && (key in preferences.dock || preferences.dock.size < 4))) {
                "The dock has four items. Remove one first; widgets belong on Home."
            }
            // detach removes the key from every place first, so pinning moves it instead of
            // duplicating it. It is appended at the end.
            val base = preferences.detach(key)
            if (dock) base.copy(dock = base.dock + key) else base.copy(home = base.home + key)
        }
    }

    fun remove(app: AppEntry) = removeShortcut(app.id)

    fun removeShortcut(key: String) {
        update { preferences ->
            require(!key.isHomeWidget() && !key.startsWith("folder:")) { "Use this item's own removal controls." }
            preferences.detach(key)
        }
    }

    /**
     * Shifts the app by delta in every list containing it, clamped to the list. For example,
     * [a,b,c] moving a by +5 gives [b,c,a].
     */
    fun move(app: AppEntry, delta: Int) {
        update { preferences ->
            fun List<String>.reorder() =
                indexOf(app.id).takeIf { it >= 0 }?.let { index ->
                    val target = (index + delta).coerceIn(0, lastIndex)
                    toMutableList().apply { removeAt(index); add(target, app.id) }
                } ?: this
            preferences.copy(
                home = preferences.home.reorder(),
                dock = preferences.dock.reorder(),
                folders = preferences.folders.map { folder ->
                    folder.copy(apps = folder.apps.reorder())
                },
                positions = if (app.id in preferences.home) emptyList() else preferences.positions,
            )
        }
    }

    fun drop(key: String, page: Int, column: Int, row: Int) {
        update { it.place(key, page, column, row) }
    }

    fun dockDrop(key: String, index: Int) {
        update { preferences ->
            require(!key.isHomeWidget()) { "Widgets belong on Home." }
            val wasDocked = key in preferences.dock
            val base = preferences.detach(key)
            // The limit is checked after detach, so reordering within a full dock still works.
            require(wasDocked || base.dock.size < 4) { "The dock has four items. Move one out first." }
            val next = base.dock.toMutableList()
            // The index is clamped. For example, dock [a,b,c,d] dropping a at 9 gives [b,c,d,a].
            next.add(index.coerceIn(0, next.size), key)
            base.copy(dock = next)
        }
    }

    fun folderDrop(key: String, target: String): Boolean {
        return update { it.addToFolder(key, target) }
    }

    fun reorderFolder(id: String, key: String, target: String): Boolean {
        return update { it.reorderFolder(id, key, target) }
    }

    fun addAppsToFolder(
        keys: List<String>,
        target: String?,
        name: String = "Folder",
        page: Int = 0,
    ): String? {
        // The id is created outside update so it can be returned. A failed update returns null.
        val folderId = target ?: "folder:${UUID.randomUUID()}"
        val applied = update { preferences ->
            require(keys.all { key -> mutable.value.apps.any { it.id == key } }) {
                "An app is no longer available. Refresh the app list and choose again."
            }
            require(target == null || preferences.folders.any { it.id == target }) {
                "This folder is no longer available."
            }
            // The name applies only when a new folder is created.
            preferences.collectInFolder(keys, folderId, name.takeIf { target == null }, page)
        }
        return folderId.takeIf { applied }
    }

    fun newFolder(page: Int) {
        update { preferences ->
            val id = "folder:${UUID.randomUUID()}"
            preferences.copy(home = preferences.home + id, folders = preferences.folders + FolderEntry(id, "Folder"))
                .arranged()
                .let { organized ->
                    val position = organized.positions.first { it.key == id }
                    // Scans rows, then columns, of the requested page for the first spot that
                    // overlaps no other item. If none exists, arranged()'s placement is kept.
                    val open = (0 until HOME_ROWS)
                        .asSequence()
                        .flatMap { row -> (0 until preferences.columns).asSequence().map { position.copy(page = page, column = it, row = row) } }
                        .firstOrNull { candidate ->
                            organized.positions.none { it.key != id && it.overlaps(candidate) }
                        } ?: return@update organized
                    organized.copy(positions = organized.positions.filterNot { it.key == id } + open)
                }
        }
    }

    fun renameFolder(id: String, name: String): Boolean = update { preferences ->
        require(name.trim().isNotEmpty()) { "Enter a folder name." }
        preferences.copy(
            folders = preferences.folders.map {
                // Names are trimmed and capped at 60 characters. An unknown id changes nothing,
                // yet the save still runs and returns true.
                if (it.id == id) it.copy(name = name.trim().take(60)) else it
            },
        )
    }

    fun ungroupFolder(id: String) {
        update { it.ungroup(id) }
    }

    fun resizeWidget(key: String, width: Int, height: Int) = resizeBy(key, width, height)

    fun resizeHomeWidget(position: Placement): Boolean = update { preferences -> preferences.resized(position) }

    /**
     * width and height are deltas. A zero delta is allowed on an axis the widget cannot resize.
     */
    private fun resizeBy(key: String, width: Int, height: Int) {
        update { preferences ->
            val position = preferences.positions.first { it.key == key }
            val limits = preferences.resizeLimits(key)
            require((width == 0 || limits.horizontal) && (height == 0 || limits.vertical)) {
                "This widget does not support that resize."
            }
            preferences.resized(
                position.copy(
                    width = (position.width + width).coerceIn(limits.minWidth, limits.maxWidth),
                    height = (position.height + height).coerceIn(limits.minHeight, limits.maxHeight),
                ),
            )
        }
    }

    fun addBuiltin(kind: String, page: Int): Boolean = update { preferences ->
        require(kind in listOf("clock", "search"))
        val item = BuiltinEntry(kind, preferences.columns)
        // Only one widget of each kind can be on Home.
        require(item.key !in preferences.home) { "This widget is already on Home. Move it in edit mode." }
        preferences.copy(home = preferences.home + item.key, builtins = preferences.builtins + item).arranged()
            .let { organized ->
                val position = organized.positions.first { it.key == item.key }
                // Same scan as newFolder, but candidates must also fit inside the columns and
                // HOME_ROWS.
                val open = (0 until HOME_ROWS).asSequence().flatMap { row ->
                    (0 until preferences.columns).asSequence().map { position.copy(page = page, column = it, row = row) }
                }.firstOrNull { candidate ->
                    candidate.column + candidate.width <= preferences.columns &&
                        candidate.row + candidate.height <= HOME_ROWS &&
                        organized.positions.none { it.key != candidate.key && it.overlaps(candidate) }
                } ?: return@update organized
                organized.copy(positions = organized.positions.filterNot { it.key == item.key } + open)
            }
    }

    fun removeBuiltin(key: String) {
        update { preferences ->
            preferences.detach(key).copy(builtins = preferences.builtins.filterNot { it.key == key })
        }
    }

    fun resizeBuiltin(key: String, width: Int, height: Int) = resizeBy(key, width, height)

    fun launch(app: AppEntry): Boolean {
        // A paused profile is reported without attempting the launch.
        if (app.paused) {
            mutable.value = mutable.value.copy(
                error = "This profile is paused. Resume it in Android Settings.",
            )
            return false
        }
        return try {
            launcher.startMainActivity(app.component, app.user, null, null)
            // An app is recorded as recent only after its activity started.
            saveRecent(rememberLaunch(nextRecent, app.id))
            true
        } catch (e: Exception) {
            mutable.value = mutable.value.copy(error = "${app.label} is unavailable. Refreshing apps…")
            // A failed launch suggests a stale list, so apps are rediscovered.
            refresh()
            false
        }
    }

    private fun saveRecent(ids: List<String>) {
        nextRecent = ids
        // On a conflated channel trySend replaces any unsent list. After close it fails without
        // throwing.
        recentWrites.trySend(ids)
    }

    fun returnedHome() {
        // The state is updated only when the list differs, avoiding a needless emission.
        if (mutable.value.recent != nextRecent) {
            mutable.value = mutable.value.copy(recent = nextRecent)
        }
    }

    fun details(app: AppEntry) {
        try {
            launcher.startAppDetailsActivity(app.component, app.user, null, null)
        } catch (e: Exception) {
            mutable.value = mutable.value.copy(error = "App information is unavailable for ${app.label}.")
        }
    }

    fun dismissError() {
        mutable.value = mutable.value.copy(error = null)
    }

    /** Takes widget [id] off Home and queues its id in removing for the widget host to free. */
    fun hideWidget(id: Int): Boolean = update { preferences ->
        val widget = preferences.widgets.first { it.id == id }
        // distinct keeps one queued entry per id when a widget is hidden twice.
        preferences.detach(widget.key).copy(widgets = preferences.widgets - widget, removing = (preferences.removing + id).distinct())
    }

    /** Widget [id] works again: its id is no longer queued to be freed. A setup resuming it goes on. */
    fun showWidget(id: Int): Boolean = update { preferences -> preferences.copy(removing = preferences.removing - id) }

    /** Records the widget setup in progress; another widget's setup must end first. */
    fun pendWidget(pending: PendingWidget): Boolean = update { preferences ->
        require(preferences.pending == null || preferences.pending.widget.id == pending.widget.id) { "Finish or cancel widget setup first." }
        preferences.copy(pending = pending)
    }

    /**
     * Ends the pending setup: a widget already on Home takes the pending entry; a new one goes to
     * the first free cell of its page, else wherever arranged finds room.
     */
    fun placePendingWidget(): Boolean = update { preferences ->
        val pending = preferences.pending ?: error("No widget setup is pending.")
        val widget = pending.widget
        if (preferences.widgets.any { it.id == widget.id }) {
            // A widget already on Home only gets its saved entry replaced, and its place is
            // unchanged.
            return@update preferences.copy(pending = null, widgets = preferences.widgets.map { if (it.id == widget.id) widget else it })
        }
        preferences.copy(home = preferences.home + widget.key, widgets = preferences.widgets + widget, pending = null).arranged()
            .let { organized ->
                val position = organized.positions.first { it.key == widget.key }
                // Same scan as addBuiltin, on the page recorded with the pending setup.
                val open = (0 until HOME_ROWS).asSequence().flatMap { row ->
                    (0 until organized.columns).asSequence().map { position.copy(page = pending.page, column = it, row = row) }
                }.firstOrNull { candidate ->
                    candidate.column + candidate.width <= organized.columns &&
                        candidate.row + candidate.height <= HOME_ROWS &&
                        organized.positions.none { it.key != candidate.key && it.overlaps(candidate) }
                } ?: return@update organized
                organized.copy(positions = organized.positions.filterNot { it.key == widget.key } + open)
            }
    }

    /** Ends the pending setup; the id of a widget not on Home is queued in removing. */
    fun cancelPendingWidget(): Boolean = update { preferences ->
        val id = preferences.pending?.widget?.id ?: return@update preferences
        val onHome = preferences.widgets.any { it.id == id }
        preferences.copy(pending = null, removing = if (onHome) preferences.removing else (preferences.removing + id).distinct())
    }

    /** Drops the ids the widget host has freed from removing. */
    fun releasedWidgets(ids: List<Int>): Boolean = update { it.copy(removing = it.removing - ids.toSet()) }

    /** Replaces the saved widget entries that have the same ids, e.g. with refreshed limits. */
    fun refreshWidgets(widgets: List<WidgetEntry>): Boolean = update { preferences ->
        preferences.copy(widgets = preferences.widgets.map { saved -> widgets.firstOrNull { it.id == saved.id } ?: saved })
    }

    override fun onCleared() {
        badges.active(false)
        // Closing the channel ends the writer loop; unregistering stops package callbacks into
        // this cleared model.
        recentWrites.close()
        launcher.unregisterCallback(callback)
        super.onCleared()
    }
}
