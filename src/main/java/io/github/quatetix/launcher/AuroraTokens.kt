/*
 * Fixed colour palette for the launcher. It holds two parallel sets of the same eight roles, one
 * dark and one light, and every value is an opaque ARGB literal with alpha FF.
 */
package io.github.quatetix.launcher

import androidx.compose.ui.graphics.Color

@Suppress("unused")
object AuroraTokens {
    val darkBackground: Color = Color(0xFF0B1424)
    val darkSurface: Color = Color(0xFF111E32)
    val darkElevated: Color = Color(0xFF18263B)
    val darkAccent: Color = Color(0xFF3488F6)
    val darkText: Color = Color(0xFFF2F6FC)
    val darkSecondary: Color = Color(0xFF9CAEC5)
    val darkBorder: Color = Color(0xFF30435E)
    /**
     * The on-accent colour reuses the dark background value, so text on accent fills matches the
     * page behind them.
     */
    val darkOnAccent: Color = Color(0xFF0B1424)
    val lightBackground: Color = Color(0xFFF2F6FC)
    val lightSurface: Color = Color(0xFFFFFFFF)
    val lightElevated: Color = Color(0xFFE5ECF6)
    val lightAccent: Color = Color(0xFF155CB3)
    val lightText: Color = Color(0xFF152238)
    val lightSecondary: Color = Color(0xFF495D77)
    val lightBorder: Color = Color(0xFFBDCADD)
    val lightOnAccent: Color = Color(0xFFFFFFFF)
}
