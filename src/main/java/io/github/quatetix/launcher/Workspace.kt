/*
 * Extension functions that check and edit a launcher workspace (Home keys, dock, folders, widgets
 * and grid placements) and convert it to and from JSON. Each editing function except reorderFolder
 * builds a changed copy and ends with arranged(), which enforces the structural limits and gives
 * every Home key a cell on a paged grid of MAX_PAGES pages, HOME_ROWS rows and `columns` columns.
 * detach strips a key from every container first, so a moved key is never held twice.
 * workspaceFromJson reads versions 2 through WORKSPACE_VERSION, fills defaults for older ones and
 * passes the result through arranged().
 */
package io.github.quatetix.launcher

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal const val HOME_ROWS = 6
internal const val MAX_PAGES = 8
/**
 * json() always writes this number, and workspaceFromJson accepts it and older versions down to 2.
 */
internal const val WORKSPACE_VERSION = 4
/**
 * Keys with these prefixes occupy grid cells, and arranged() forbids them in the dock and inside
 * folders.
 */
internal fun String.isHomeWidget() = startsWith("widget:") || startsWith("builtin:")
/**
 * Looks up the size as width to height, checking widgets before builtins, so apps and folders fall
 * through to 1x1.
 */
internal fun LauncherPreferences.sizeOf(key: String) = widgets.firstOrNull { it.key == key }?.let { it.width to it.height } ?: builtins.firstOrNull { it.key == key }?.let { it.width to it.height } ?: (1 to 1)
/**
 * Half-open rectangle test on one page: an item at column 0, width 2 covers columns 0 and 1, so it
 * does not overlap an item at column 2 (0 + 2 > 2 is false).
 */
internal fun Placement.overlaps(other: Placement) = page == other.page && column < other.column + other.width && column + width > other.column && row < other.row + other.height && row + height > other.row

// Validates the workspace, keeps saved Home positions that still fit and puts every other Home item into the first free cell.
internal fun LauncherPreferences.arranged(): LauncherPreferences {
    // The list is built from the Home keys, the dock keys and every folder's apps.
    require(columns in 4..5 && home.size <= 202 && dock.size <= 4 && folders.size <= 64 && widgets.size <= 40); val contained = home + dock + folders.flatMap { it.apps }
    // The distinct-count equality means each key sits in exactly one place: Home, the dock or one
    // folder. Folders cannot nest, and each folder id must itself appear in Home or the dock.
    require(contained.distinct().size == home.size + dock.size + folders.sumOf { it.apps.size } && dock.none(String::isHomeWidget) && folders.all { it.id.startsWith("folder:") && it.name.isNotBlank() && it.name.length <= 60 && it.apps.size <= 64 && it.apps.none { k -> k.startsWith("folder:") || k.isHomeWidget() } } && folders.map { it.id }.distinct().size == folders.size && folders.all { it.id in home + dock })
    // Widget ids must be unique and positive, and each widget must fit the grid: width up to
    // `columns`, height 1 to HOME_ROWS.
    require(widgets.map { it.id }.distinct().size == widgets.size && widgets.all { it.key in home && it.id > 0 && it.width in 1..columns && it.height in 1..<HOME_ROWS + 1 })
    // Every folder key must name an existing folder, and every widget key on Home must have a
    // widget entry.
    require((home + dock).all { k -> !k.startsWith("folder:") || folders.any { it.id == k } }); require(home.all { k -> !k.startsWith("widget:") || widgets.any { it.key == k } })
    // There is at most one builtin of each kind. A builtin is 2 to `columns` wide and 1 or 2 rows
    // high, and each builtin key on Home needs an entry.
    require(builtins.size <= 2 && builtins.map { it.kind }.distinct().size == builtins.size && builtins.all { it.kind in listOf("clock", "search") && it.key in home && it.width in 2..columns && it.height in 1..<3 }); require(home.all { k -> !k.startsWith("builtin:") || builtins.any { it.key == k } })
    // First pass, in Home order: a saved position is resized to the item's current size and kept
    // only if it stays inside the grid and clears every position kept so far. On a conflict, the
    // key earlier in `home` keeps its cell.
    val normalized = mutableListOf<Placement>(); home.forEach { key -> val (width, height) = sizeOf(key); positions.firstOrNull { it.key == key }?.copy(width = width, height = height)?.takeIf { it.page in 0..<MAX_PAGES && it.column in 0..<columns && it.row in 0..<HOME_ROWS && it.column + width <= columns && it.row + height <= HOME_ROWS }?.takeIf { placement -> normalized.none { it.overlaps(placement) } }?.let(normalized::add) }
    // Second pass: each key still unplaced gets the first fit in page, row, column order. For
    // example, with 4 columns and cells 0 and 1 of row 0 taken, a 2x1 widget lands at column 2. If
    // no page has room, the whole edit fails.
    home.filter { key -> normalized.none { it.key == key } }.forEach { key -> val (width, height) = sizeOf(key); normalized += sequence { repeat(MAX_PAGES) { page -> repeat(HOME_ROWS) { row -> repeat(columns) { column -> yield(Placement(key, page, column, row, width, height)) } } } }.firstOrNull { candidate -> candidate.column + width <= columns && candidate.row + height <= HOME_ROWS && normalized.none { placed -> placed.overlaps(candidate) } } ?: throw IllegalArgumentException("There is no room on Home. Remove a shortcut or widget first.") }
    // Positions are rebuilt in Home order, so saved positions for dock or folder keys are dropped
    // here.
    return copy(positions = home.map { key -> normalized.first { it.key == key } }, layouts = checkedLayouts())
}
/**
 * Does not call arranged() and leaves an emptied folder in place. The caller re-adds the key and
 * arranges.
 */
internal fun LauncherPreferences.detach(key: String) = copy(home = home - key, dock = dock - key, folders = folders.map { it.copy(apps = it.apps - key) }, positions = positions.filterNot { it.key == key })
// A 1x1 item dropped onto another 1x1 item swaps places with it.
internal fun LauncherPreferences.place(key: String, page: Int, column: Int, row: Int): LauncherPreferences {
    // Arranging first ensures every Home key has a position, so the overlap and swap checks below
    // see the whole grid.
    val base = arranged(); val (width, height) = base.sizeOf(key); require(page in 0..<MAX_PAGES && column >= 0 && row >= 0 && column + width <= columns && row + height <= HOME_ROWS) { "This item does not fit here." }
    // `source` is null when the item is not on Home yet, for example when it is dragged out of the
    // dock or a folder.
    val target = Placement(key, page, column, row, width, height); val blocked = base.positions.filter { it.key != key && it.overlaps(target) }; val source = base.positions.firstOrNull { it.key == key }
    // With one blocker and both items 1x1, the blocker takes the moved item's old cell. Any other
    // blocked drop, including a drop onto a 1x1 item by an item that had no Home cell, throws.
    val prepared = base.detach(key).let { detached -> if (blocked.isEmpty()) detached else blocked.singleOrNull()?.takeIf { width == 1 && height == 1 && it.width == 1 && it.height == 1 }?.let { other -> source?.let { detached.copy(positions = detached.positions.filterNot { item -> item.key == other.key } + it.copy(key = other.key)) } } ?: throw IllegalArgumentException("Choose an empty space for this item.") }
    // The target cell is kept by arranged() because nothing still overlaps it, and the key is
    // added to Home if it came from elsewhere.
    return prepared.copy(home = (prepared.home + key).distinct(), positions = prepared.positions + target).arranged()
}
internal fun LauncherPreferences.addToFolder(key: String, target: String): LauncherPreferences {
    require(!key.isHomeWidget() && !key.startsWith("folder:") && key != target) { "Folders hold app shortcuts." }; val folder = folders.firstOrNull { it.id == target }
    // Adding to an existing folder detaches the key from wherever it was, then appends it once.
    return if (folder != null) { require(folder.apps.size < 64) { "This folder is full." }; val detached = detach(key); detached.copy(folders = detached.folders.map { if (it.id == target) it.copy(apps = (it.apps + key).distinct()) else it }).arranged() }
    else { require(target in home + dock && !target.isHomeWidget() && !target.startsWith("folder:")) { "Choose an app or folder." }; val id = "folder:${UUID.randomUUID()}"; val targetPosition = positions.firstOrNull { it.key == target }; val prepared = detach(key).detach(target); prepared.copy(home = if (target in home) prepared.home + id else prepared.home, dock = if (target in dock) dock.filter { it != key }.map { if (it == target) id else it } else prepared.dock, folders = prepared.folders + FolderEntry(id, "Folder", listOf(target, key)), positions = prepared.positions + listOfNotNull(targetPosition?.copy(key = id))).arranged() }
}
/**
 * The folder's apps always return to Home, even when the folder was in the dock, and arranged()
 * places them in free cells. An unknown id throws NoSuchElementException.
 */
internal fun LauncherPreferences.ungroup(id: String): LauncherPreferences { val folder = folders.first { it.id == id }; return copy(home = home - id + folder.apps, dock = dock - id, folders = folders.filterNot { it.id == id }, positions = positions.filterNot { it.key == id }).arranged() }
internal fun LauncherPreferences.collectInFolder(keys: List<String>, id: String, name: String? = null, page: Int = 0): LauncherPreferences {
    // Duplicates are dropped before the 1 to 64 count check.
    var prepared = this; val selected = keys.distinct(); require(selected.isNotEmpty() && selected.size <= 64 && selected.none { it.isHomeWidget() || it.startsWith("folder:") }) { "Choose up to 64 apps." }; val existing = folders.firstOrNull { it.id == id }
    // Only apps not already inside count toward the limit: a folder with 60 apps, given 6 keys of
    // which 2 are already in it, reaches exactly 64.
    require(existing == null || existing.apps.size + selected.count { it !in existing.apps } <= 64) { "This folder can hold 64 apps. Choose fewer apps or another folder." }
    // Apps already in the folder keep their order and are not detached. For an existing folder,
    // `name` and `page` are ignored.
    selected.filter { it !in existing?.apps.orEmpty() }.forEach { prepared = prepared.detach(it) }; existing?.let { folder -> return prepared.copy(folders = prepared.folders.map { if (it.id == id) it.copy(apps = folder.apps + selected.filterNot(folder.apps::contains)) else it }).arranged() }
    require(id.startsWith("folder:") && folders.size < 64) { "There is no room for another folder." }; val trimmedName = name.orEmpty().trim(); require(trimmedName.isNotEmpty() && trimmedName.length <= 60 && page in 0..<MAX_PAGES) { "Enter a folder name." }
    // arranged() first gives the new folder the first free cell on any page.
    prepared = prepared.copy(home = prepared.home + id, folders = prepared.folders + FolderEntry(id, trimmedName, selected)).arranged()
    // Moves the new folder to the first free cell of the requested page, if there is one.
    return prepared.positions.first { it.key == id }.let { source -> sequence { repeat(HOME_ROWS) { row -> repeat(columns) { column -> yield(source.copy(page = page, column = column, row = row)) } } }.firstOrNull { target -> prepared.positions.none { it.key != id && it.overlaps(target) } }?.let { prepared.copy(positions = prepared.positions.filterNot { it.key == id } + it) } ?: prepared }
}
internal fun LauncherPreferences.reorderFolder(id: String, key: String, target: String): LauncherPreferences {
    // A missing folder raises IllegalStateException, while a bad key raises
    // IllegalArgumentException. Dropping an app onto itself changes nothing.
    val folder = folders.firstOrNull { it.id == id } ?: error("This folder is no longer available."); require(key in folder.apps && target in folder.apps) { "Choose an app in this folder." }; if (key == target) return this
    // The index comes from the original list, so moving forward lands after the target and moving
    // backward lands before it: [A,B,C] with A onto C gives [B,C,A], and C onto A gives [C,A,B].
    // Only the order changes, so arranged() is not needed.
    val apps = folder.apps.toMutableList(); apps.remove(key); apps.add(folder.apps.indexOf(target), key); return copy(folders = folders.map { if (it.id == id) it.copy(apps = apps) else it })
}
private fun JSONArray.strings() = List(length()) { getString(it) }; private fun List<String>.json() = JSONArray(this)
/**
 * Layout map keys are written as strings. A null `pending` puts a null value, which org.json
 * treats as removing the key, matching the optJSONObject read.
 */
internal fun LauncherPreferences.json() = JSONObject().put("version", WORKSPACE_VERSION).put("initialized", initialized).put("theme", theme).put("columns", columns).put("wallpaper", wallpaper).put("home", home.json()).put("dock", dock.json()).put("folders", JSONArray(folders.map { JSONObject().put("id", it.id).put("name", it.name).put("apps", it.apps.json()) })).put("widgets", JSONArray(widgets.map { it.jsonObject() })).put("builtins", JSONArray(builtins.map { JSONObject().put("kind", it.kind).put("width", it.width).put("height", it.height) })).put("positions", positions.jsonArray()).put("layouts", JSONObject().apply { layouts.forEach { (key, value) -> put(key.toString(), value.jsonArray()) } }).put("pending", pending?.let { JSONObject().put("widget", it.widget.jsonObject()).put("page", it.page).put("stage", it.stage) }).put("removing", JSONArray(removing)).toString()
private fun WidgetEntry.jsonObject() = JSONObject().put("id", id).put("provider", provider).put("serial", serial).put("label", label).put("width", width).put("height", height).put("minWidth", minWidth).put("minHeight", minHeight).put("maxWidth", maxWidth).put("maxHeight", maxHeight).put("resizeX", resizeX).put("resizeY", resizeY)
/**
 * Fields are read in the constructor's argument order, and any missing field throws.
 */
private fun JSONObject.widget() = WidgetEntry(getInt("id"), getString("provider"), getLong("serial"), getString("label"), getInt("width"), getInt("height"), getInt("minWidth"), getInt("minHeight"), getInt("maxWidth"), getInt("maxHeight"), getBoolean("resizeX"), getBoolean("resizeY"))
/**
 * Input is capped at 262144 characters. Required fields use get* methods, which throw when a field
 * is absent or has the wrong type.
 */
internal fun workspaceFromJson(raw: String): LauncherPreferences { require(raw.length <= 262144); val json = JSONObject(raw); val version = json.getInt("version"); require(version in 2..WORKSPACE_VERSION) { "This Home was saved by a different version. Update Aurora Launcher." }; val initialized = json.getBoolean("initialized"); val home = json.getJSONArray("home").strings(); val dock = json.getJSONArray("dock").strings(); val theme = json.getString("theme"); require(theme in listOf("system", "light", "dark")); val columns = json.getInt("columns"); require(columns in 4..5); val wallpaper = json.getBoolean("wallpaper"); val folders = json.getJSONArray("folders").let { array -> List(array.length()) { array.getJSONObject(it).let { item -> FolderEntry(item.getString("id"), item.getString("name"), item.getJSONArray("apps").strings()) } } }; val widgets = json.getJSONArray("widgets").let { array -> List(array.length()) { array.getJSONObject(it).widget() } }; val positions = json.getJSONArray("positions").placements(); val pending = json.optJSONObject("pending")?.let { PendingWidget(it.getJSONObject("widget").widget(), it.getInt("page"), it.getString("stage")) }; val removingArray = json.getJSONArray("removing"); val removing = List(removingArray.length()) { removingArray.getInt(it) }
    // Builtins were first saved in version 3, so older saves start with none.
    val builtins = if (version >= 3) json.getJSONArray("builtins").let { array -> List(array.length()) { array.getJSONObject(it).let { item -> BuiltinEntry(item.getString("kind"), item.getInt("width"), item.getInt("height")) } } } else emptyList()
    // Only the keys "4" and "5" are accepted, and each becomes an Int key.
    val layouts = if (version >= 4) json.getJSONObject("layouts").let { layoutsJson -> layoutsJson.keys().asSequence().associate { it.also { key -> require(key in listOf("4", "5")) }.toInt() to layoutsJson.getJSONArray(it).placements() } } else emptyMap()
    // arranged() applies every structural check to the loaded data, so a corrupt save fails here
    // instead of later.
    return LauncherPreferences(initialized, home, dock, theme, columns, wallpaper, folders, widgets, positions, pending, removing, builtins, layouts).arranged().let { if (version == 2) it.withDefaultBuiltins() else it }
}
internal fun LauncherPreferences.withDefaultBuiltins(): LauncherPreferences {
    var prepared = this
    // Clock comes before search, and each is built with the current column count. If arranged()
    // throws, for example because Home has no room, runCatching discards that builtin and keeps
    // the earlier state.
    listOf("clock", "search").forEach { kind -> val builtin = BuiltinEntry(kind, columns); if (builtin.key !in prepared.home) runCatching { prepared.copy(home = prepared.home + builtin.key, builtins = prepared.builtins + builtin).arranged() }.getOrNull()?.let { prepared = it } }
    return prepared
}
