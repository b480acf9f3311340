/*
 * Renders a clickable quote card whose background tint reacts to price changes. A remembered copy
 * of the last seen price lets a price-keyed effect detect real changes and raise a short-lived
 * flag. That flag, together with selected, picks the target container color, which
 * animateColorAsState eases toward. The buy flag picks one accent color, used for the border, the
 * price text and the icon.
 */
package com.ixtevo.fx

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// Bid/ask quote card. When the price changes, the card briefly flashes in the
// side's color (secondary for buy, error for sell), then settles into the
// selected-state tint or the surface color.
@Composable
fun QuoteTile(
    label: String,
    price: String,
    selected: Boolean,
    buy: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val stateColor = if (buy) scheme.secondary else scheme.error
    // Seeded with the first price, so the initial composition does not flash; only later,
    // differing prices do.
    var priceFlash by remember { mutableStateOf(price) }
    var updateFlash by remember { mutableStateOf(false) }
    // Keyed on price, so a new price cancels a pending delay and restarts the effect; for example,
    // a change arriving 200 ms into a flash keeps the card flashing for another 450 ms from then.
    LaunchedEffect(price) {
        if (price != priceFlash) {
            priceFlash = price
            updateFlash = true
            delay(450)
            updateFlash = false
        }
    }
    val animatedColor by animateColorAsState(
        targetValue = when {
            updateFlash -> stateColor.copy(alpha = .25f)
            !selected -> scheme.surface
            else -> stateColor.copy(alpha = .12f)
        },
        label = "quote update",
    )
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = animatedColor),
        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) stateColor else scheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TradingIcon(
                    if (buy) "UP" else "DOWN",
                    Modifier.size(16.dp),
                    stateColor,
                )
                Text(
                    price,
                    color = stateColor,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Text(label, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
    }
}
