/*
 * Draws a live forex price chart and a small equity sparkline with Compose. LiveChart takes its
 * bars from saved hourly candles for H1, or from candles that ObservedChart builds out of live
 * ticks for 1m and 5m. It keeps the newest visibleCount bars, works out a padded price window and
 * passes both to drawChart on a Canvas. A drag stores a fraction of the chart width in crosshair
 * state, which draws a vertical line and picks the bar whose OHLC is shown above the chart. barX
 * and priceY hold the geometry shared by every drawing step.
 */
package com.ixtevo.fx

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Timeframe
import com.ixtevo.fx.market.ObservedChart
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun LiveChart(state: FxUiState, symbol: ForexSymbol) {
    var timeframe by rememberSaveable { mutableStateOf("1m") }
    var showLine by rememberSaveable { mutableStateOf(false) }
    // Starts at 45; the zoom buttons move it in steps of 15 within 15..120.
    var visibleCount by rememberSaveable { mutableIntStateOf(45) }
    // Keyed on symbol and timeframe, so switching either one clears the crosshair. When set, it
    // holds a width fraction in [0, 0.999].
    var crosshair by remember(symbol, timeframe) { mutableStateOf<Float?>(null) }
    val ticks = state.liveTicks[symbol.code].orEmpty()
    val hourly = state.candles[symbol.code]
    // Recomputed only when ticks, hourly, timeframe or visibleCount change. Any timeframe that is
    // neither H1 nor 1m is built as M5.
    val observed = remember(ticks, hourly, timeframe, visibleCount) {
        val bars = if (timeframe == "H1") hourly.orEmpty()
        else ObservedChart.candles(ticks, if (timeframe == "1m") Timeframe.M1 else Timeframe.M5)
        // Keeps the newest bars. A shorter list is returned whole.
        bars.takeLast(visibleCount)
    }
    val bull = MaterialTheme.colorScheme.secondary
    val bear = MaterialTheme.colorScheme.error
    val grid = MaterialTheme.colorScheme.outlineVariant
    val axisText = MaterialTheme.colorScheme.onSurfaceVariant
    // At least 20 slots, so a few bars are not stretched wide. For example, 8 bars get 20 slots
    // and fill the rightmost 8.
    val slots = maxOf(observed.size, 20)
    // Bars are right-aligned within the slots, so shift the crosshair index by the empty leading slots.
    val selected = crosshair?.let {
        val offset = slots - observed.size
        // Example: with crosshair 0.5, 20 slots and 8 bars, the offset is 12 and 0.5*20-12 = -2,
        // which is clamped to 0, the first bar. With an empty list the index clamps to 0,
        // getOrNull returns null and lastOrNull is null too.
        observed.getOrNull((it * slots - offset).toInt().coerceIn(0, (observed.size - 1).coerceAtLeast(0)))
    } ?: observed.lastOrNull()
    // Remembered once, so the zone is the system default at first composition.
    val formatter = remember { DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()) }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            listOf("1m", "5m", "H1").forEach { label ->
                FilterChip(selected = timeframe == label, onClick = { timeframe = label }, label = { Text(label) })
            }
        }
        TextButton(onClick = { showLine = !showLine }) { Text(if (showLine) "Candles" else "Line") }
    }
    Text(
        if (timeframe == "H1") "REFERENCE · saved hourly OHLC"
        else "OBSERVED BID · forming ${timeframe} candle · ~5s polling",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
    // The empty case must be handled here, because maxOf, minOf, first() and last() below throw on
    // an empty list.
    if (observed.isEmpty()) {
        Box(Modifier.fillMaxWidth().height(210.dp), contentAlignment = Alignment.Center) {
            Text(
                if (timeframe == "H1") "No saved candles" else "Connect the feed to build your live chart",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    } else {
        selected?.let { bar ->
            Text(
                "${formatter.format(Instant.ofEpochMilli(bar.openTime))}   O ${formatPrice(bar.open)}   H ${formatPrice(bar.high)}\nL ${formatPrice(bar.low)}   C ${formatPrice(bar.close)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        val high = observed.maxOf { it.high }
        val low = observed.minOf { it.low }
        // The floor keeps the span above zero when every bar is flat, for example one bar with
        // high equal to low. Without it priceY would divide by zero.
        val range = (high - low).coerceAtLeast(0.00005)
        val center = (high + low) / 2
        // Adds a 10% margin above and below the bars. Example: low 1.1000 and high 1.1010 give
        // range 0.0010, center 1.1005, viewHigh 1.1011 and span 0.0012, so the bottom is 1.0999.
        val viewHigh = center + range * 0.6
        val viewSpan = range * 1.2
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Canvas(
                Modifier
                    .weight(1f)
                    .height(210.dp)
                    .semantics {
                        contentDescription = "${symbol.code} $timeframe ${if (showLine) "line" else "candlestick"} chart, ${observed.size} observed bars; latest close ${formatPrice(observed.last().close)}"
                    }
                    .pointerInput(observed) {
                        detectDragGestures(
                            onDragEnd = { crosshair = null },
                            onDragCancel = { crosshair = null }
                        ) { change, _ ->
                            change.consume()
                            // Divides by the width and clamps below 1, so the index computed from
                            // it times slots stays under slots.
                            crosshair = (change.position.x / size.width).coerceIn(0f, 0.999f)
                        }
                    }
            ) {
                drawChart(observed, slots, viewHigh, viewSpan, showLine, crosshair, bull, bear, grid, axisText)
            }
            Column(
                Modifier.height(210.dp).padding(start = 6.dp, top = 6.dp, bottom = 6.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start
            ) {
                // Five labels from viewHigh down to viewHigh - viewSpan in quarter steps. These
                // are the same price levels the grid lines in drawChart mark.
                repeat(5) { index ->
                    Text(formatPrice(viewHigh - viewSpan * index / 4), color = axisText, fontSize = 9.sp)
                }
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(formatter.format(Instant.ofEpochMilli(observed.first().openTime)), color = axisText, fontSize = 10.sp)
            Text("${observed.size} bars · drag to inspect", color = axisText, fontSize = 10.sp)
            Text(formatter.format(Instant.ofEpochMilli(observed.last().openTime)), color = axisText, fontSize = 10.sp)
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(
            if (timeframe == "H1") "Yahoo reference · not executable quotes" else "Swissquote indicative · gaps are not filled",
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        // Zoom out shows 15 more bars, up to 120. Zoom in shows 15 fewer, down to 15.
        IconButton(
            onClick = { visibleCount = (visibleCount + 15).coerceAtMost(120) },
            modifier = Modifier.semantics { contentDescription = "Zoom out chart" }
        ) { Icon(Icons.Default.ZoomOut, contentDescription = null) }
        IconButton(
            onClick = { visibleCount = (visibleCount - 15).coerceAtLeast(15) },
            modifier = Modifier.semantics { contentDescription = "Zoom in chart" }
        ) { Icon(Icons.Default.ZoomIn, contentDescription = null) }
    }
}

/**
 * Paints grid lines, then either a close-price line or candlesticks, then the crosshair. high and
 * span are the padded window from LiveChart. Line mode calls bars.last(), so bars must not be
 * empty.
 */
private fun DrawScope.drawChart(
    bars: List<Candle>,
    slots: Int,
    high: Double,
    span: Double,
    showLine: Boolean,
    crosshair: Float?,
    bull: Color,
    bear: Color,
    grid: Color,
    cross: Color
) {
    val width = size.width
    val height = size.height
    // Each slot gets an equal share of the width. Bars fill the rightmost slots.
    val column = width / slots
    repeat(5) { index ->
        val y = 12f + (height - 24) * index / 4
        drawLine(grid, Offset(0f, y), Offset(width, y), strokeWidth = 1f)
    }
    if (showLine) {
        val path = Path()
        bars.forEachIndexed { index, bar ->
            val x = barX(width, column, bars.size, index)
            val y = priceY(high, span, height, bar.close)
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, bull, style = Stroke(width = 2.dp.toPx()))
        val last = bars.last()
        // Marks the latest close with a dot at the end of the line.
        drawCircle(bull, 3.dp.toPx(), Offset(barX(width, column, bars.size, bars.lastIndex), priceY(high, span, height, last.close)))
    } else {
        bars.forEachIndexed { index, bar ->
            val color = if (bar.close >= bar.open) bull else bear
            val x = barX(width, column, bars.size, index)
            val wickHigh = priceY(high, span, height, bar.high)
            val wickLow = priceY(high, span, height, bar.low)
            drawLine(color, Offset(x, wickHigh), Offset(x, wickLow), strokeWidth = 1.4.dp.toPx())
            val openY = priceY(high, span, height, bar.open)
            val closeY = priceY(high, span, height, bar.close)
            // The body is 56% of a column wide, centered on the wick. Its height is at least 2dp,
            // so a bar whose open equals its close still shows.
            drawRect(
                color,
                topLeft = Offset(x - column * 0.28f, minOf(openY, closeY)),
                size = Size(column * 0.56f, kotlin.math.abs(openY - closeY).coerceAtLeast(2.dp.toPx()))
            )
        }
    }
    // The line is drawn at the raw drag fraction and is not snapped to a bar center.
    crosshair?.let { value ->
        val x = width * value
        drawLine(cross, Offset(x, 0f), Offset(x, height), strokeWidth = 1.dp.toPx())
    }
}

/**
 * Gives the x of a bar's center, counting from the right edge. Example: width 400 and 20 slots
 * give column 20; with 8 bars, index 7 lands at 390 and index 0 at 400 - 7.5*20 = 250.
 */
private fun barX(width: Float, column: Float, count: Int, index: Int) = width - (count - index - 0.5f) * column
/**
 * Maps price high to y = 12 and price high - span to height - 12, with higher prices nearer the
 * top.
 */
private fun priceY(high: Double, span: Double, height: Float, price: Double) = ((high - price) / span * (height - 24) + 12).toFloat()
/**
 * Locale.US forces a dot as the decimal separator. Prices show five decimals.
 */
private fun formatPrice(price: Double) = String.format(Locale.US, "%.5f", price)

@Composable
fun EquitySparkline(values: List<Double>, modifier: Modifier = Modifier) {
    val line = MaterialTheme.colorScheme.primary
    // At least two points are needed because x divides by values.size - 1.
    if (values.size < 2) {
        Text(
            "Equity history builds while monitoring",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        return
    }
    Canvas(modifier.fillMaxWidth().height(48.dp)) {
        val high = values.max()
        val low = values.min()
        // The floor of 1.0 means values that differ by less than 1 do not fill the full height.
        // Equal values all draw at y = 4, the top inset.
        val span = (high - low).coerceAtLeast(1.0)
        val path = Path()
        values.forEachIndexed { index, value ->
            val x = index.toFloat() / (values.size - 1) * size.width
            // A 4px inset at top and bottom keeps the 2dp stroke from being clipped at the
            // extremes.
            val y = ((high - value) / span * (size.height - 8) + 4).toFloat()
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, line, style = Stroke(width = 2.dp.toPx()))
    }
}
