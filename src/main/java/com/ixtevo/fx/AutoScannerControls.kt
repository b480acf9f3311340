/*
 * Renders a card that reports and toggles automatic paper trading from FxUiState and
 * FxViewModel.setAuto. Starting takes two steps: the Start button only raises a local confirmation
 * flag, and the dialog's confirm button clears that flag before calling setAuto(true). Stopping
 * calls setAuto(false) directly, with no dialog. The flag lives in remember, so it survives
 * recomposition but stays local to this composable.
 */
package com.ixtevo.fx

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixtevo.fx.market.ConnectionStatus
import com.ixtevo.fx.trading.AutoScanPolicy

@Composable
fun AutoScannerControls(state: FxUiState, vm: FxViewModel) {
    // Kept outside FxUiState, so opening or cancelling the dialog never touches view-model state.
    val askConfirm = remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("AUTOMATIC SCAN → PAPER TRADE", style = MaterialTheme.typography.titleMedium)
            // Counts show 0 while no account is loaded.
            val open = state.account?.positions?.size ?: 0
            val pending = state.account?.orders?.size ?: 0
            Text("$open / ${AutoScanPolicy.MAX_TRADES} open · $pending pending")
            // The first matching case wins, so a paused toggle outranks connection state: a
            // disconnected feed while paused still reads Paused, and autoStatus shows only when
            // running and connected.
            Text(when {
                !state.autoPaper -> "Paused"
                state.connection != ConnectionStatus.CONNECTED -> "Waiting for fresh market data"
                else -> state.autoStatus
            })
            Text("Follow scanner rank 1 · EUR/USD · scan every minute · up to 3 total slots · assisted 0.5% target risk per entry. After a close, rescan and replace only when the setup qualifies.", style = MaterialTheme.typography.bodySmall)
            // Start is enabled only with a loaded account, a CONNECTED feed and no fatal flag; for
            // example, an account loaded while the feed is not CONNECTED leaves it disabled.
            if (state.autoPaper) OutlinedButton({ vm.setAuto(false) }) { Text("Stop automatic paper trading") }
            else Button({ askConfirm.value = true },
                enabled = state.account != null && state.connection == ConnectionStatus.CONNECTED && !state.fatal) {
                Text("Start automatic paper trading")
            }
        }
    }
    // Drawn outside the Card while the flag is true; tapping outside, Cancel and confirm all reset
    // it.
    if (askConfirm.value) AlertDialog(
        onDismissRequest = { askConfirm.value = false },
        confirmButton = {
            TextButton({ askConfirm.value = false; vm.setAuto(true) }) { Text("Confirm and start") }
        },
        dismissButton = { TextButton({ askConfirm.value = false }) { Text("Cancel") } },
        title = { Text("Start automatic Paper Trading?") },
        text = {
            Text("Auto Paper can now maintain up to 3 simultaneous assisted EUR/USD entries. It follows fresh scanner rank 1, uses a time-based scalping stop, rescans after each close, and replaces the closed slot only when the setup qualifies.\n\nOnly the virtual London account and stored preferences can change. Live scans and notifications never route broker orders, expose Oanda credentials, or request broker confirmation.")
        }
    )
}
