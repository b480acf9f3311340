package com.ixtevo.fx

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.indicators.Indicators
import com.ixtevo.fx.market.ConnectionStatus
import com.ixtevo.fx.trading.AutoScanPolicy
import com.ixtevo.fx.trading.OrderType
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** This version's one screen: market, order ticket, portfolio, research and sessions in one scrolling column. */
@Composable
fun FxApp(state: FxUiState, vm: FxViewModel) {
    var symbolIndex by rememberSaveable { mutableIntStateOf(0) }
    var side by rememberSaveable { mutableStateOf(Side.BUY) }
    var type by rememberSaveable { mutableStateOf(OrderType.MARKET) }
    var lots by rememberSaveable { mutableStateOf("") }
    var stop by rememberSaveable { mutableStateOf("") }
    var target by rememberSaveable { mutableStateOf("") }
    var trigger by rememberSaveable { mutableStateOf("") }
    var reviewing by rememberSaveable { mutableStateOf(false) }
    var newSession by rememberSaveable { mutableStateOf(false) }
    var startingBalance by rememberSaveable { mutableStateOf("10000") }
    val symbol = vm.symbols[symbolIndex]
    val metrics = vm.metrics(state)
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("IXTEVO FX", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            state.message?.let { Text(it, color = Accent) }
            if (state.account == null) {
                Panel(ComposableSingletons_MainActivityKt.welcomeText)
                Button(onClick = { vm.createAccount() }, content = ComposableSingletons_MainActivityKt.createAccountLabel)
            }

            Section("Market")
            Panel(ComposableSingletons_MainActivityKt.quoteSourcesText)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (state.connection == ConnectionStatus.OFFLINE) Button(onClick = { vm.toggleFeed() }, content = ComposableSingletons_MainActivityKt.openMarketLabel)
                else TextButton(onClick = { vm.toggleFeed() }) { Text("GO OFFLINE") }
                Text(state.connection.name, Modifier.padding(top = 12.dp), color = Muted)
            }
            vm.symbols.forEachIndexed { index, s ->
                val quote = state.quotes[s.code]
                Text(s.code, fontWeight = FontWeight.Bold)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // BID sells and ASK buys; a tap picks the symbol and side for the ticket.
                    listOf(Side.SELL to quote?.bid, Side.BUY to quote?.ask).forEach { (tileSide, price) ->
                        QuoteTile(
                            label = if (tileSide == Side.SELL) "BID" else "ASK",
                            price = price?.toPlainString() ?: "—",
                            selected = index == symbolIndex && side == tileSide,
                            buy = tileSide == Side.BUY,
                            modifier = Modifier.weight(1f).semantics { contentDescription = "${tileSide.name} ${s.code}" },
                        ) {
                            symbolIndex = index; side = tileSide
                            if (type != OrderType.MARKET && !type.name.startsWith(tileSide.name)) type = OrderType.MARKET
                        }
                    }
                }
            }
            LiveChart(state, symbol)
            state.signals.forEach { signal ->
                val opinion = state.opinions[signal.symbol.code]
                Text(
                    "${signal.symbol.code} H1 · ${signal.decision.name} · score ${signal.setupScore} · ${signal.regime.name}" +
                        (opinion?.let { "\nModel ${it.version} · ${it.label}" } ?: ""),
                )
            }

            Section("Trade")
            Text("${symbol.code} · ${side.name}", fontWeight = FontWeight.Bold)
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OrderType.entries.filter { it == OrderType.MARKET || it.name.startsWith(side.name) }.forEach {
                    FilterChip(selected = type == it, onClick = { type = it }, label = { Text(it.name.replace('_', ' ')) })
                }
            }
            if (type != OrderType.MARKET) Field(trigger, "Trigger price") { trigger = it }
            Field(lots, "Lots") { lots = it }
            Field(stop, "Stop loss") { stop = it }
            Field(target, "Take profit") { target = it }
            OutlinedButton(onClick = {
                val tick = state.quotes[symbol.code]
                val atr = Indicators.atr(state.candles[symbol.code].orEmpty()).lastOrNull()?.takeIf { it.isFinite() && it > 0 }
                val equity = metrics?.equity
                when {
                    equity == null -> vm.message("Create a virtual account first")
                    tick == null -> vm.message("Assisted setup needs a live quote; open the market")
                    atr == null -> vm.message("Assisted setup needs H1 history for ATR")
                    else -> {
                        val score = state.signals.firstOrNull { it.symbol == symbol }?.setupScore ?: 0
                        val intent = AutoScanPolicy.assisted(tick, side, atr, equity, "assisted", score)
                        lots = intent.lots.toPlainString(); stop = price(intent.stopLoss); target = price(intent.takeProfit)
                    }
                }
            }, content = ComposableSingletons_MainActivityKt.assistedSetupLabel)
            Button(onClick = { reviewing = true }, content = ComposableSingletons_MainActivityKt.reviewOrderLabel)

            if (state.account != null) {
                Section("Portfolio")
                metrics?.let { m ->
                    Text("Balance ${money(m.balance)} · Equity ${money(m.equity)}")
                    Text("Margin ${money(m.margin)} · Free margin ${money(m.freeMargin)} · Margin level ${m.marginLevel?.let { money(it) + "%" } ?: "—"}")
                }
                if (state.equity.size >= 2) EquitySparkline(state.equity)
                val account = state.account
                if (account.positions.isEmpty() && account.orders.isEmpty()) Panel(ComposableSingletons_MainActivityKt.emptyPortfolioText)
                account.positions.forEach { p ->
                    key(p.id) {
                        var volume by remember { mutableStateOf("") }
                        var newStop by remember { mutableStateOf(p.intent.stopLoss.toPlainString()) }
                        var newTarget by remember { mutableStateOf(p.intent.takeProfit.toPlainString()) }
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("${p.id.take(8)} · ${p.intent.symbol.code} ${p.intent.side.name} ${p.intent.lots.toPlainString()} lots @ ${p.entry.toPlainString()}")
                                Text("SL ${p.intent.stopLoss.toPlainString()} · TP ${p.intent.takeProfit.toPlainString()}", color = Muted)
                                Field(volume, "Close lots (blank = all)") { volume = it }
                                Button(onClick = { vm.close(p.id, volume.ifBlank { null }) }, content = ComposableSingletons_MainActivityKt.closeVolumeLabel)
                                Field(newStop, "New stop") { newStop = it }
                                Field(newTarget, "New target") { newTarget = it }
                                OutlinedButton(onClick = { vm.modify(p.id, newStop, newTarget) }, content = ComposableSingletons_MainActivityKt.modifyStopsLabel)
                            }
                        }
                    }
                }
                account.orders.forEach { o ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("${o.id.take(8)} · ${o.intent.symbol.code} ${o.type.name.replace('_', ' ')} ${o.intent.lots.toPlainString()} lots @ ${o.price.toPlainString()}")
                            Text("SL ${o.intent.stopLoss.toPlainString()} · TP ${o.intent.takeProfit.toPlainString()}", color = Muted)
                            OutlinedButton(onClick = { vm.cancel(o.id) }, content = ComposableSingletons_MainActivityKt.cancelPendingOrderLabel)
                        }
                    }
                }
                state.events.take(10).forEach { Text("${it.action} · ${it.detail}", color = Muted, style = MaterialTheme.typography.bodySmall) }
            }

            Section("Research")
            Panel(ComposableSingletons_MainActivityKt.strategyDescriptionText)
            OutlinedButton(onClick = { vm.runResearch() }, content = ComposableSingletons_MainActivityKt.runBacktestLabel)
            state.replayResult?.let { Text(it) }
            if (state.autoPaper) OutlinedButton(onClick = { vm.setAuto(false) }, content = ComposableSingletons_MainActivityKt.pauseAutoPaperLabel)
            else OutlinedButton(onClick = { vm.setAuto(true) }, content = ComposableSingletons_MainActivityKt.enableAutoPaperLabel)
            OutlinedButton(onClick = { vm.checkModelUpdate() }, content = ComposableSingletons_MainActivityKt.checkSignedUpdateLabel)
            OutlinedButton(onClick = { vm.activateModel() }, content = ComposableSingletons_MainActivityKt.activatePackageLabel)
            OutlinedButton(onClick = { vm.rollbackModel() }, content = ComposableSingletons_MainActivityKt.rollBackModelLabel)

            if (state.account != null) {
                Section("Sessions")
                val formatter = remember { DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()) }
                state.sessions.forEach {
                    Text("${it.sessionId.take(8)} · start ${money(it.startingBalance)} · balance ${money(it.balance)} · ${formatter.format(Instant.ofEpochMilli(it.createdAt))}")
                }
                OutlinedButton(onClick = { newSession = true }, content = ComposableSingletons_MainActivityKt.startNewSessionLabel)
            }
        }
    }
    if (reviewing) AlertDialog(
        onDismissRequest = { reviewing = false },
        title = ComposableSingletons_MainActivityKt.confirmOrderTitle,
        text = {
            Text(
                "${symbol.code} ${side.name} ${type.name.replace('_', ' ')}${if (type != OrderType.MARKET) " @ $trigger" else ""}\n" +
                    "Lots $lots · Stop loss $stop · Take profit $target",
            )
        },
        confirmButton = {
            Button(onClick = { reviewing = false; vm.place(symbol, side, lots, stop, target, type, trigger) }, content = ComposableSingletons_MainActivityKt.placeOrderLabel)
        },
        dismissButton = { TextButton(onClick = { reviewing = false }, content = ComposableSingletons_MainActivityKt.cancelOrderReviewLabel) },
    )
    if (newSession) AlertDialog(
        onDismissRequest = { newSession = false },
        title = ComposableSingletons_MainActivityKt.newSessionTitle,
        text = { Field(startingBalance, "Starting balance") { startingBalance = it } },
        confirmButton = {
            Button(onClick = { newSession = false; vm.createAccount(startingBalance) }, content = ComposableSingletons_MainActivityKt.createSessionLabel)
        },
        dismissButton = { TextButton(onClick = { newSession = false }, content = ComposableSingletons_MainActivityKt.cancelNewSessionLabel) },
    )
}

@Composable
private fun Section(title: String) {
    HorizontalDivider()
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) }
}

@Composable
private fun Field(value: String, label: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}

private fun price(value: BigDecimal) = value.setScale(5, RoundingMode.HALF_UP).toPlainString()
private fun money(value: BigDecimal) = value.setScale(2, RoundingMode.HALF_UP).toPlainString()
