/*
 * Runs a virtual forex paper-trading session for three USD pairs and publishes everything the UI
 * shows through one state flow. At start it loads the saved account, candles, events, sessions and
 * equity, then fills in missing history from bundled H1 files and analyzes it with the strategy
 * and the advisory model. Live ticks and connection status from the provider update quotes, and
 * background loops mark stale feeds and refresh history each minute. User orders and automatic
 * orders go through the virtual broker under one mutex and are committed to the repository before
 * the state and history are reloaded. Any storage exception sets a fatal flag that blocks later
 * account changes.
 */
package com.ixtevo.fx

import android.app.Application
import android.content.Intent
import com.google.gson.JsonParser
import com.ixtevo.fx.common.Candle
import com.ixtevo.fx.common.DataSource
import com.ixtevo.fx.common.ForexSymbol
import com.ixtevo.fx.common.Side
import com.ixtevo.fx.common.Tick
import com.ixtevo.fx.common.Timeframe
import com.ixtevo.fx.common.ZERO
import com.ixtevo.fx.common.decimal
import com.ixtevo.fx.database.DecisionEntity
import com.ixtevo.fx.database.TradingRepository
import com.ixtevo.fx.market.CandleAggregator
import com.ixtevo.fx.market.ConnectionStatus
import com.ixtevo.fx.network.SwissquoteProvider
import com.ixtevo.fx.risk.OrderIntent
import com.ixtevo.fx.risk.PositionSizing
import com.ixtevo.fx.strategy.Decision
import com.ixtevo.fx.strategy.StrategyContext
import com.ixtevo.fx.strategy.TrendContinuation
import com.ixtevo.fx.trading.AccountMetrics
import com.ixtevo.fx.trading.AuditEvent
import com.ixtevo.fx.trading.BrokerState
import com.ixtevo.fx.trading.OrderType
import com.ixtevo.fx.trading.Transition
import com.ixtevo.fx.trading.VirtualBroker
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TradingEngine(private val application: Application, internal val repository: TradingRepository) {
    /**
     * SupervisorJob keeps one failed child, such as a history fetch, from cancelling the
     * collectors and loops started in init.
     */
    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * The model is loaded once when the engine is built. candidate stays null until
     * checkModelUpdate stages a package with a different version.
     */
    internal val modelStore = ModelStore(application); private var model = modelStore.load().model; private var candidate: ModelStore.Candidate? = null
    val symbols = listOf(ForexSymbol("EUR","USD"), ForexSymbol("GBP","USD"), ForexSymbol("AUD","USD"))
    internal val broker = VirtualBroker(); internal val provider = SwissquoteProvider(viewModelScope)
    /**
     * The mutex serializes every change to the account and every candle save. mutable holds the
     * single UI state, and state is its read-only view.
     */
    internal val mutex = Mutex(); internal val mutable = MutableStateFlow(FxUiState()); val state: StateFlow<FxUiState> = mutable.asStateFlow()
    /**
     * autoPaper lives only in memory and starts false, so auto trading is always off after a
     * restart.
     */
    private var autoPaper = false; internal var lastSample = 0L
    internal val aggregator = CandleAggregator(Timeframe.M1)
    internal val strategy = TrendContinuation()

    init {
        viewModelScope.launch { try {
            val account = repository.latest()
            // Candles are read under the same source and key that refreshHistory saves under, then
            // grouped by symbol code.
            val persisted = repository.candles(DataSource.REAL,"yahoo-reference").groupBy { it.symbol.code }
            val current = mutable.value; val sessions = repository.sessions()
            val events = account?.let{repository.events(it.sessionId)}.orEmpty()
            val equity = account?.let{repository.equity(it.sessionId)}.orEmpty().map{it.equity.toDouble()}
            mutable.value = current.copy(account=account, candles=persisted, events=events, sessions=sessions, equity=equity, loading=false)
            // Runs after the persisted candles are published, so bundled files only fill symbols
            // that have no saved series.
            loadBundledHistory()
        } catch(_: Exception){failure()} }
        viewModelScope.launch { provider.status.collect { status ->
            mutable.update { it.copy(connection=status, quotes=if(status==ConnectionStatus.CONNECTED) it.quotes else emptyMap()) } } }
        // Each tick from the provider is handed to a TradingEngineCollector that holds this
        // engine.
        viewModelScope.launch { provider.ticks.collect(TradingEngineCollector(this@TradingEngine)) }
        // History refreshes every 60 seconds, but only while the status is exactly CONNECTED. A
        // STALE feed skips the refresh.
        viewModelScope.launch { while(isActive){ delay(60_000); if(mutable.value.connection==ConnectionStatus.CONNECTED) refreshHistory() } }
        // This loop can only downgrade CONNECTED to STALE. Only a later provider status emission,
        // collected above, can change it back.
        viewModelScope.launch { while(isActive){ delay(1_000); val now=System.currentTimeMillis()
            // A connected feed turns stale once any quote is older than 15 seconds
            mutable.update { current -> current.copy(
            connection=if(current.connection==ConnectionStatus.CONNECTED && current.quotes.values.any{now-it.timestamp>15_000}) ConnectionStatus.STALE else current.connection) } } }
    }
    fun createAccount(balanceText: String="10000"): Job = viewModelScope.launch { mutex.withLock { try {
        val balance = balanceText.toBigDecimalOrNull()
        // The bounds are inclusive: "100" and "1000000" pass, "99.99" or non-numeric text gets the
        // message.
        if(balance == null || balance<decimal("100") || balance>decimal("1000000")){ message("Starting balance must be 100–1,000,000 virtual USD"); return@withLock }
        // A new session is refused while the current one has any open position or pending order.
        if(mutable.value.account?.let{it.positions.isNotEmpty() || it.orders.isNotEmpty()} == true){ message("Close positions and cancel pending orders before starting a new session"); return@withLock }
        if(mutable.value.fatal) return@withLock
        val state = BrokerState(source=DataSource.REAL, startingBalance=balance, createdAt=System.currentTimeMillis())
        // Auto paper is disarmed before the new state is persisted. Events are cleared because the
        // new session has none yet.
        autoPaper = false; repository.create(state)
        mutable.update { it.copy(account=state, events=emptyList(), autoPaper=false, message="New REAL-data paper session created; previous sessions preserved") }
        refresh()
    } catch(_: Exception){failure()} } }
    fun toggleFeed(): Job = viewModelScope.launch { mutex.withLock {
        // OFFLINE is the only status that connects. CONNECTED, STALE or ERROR all take the
        // disconnect branch.
        if (mutable.value.connection == ConnectionStatus.OFFLINE) {
            if (mutable.value.fatal || mutable.value.account == null) return@withLock
            if (mutable.value.account?.source != DataSource.REAL) { message("Start a new real-data session first; MOCK records remain preserved."); return@withLock }
            // The foreground service is started before subscribing and connecting, and the history
            // fetch runs right after.
            application.startForegroundService(Intent(application, MarketService::class.java))
            provider.subscribe(symbols.toSet()); provider.connect(); refreshHistory()
        } else { provider.disconnect(); application.stopService(Intent(application, MarketService::class.java)); mutable.update { it.copy(quotes=emptyMap(), message="Offline. Execution paused; local analysis remains available.") } }
    } }

    fun place(symbol: ForexSymbol, side: Side, lots:String, stop:String, target:String, type:OrderType, trigger:String): Job = command{s,q,n->
        val volume=lots.toBigDecimalOrNull(); val stopLoss=stop.toBigDecimalOrNull(); val takeProfit=target.toBigDecimalOrNull(); val triggerPrice=trigger.toBigDecimalOrNull()
        // && binds tighter than ||, so a missing trigger is an error only for non-market order
        // types.
        if(volume==null || stopLoss==null || takeProfit==null || type!=OrderType.MARKET && triggerPrice==null) throw IllegalArgumentException("Enter valid decimal order values")
        val intent = OrderIntent(symbol, side, volume, stopLoss, takeProfit)
        // Market orders fill at the current quotes. Other types become pending orders at the
        // trigger, which the check above guarantees is non-null.
        if(type==OrderType.MARKET) broker.open(s, intent, q, n) else broker.placePending(s, intent, type, triggerPrice!!, q, n)}
    /**
     * A null volume closes without a volume. Text that fails to parse throws, and command reports
     * the error as a message.
     */
    fun close(id:String, volume:String?=null): Job = command{s,q,n->broker.close(s,id,volume?.toBigDecimalOrNull()?:volume?.let{throw IllegalArgumentException("Invalid close volume")},q,n)}
    /**
     * needsFeed is false, so pending orders can be cancelled while offline or stale.
     */
    fun cancel(id:String): Job = command(false){s,_,n->broker.cancel(s,id,n)}
    fun modify(id:String, stop:String, target:String): Job = command{s,q,n->broker.modify(s,id,stop.toBigDecimalOrNull()?:throw IllegalArgumentException("Invalid stop"),target.toBigDecimalOrNull()?:throw IllegalArgumentException("Invalid target"),q,n)}
    /**
     * Each command reads the account, quotes and time under the mutex. IllegalArgumentException
     * only shows a message, and any other exception makes the engine fatal.
     */
    private fun command(needsFeed:Boolean=true, action:(BrokerState, Map<String,Tick>, Long)->Transition) = viewModelScope.launch { mutex.withLock { try {
        if(mutable.value.fatal) return@withLock
        val old=mutable.value.account?:return@withLock; val now=System.currentTimeMillis()
        // Without a connected feed the action is not run. A rejection with the revision raised by
        // one and a REJECTED audit event is committed instead.
        val result=if(needsFeed && mutable.value.connection!=ConnectionStatus.CONNECTED) Transition(old.copy(revision=old.revision+1), listOf(AuditEvent(timestamp=now, action="REJECTED", detail="Market data unavailable")),"Market data unavailable") else action(old,mutable.value.quotes,now)
        // Rejected transitions are saved too, so the audit trail records them, and their error
        // text replaces the success message.
        save(old,result); message(result.error ?: "Virtual account updated")
    } catch(e: IllegalArgumentException){message(e.message ?: "Invalid order")} catch(_: Exception){failure()} } }
    /**
     * Commits first, then publishes the new broker state, then reloads the derived lists. If the
     * commit throws, the UI state stays unchanged.
     */
    internal suspend fun save(old: BrokerState, result: Transition) { repository.commit(old,result); mutable.update { it.copy(account=result.state) }; refresh() }
    /**
     * With no account, events and equity become empty lists while sessions are still reloaded.
     */
    internal suspend fun refresh(){ val c=mutable.value.account; val events=c?.let{repository.events(it.sessionId)}.orEmpty(); val sessions=repository.sessions(); val equity=c?.let{repository.equity(it.sessionId)}.orEmpty().map{it.equity.toDouble()}; mutable.update { it.copy(events=events, sessions=sessions, equity=equity) } }

    private suspend fun loadBundledHistory() {
        val existing = mutable.value.candles.toMutableMap()
        // Only symbols with no saved candles read a bundled file, for example EURUSD-H1.json for
        // EUR/USD.
        symbols.forEach { symbol -> if (existing[symbol.code].isNullOrEmpty()) {
            val text = application.assets.open("${symbol.base}${symbol.quote}-H1.json").bufferedReader().use { it.readText() }
            existing[symbol.code] = JsonParser.parseString(text).asJsonArray.map { c ->
                val item = c.asJsonArray; val t=item[0].asLong
                // Element 0 is the bar start t, and the bar ends one hour later at t+3,600,000 ms.
                // Elements 1–5 pass in order, the fifth truncated to a Long.
                Candle(symbol, Timeframe.H1, item[1].asDouble, item[2].asDouble, item[3].asDouble, item[4].asDouble, item[5].asDouble.toLong(), t, t+3_600_000)
            }.filter { it.closeTime<=System.currentTimeMillis() }
        } }
        analyze(existing)
    }
    /**
     * Signals come from the fixed symbol list, using an empty series where one is missing.
     * Opinions come only from map entries where infer returns non-null. All three fields are
     * replaced in one update.
     */
    private fun analyze(mapping: Map<String, List<Candle>>) { val now=System.currentTimeMillis(); val signals=symbols.map{strategy.evaluate(StrategyContext(it,Timeframe.H1,mapping[it.code].orEmpty(),now))}; val opinions=mapping.mapNotNull{(k,c)->model.infer(c)?.let{k to it}}.toMap(); mutable.update { it.copy(candles=mapping, signals=signals, opinions=opinions) } }

    fun refreshHistory(): Job = viewModelScope.launch {
        // A call made while historyBusy is true returns at once. The finally block always clears
        // the flag, even on failure.
        if(mutable.value.historyBusy) return@launch; mutable.update { it.copy(historyBusy=true) }
        try { var updated=0
            // Network fetches run on IO outside the mutex, so orders are not blocked while history
            // downloads.
            symbols.forEach { symbol -> val fetched=withContext(Dispatchers.IO){loadHistoryBars(symbol)}
                // Each fetched series is merged into the latest candle map, which keeps earlier
                // symbols' updates. An empty fetch leaves that series and the counter untouched.
                if(fetched.isNotEmpty()) mutex.withLock { repository.saveCandles(fetched, DataSource.REAL, "yahoo-reference"); analyze(mutable.value.candles + (symbol.code to fetched)); updated++ } }
            message(if(updated>0) "Updated $updated historical series. Reference OHLC is separate from live bid/ask." else "History unavailable. Saved observations remain available offline.")
        } catch(_: Exception){message("History refresh failed; saved data retained.")} finally { mutable.update { it.copy(historyBusy=false) } }
    }
    /**
     * The replay runs on the candles held when it was called, so later updates do not affect a run
     * in progress.
     */
    fun runResearch(): Job = viewModelScope.launch { val frames=mutable.value.candles; message("Running historical paper replay…"); try { val result=withContext(Dispatchers.Default){summarizeResearch(frames)}; mutable.update { it.copy(replayResult=result) }; message("Historical replay complete") } catch(e: Exception){message("Replay could not complete: ${e.message}")} }
    fun setAuto(enabled:Boolean){autoPaper=enabled;mutable.update { it.copy(autoPaper=enabled) };message(if(enabled) "Auto Paper armed. H1 rules, 0.5% target risk, fresh data and portfolio limits required. Resets to manual on restart." else "Auto Paper paused")}
    /**
     * The UI state is read once per pass, but the account is re-read for each signal, so an order
     * opened earlier in the loop blocks a second one on the same symbol.
     */
    internal suspend fun executeAuto(now:Long) {
        val s = mutable.value
        if(!autoPaper || s.connection!=ConnectionStatus.CONNECTED || s.fatal) return
        s.signals.forEach { signal ->
            if(signal.decision !in listOf(Decision.BUY, Decision.SELL)) return@forEach
            val close = s.candles[signal.symbol.code]?.lastOrNull()?:return@forEach
            // The last bar must have closed within the past two hours. A closeTime in the future
            // gives a negative age and is skipped.
            if(now-close.closeTime !in 0L..7_200_000L) return@forEach
            // A plain return ends the whole pass when there is no account.
            val current = mutable.value.account?:return
            val quote = s.quotes[signal.symbol.code]?:return@forEach; if(quote.invalidReason(now)!=null || current.positions.any{it.intent.symbol==signal.symbol}) return@forEach
            // The same session, symbol, bar close and strategy version always give the same id.
            val id="${current.sessionId}:${signal.symbol.code}:H1:${close.closeTime}:${strategy.id}:${strategy.version}"
            // A -1 result from recording the decision skips the signal without opening an order.
            if(repository.decision(DecisionEntity(id,current.sessionId,now,signal.symbol.code,Timeframe.H1.name,signal.decision.name,signal.setupScore,signal.reasons.joinToString("; ")))==-1L) return@forEach
            val side=if(signal.decision==Decision.BUY)Side.BUY else Side.SELL; val exec=broker.risk.executionPrice(side,quote); val stopDistance=signal.entry!!.minus(signal.stopLoss!!).abs()
            // The signal's stop distance is moved to the execution price, and the target is twice
            // that distance. Example: BUY at 1.1000 with entry 1.0950 and stop 1.0900 gives
            // distance 0.0050, stop 1.0950 and target 1.1100.
            val stop=if(side==Side.BUY) exec.minus(stopDistance) else exec.plus(stopDistance); val target=if(side==Side.BUY) exec.plus(stopDistance.times(decimal("2"))) else exec.minus(stopDistance.times(decimal("2")))
            val equity=broker.metrics(current,s.quotes,now).equity; if(equity<=ZERO||stop<=ZERO||target<=ZERO) return@forEach
            // The 0.5 matches the 0.5% target risk announced in setAuto.
            val lots = PositionSizing.lots(equity,decimal("0.5"),exec,stop,signal.symbol,BigDecimal.ONE,signal.symbol.pip.times(decimal("0.2")))
            save(current, broker.open(current, OrderIntent(signal.symbol,side,lots,stop,target,strategy.id,strategy.version,signal.setupScore,Timeframe.H1,signal.regime,signal.reasons.joinToString("; "),id), s.quotes, now))
        }
    }
    fun checkModelUpdate(): Job = viewModelScope.launch { try { val c=withContext(Dispatchers.IO){fetchVerifiedCandidate()}
        // A staged version only has to differ from the active one, not be higher.
        if(c.model.parameters.version==model.parameters.version) message("Model ${model.parameters.version} is current; signature and checksum verified.") else { candidate=c; message("Verified model ${c.model.parameters.version} staged. Run your baseline backtest before activation. AI remains advisory.") } } catch(e:Exception){message("Update unavailable or rejected: ${e.message}. Current model retained.")} }
    /**
     * The model and candidate change only after activateCandidate returns. The candles are then
     * re-analyzed so opinions reflect the new model.
     */
    fun activateModel(): Job = viewModelScope.launch { val c=candidate?:run{message("Check for a newer signed package first.");return@launch}; try { withContext(Dispatchers.IO){activateCandidate(c)}; model=c.model; candidate=null; analyze(mutable.value.candles); message("Activated advisory model ${model.parameters.version}") } catch(_:Exception){message("Activation failed; current model retained.")} }
    /**
     * Rollback leaves any staged candidate in place.
     */
    fun rollbackModel(): Job = viewModelScope.launch { try { val restored=withContext(Dispatchers.IO){loadRollbackModel()}; model=restored; analyze(mutable.value.candles); message("Restored advisory model ${model.parameters.version}") } catch(e:Exception){message("Rollback unavailable: ${e.message}")} }
    /**
     * Sets OFFLINE directly instead of waiting for a provider status, and disarms auto paper too.
     */
    fun stopMonitoring(): Job = viewModelScope.launch { autoPaper=false; provider.disconnect(); mutable.update { it.copy(connection=ConnectionStatus.OFFLINE,quotes=emptyMap(),autoPaper=false) } }
    /**
     * Nothing in this class clears fatal. Once it is set, createAccount, connecting in toggleFeed,
     * command and executeAuto all stop.
     */
    internal fun failure(){mutable.update { it.copy(loading=false,connection=ConnectionStatus.ERROR,message="Storage failure. Execution stopped. Restart the app to recover committed state.",fatal=true) }}
    fun message(value:String){mutable.update { it.copy(message=value) }}
    /**
     * Returns null when there is no account. It uses the quotes in the given state snapshot, not
     * the engine's current state.
     */
    fun metrics(s:FxUiState): AccountMetrics? = s.account?.let{broker.metrics(it,s.quotes)}
}
