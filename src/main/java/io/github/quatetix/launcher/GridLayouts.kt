/*
 * Validates, switches and serializes home grid layouts saved per column count. checkedLayouts
 * throws on a bad saved layout; withColumns swaps the active positions with the layout saved for
 * the target count. jsonArray and placements convert placement lists to and from six-field JSON
 * objects.
 */
package io.github.quatetix.launcher

import org.json.JSONArray
import org.json.JSONObject

fun LauncherPreferences.checkedLayouts(): Map<Int, List<Placement>> {
    // At most one layout may be saved, and only for 4 or 5 columns other than the active count,
    // since a switch stores just the layout being left.
    require(
        layouts.size <= 1 &&
            layouts.keys.all { it in 4 until 6 && it != columns },
    )
    return layouts.mapValues { (layoutColumns, placements) ->
        require(placements.size <= 202)
        require(placements.map(Placement::key).distinct().size == placements.size)
        placements.forEachIndexed { index, placement ->
            val inside = placement.page in 0..<MAX_PAGES &&
                placement.column in 0 until layoutColumns &&
                placement.row in 0..<HOME_ROWS &&
                placement.width in 1..layoutColumns &&
                placement.height in 1..HOME_ROWS &&
                placement.column + placement.width <= layoutColumns &&
                placement.row + placement.height <= HOME_ROWS
            require(inside) { "A saved grid layout is invalid." }
            // Each placement is compared with every earlier one, so any overlapping pair fails on
            // its later member.
            val clashes = placements.take(index).any { previous ->
                previous.overlaps(placement)
            }
            require(!clashes) { "A saved grid layout is invalid." }
        }
        // Placements that passed every check are still dropped when their key is not in home.
        placements.filter { it.key in home }
    }
}

fun LauncherPreferences.withColumns(target: Int): LauncherPreferences {
    require(target in 4 until 6)
    val current = arranged()
    // Equal counts return early, so pending setup or wide widgets never block a no-op switch.
    if (target == columns) return current
    require(pending == null) { "Finish or cancel widget setup before changing the grid." }
    require(widgets.all { it.minWidth <= target }) {
        "A widget needs more columns. Remove it before changing the grid."
    }
    val saved = current.layouts[target].orEmpty().associateBy(Placement::key)
    return (
        current.copy(
            columns = target,
            positions = if (saved.isEmpty()) current.positions else current.layouts.getValue(target),
            builtins = current.builtins.map {
                val place = saved[it.key]
                it.copy(
                    width = (place?.width ?: it.width).coerceIn(2, target),
                    height = (place?.height ?: it.height).coerceIn(
                        1,
                        2,
                    ),
                )
            },
            widgets = current.widgets.map {
                val place = saved[it.key]
                it.copy(
                    width = (place?.width ?: it.width)
                        .coerceIn(it.minWidth, minOf(it.maxWidth, target)),
                    height = (place?.height ?: it.height)
                        .coerceIn(it.minHeight, minOf(it.maxHeight, HOME_ROWS)),
                )
            },
            layouts = (current.layouts + (columns to current.positions)) - target,
        )
    ).arranged()
}

internal fun List<Placement>.jsonArray() = JSONArray(
    map {
        JSONObject()
            .put("key", it.key)
            .put("page", it.page)
            .put("column", it.column)
            .put("row", it.row)
            .put("width", it.width)
            .put("height", it.height)
    },
)

internal fun JSONArray.placements(): List<Placement> {
    // Lists longer than 202 are refused before any object is read.
    require(length() <= 202)
    return (0 until length()).map { index ->
        getJSONObject(index).let {
            // A missing field makes getString or getInt throw a JSONException, so one bad entry
            // fails the whole list.
            Placement(
                key = it.getString("key"),
                page = it.getInt("page"),
                column = it.getInt("column"),
                row = it.getInt("row"),
                width = it.getInt("width"),
                height = it.getInt("height"),
            )
        }
    }
}
