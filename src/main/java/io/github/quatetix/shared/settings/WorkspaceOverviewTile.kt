/*
 * Draws a tappable rounded tile with a colour gradient, an icon and count on one row, and a
 * single-line title below; every item is drawn in one dark text colour, and the icon lambda
 * receives that colour so it matches.
 */
package io.github.quatetix.shared.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun WorkspaceOverviewTile(title: String, count: Int, color: Color, modifier: Modifier=Modifier, icon:@Composable (Color)->Unit, click:()->Unit) {
        // Fixed dark colour, not derived from the tile colour.
        val textColor = Color(0xFF0B1424)
    // Gradient runs from the colour mixed 22% toward white to the colour itself; the caller's
    // modifier comes first, and the tile is at least 96dp tall.
    Box(modifier.background(Brush.linearGradient(listOf(lerp(color,Color.White,0.22f),color)),shape=RoundedCornerShape(20.dp)).clickable(onClick=click).heightIn(min=96.dp)) {
        Column(Modifier.fillMaxWidth().padding(14.dp),Arrangement.spacedBy(10.dp),Alignment.Start) {
            // SpaceBetween puts the icon at the left edge and the count at the right.
            Row(Modifier.fillMaxWidth(),Arrangement.SpaceBetween,Alignment.CenterVertically){ icon(textColor); Text(count.toString(),color=textColor,fontSize=28.sp,fontWeight=FontWeight.Bold) }
            // A long title stays on one line and ends in an ellipsis.
            Text(title,color=textColor,fontSize=17.sp,fontWeight=FontWeight.SemiBold,maxLines=1,overflow=TextOverflow.Ellipsis)
        }
    }
}
