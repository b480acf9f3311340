/*
 * Draws small line icons on a Compose canvas, picking the shapes by matching a string key. Local
 * helpers for lines, open polylines and circles share one tint and stroke width. All coordinates
 * are written on a 24 by 24 grid, which one scale transform maps onto the canvas. Keys that match
 * no branch draw a circle with two strokes from its centre.
 */
package com.ixtevo.fx

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun TradingIcon(name: String, modifier: Modifier = Modifier, tint: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Canvas(modifier = modifier.size(23.dp)) {
        // The factors map grid units to pixels: a 46 px canvas gives about 1.92, so grid point 12
        // lands near 23 px.
        val widthScale = size.width / 24f
        val vectorHeightScale = size.height / 24f
        // Everything is drawn inside the scale block, so the 1.7 stroke width is in grid units and
        // grows with the canvas.
        fun line(x0: Float, y0: Float, x1: Float, y1: Float) = drawLine(tint, Offset(x0, y0), Offset(x1, y1), 1.7f, StrokeCap.Round)
        // Points are flattened x,y pairs: the first pair starts the path and each later pair adds
        // a segment.
        fun poly(vararg points: Float) {
            val path = Path().apply {
                moveTo(points[0], points[1])
                // The path is never closed, so closed outlines repeat their first point, as
                // POSITIONS and SHIELD do.
                for (i in 2 until points.size step 2) lineTo(points[i], points[i + 1])
            }
            drawPath(path, tint, style = Stroke(1.7f, cap = StrokeCap.Round))
        }
        // The stroke parameter lets SETTINGS draw thicker rings than the default width.
        fun circle(cx: Float, cy: Float, r: Float, stroke: Float = 1.7f) = drawCircle(tint, r, Offset(cx, cy), style = Stroke(stroke))
        // Icon coordinates are on a 24x24 grid, scaled to the canvas size.
        scale(widthScale, vectorHeightScale, pivot = Offset.Zero) {
            // Keys must match exactly, including case; anything else takes the else branch.
            when (name) {
                "HOME" -> {
                    poly(3f,10f,12f,3f,21f,10f); poly(5f,9f,5f,21f,10f,21f,10f,14f,14f,14f,14f,21f,19f,21f,19f,9f)
                }
                "UP" -> { poly(5f,15f,12f,8f,19f,15f); line(12f,8f,12f,21f) }
                "DOWN" -> { poly(5f,9f,12f,16f,19f,9f); line(12f,3f,12f,16f) }
                "POSITIONS" -> { poly(3f,7f,21f,7f,21f,21f,3f,21f,3f,7f); poly(8f,7f,8f,3f,16f,3f,16f,7f); line(3f,12f,21f,12f); line(12f,11f,12f,15f) }
                "SCANNER" -> {
                    // The four corners each get two short arms pointing inward: corner (4,4) draws
                    // to (8,4) and (4,8), and corner (20,20) draws to (16,20) and (20,16).
                    for (x in listOf(4f, 20f)) for (y in listOf(4f, 20f)) {
                        line(x, y, if (x == 4f) 8f else 16f, y); line(x, y, x, if (y == 4f) 8f else 16f)
                    }
                    line(3f,12f,21f,12f); circle(12f,12f,3f,1.7f)
                }
                "SUN" -> {
                    circle(12f,12f,4f)
                    // Eight rays at 45 degree steps run from radius 7 to 10. For i = 2, a is pi/2,
                    // giving a ray from (12,19) to (12,22), since y grows downward.
                    for (i in 0 until 8) {
                        val a = i * PI / 4.0
                        line((12 + 7 * cos(a)).toFloat(), (12 + 7 * sin(a)).toFloat(), (12 + 10 * cos(a)).toFloat(), (12 + 10 * sin(a)).toFloat())
                    }
                }
                "MOON" -> {
                    // close() joins the second curve's end back to (18,16), sealing the crescent
                    // outline.
                    val path = Path().apply { moveTo(18f,16f); cubicTo(6f,19f,5f,8f,10f,3f); cubicTo(-2f,6f,4f,25f,18f,19f); close() }
                    drawPath(path, tint, style = Stroke(1.7f))
                }
                "BELL" -> {
                    poly(5f,17f,7f,14f,7f,8f,9f,4f,15f,4f,17f,8f,17f,14f,19f,17f,5f,17f)
                    // The lower half of a 6 by 4 oval is drawn at y 18, just under the bell's base
                    // at y 17.
                    drawArc(tint, 0f, 180f, false, Offset(9f,18f), Size(6f,4f), style = Stroke(1.7f))
                }
                "PLUS" -> { line(4f,12f,20f,12f); line(12f,4f,12f,20f) }
                "MINUS" -> line(4f,12f,20f,12f)
                "CHECK" -> poly(4f,12f,9f,17f,20f,6f)
                "CLOSE" -> { line(6f,6f,18f,18f); line(6f,18f,18f,6f) }
                "TRADE" -> {
                    // The candle bodies use drawRect's default fill, so they are solid while the
                    // wicks are stroked.
                    line(5f,3f,5f,20f); drawRect(tint, Offset(3f,7f), Size(4f,7f))
                    line(12f,5f,12f,22f); drawRect(tint, Offset(10f,11f), Size(4f,7f))
                    line(19f,2f,19f,19f); drawRect(tint, Offset(17f,5f), Size(4f,8f))
                }
                "SHIELD" -> { poly(12f,2f,21f,6f,19f,16f,12f,22f,5f,16f,3f,6f,12f,2f); poly(8f,12f,11f,15f,16f,9f) }
                "SETTINGS" -> {
                    listOf(6f,12f,18f).forEach { y -> line(3f,y,21f,y) }
                    // Each ring sits on one of the three lines at a different x position.
                    listOf(8f to 6f, 16f to 12f, 10f to 18f).forEach { (x, y) -> circle(x,y,2.3f,2.6f) }
                }
                "MORE" -> { poly(4f,20f,4f,12f,8f,12f,8f,20f); poly(10f,20f,10f,7f,14f,7f,14f,20f); poly(16f,20f,16f,3f,20f,3f,20f,20f) }
                else -> { circle(12f,12f,8f); line(12f,7f,12f,12f); line(12f,12f,16f,14f) }
            }
        }
    }
}
