/*
 * Holds the app's fixed composable lambdas as singletons, so each is built once when the object
 * initializes and later compositions reuse the same instance. The themed root wraps the plain root
 * in a dark Material 3 colour scheme. The plain root resolves an FxViewModel from the current
 * ViewModelStoreOwner, collects its state in a lifecycle-aware way, and hands the state and the
 * ViewModel to FxApp. The remaining members are static text blocks: RowScope lambdas for button
 * content and ColumnScope lambdas for stacked paragraphs.
 */
package com.ixtevo.fx

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

@Suppress("FunctionName")
internal object ComposableSingletons_MainActivityKt {
    /**
     * Fails fast with an IllegalStateException when no ViewModelStoreOwner is in the composition.
     * Although it is named factory, the value is CreationExtras: the owner's defaults when it
     * offers them, otherwise empty ones. collectAsStateWithLifecycle stops collecting below the
     * STARTED state by default. Each new state value recomposes FxApp.
     */
    internal val rootScreen: @Composable () -> Unit = {
        val owner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        val factory = if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras
        else CreationExtras.Empty
        val viewModel: FxViewModel = viewModel(viewModelStoreOwner = owner, extras = factory)
        FxApp(viewModel.state.collectAsStateWithLifecycle().value, viewModel)
    }

    /**
     * rootScreen is read only when this lambda runs, so it is already initialized by then. Any
     * colour slot not passed here keeps the darkColorScheme default.
     */
    internal val themedRootScreen: @Composable () -> Unit = {
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = Accent,
                secondary = Positive,
                background = Ink,
                surface = Panel,
                onSurface = Color(0xFFE7EDF8)
            ),
            content = rootScreen
        )
    }

    /**
     * Stacks two paragraphs, with the second, a notice about virtual funds and the need for
     * internet, drawn in a warm highlight colour.
     */
    internal val welcomeText: @Composable ColumnScope.() -> Unit = {
        Text(
            "Explore market analysis, risk checks and a virtual Forex account. Every fill follows incoming quotes, with spread and slippage."
        )
        Text(
            "Live indicative Forex quotes, local analysis, and a virtual USD account. No deposits or real-money orders. Internet is required for fresh prices.",
            color = Color(0xFFFFD395)
        )
    }

    /**
     * Each RowScope lambda matches the content slot type of Material 3 buttons, so it can be
     * passed directly as a button's body.
     */
    internal val createAccountLabel: @Composable RowScope.() -> Unit = { Text("CREATE VIRTUAL ACCOUNT") }

    internal val quoteSourcesText: @Composable ColumnScope.() -> Unit = {
        Text(
            "Swissquote indicative bid/ask quotes power paper execution. Yahoo reference H1 candles power analysis. Public feeds can be delayed or unavailable. Stops execute only while monitoring is running and fresh quotes are available.",
            color = Muted
        )
    }

    internal val openMarketLabel: @Composable RowScope.() -> Unit = { Text("OPEN MARKET") }

    /**
     * The 0.5% shown here is label text only; nothing in this object applies a risk value.
     */
    internal val assistedSetupLabel: @Composable RowScope.() -> Unit = { Text("ASSISTED SETUP · 0.5% RISK") }

    internal val reviewOrderLabel: @Composable RowScope.() -> Unit = { Text("REVIEW VIRTUAL ORDER") }

    internal val placeOrderLabel: @Composable RowScope.() -> Unit = { Text("PLACE ORDER") }

    /**
     * Same text as cancelNewSessionLabel but a separate instance, so the order-review and session
     * dialogs can change their wording independently.
     */
    internal val cancelOrderReviewLabel: @Composable RowScope.() -> Unit = { Text("CANCEL") }

    /**
     * No receiver, matching a plain slot such as a dialog title.
     */
    internal val confirmOrderTitle: @Composable () -> Unit = { Text("Confirm virtual order") }

    internal val emptyPortfolioText: @Composable ColumnScope.() -> Unit = {
        Text(
            "Place a virtual order from Trade. Positions and pending orders will appear here.",
            color = Muted
        )
    }

    internal val closeVolumeLabel: @Composable RowScope.() -> Unit = { Text("CLOSE VOLUME") }

    internal val modifyStopsLabel: @Composable RowScope.() -> Unit = { Text("MODIFY SL / TP") }

    internal val cancelPendingOrderLabel: @Composable RowScope.() -> Unit = { Text("CANCEL PENDING ORDER") }

    internal val runBacktestLabel: @Composable RowScope.() -> Unit = { Text("RUN OFFLINE BACKTEST") }

    internal val enableAutoPaperLabel: @Composable RowScope.() -> Unit = { Text("ENABLE AUTO PAPER") }

    internal val pauseAutoPaperLabel: @Composable RowScope.() -> Unit = { Text("PAUSE AUTO PAPER") }

    internal val checkSignedUpdateLabel: @Composable RowScope.() -> Unit = { Text("CHECK SIGNED UPDATE") }

    internal val activatePackageLabel: @Composable RowScope.() -> Unit = { Text("ACTIVATE VERIFIED PACKAGE") }

    internal val rollBackModelLabel: @Composable RowScope.() -> Unit = { Text("ROLL BACK MODEL") }

    /**
     * The strategy name and version are hard-coded text, not read from any model state.
     */
    internal val strategyDescriptionText: @Composable ColumnScope.() -> Unit = {
        Text("Trend Continuation · 1.0.0")
        Text(
            "Local EMA, RSI, ATR and ADX rules. Manual execution with enforced risk limits. Research model is advisory; profitability has not been validated.",
            color = Muted
        )
    }

    internal val startNewSessionLabel: @Composable RowScope.() -> Unit = { Text("START NEW SESSION") }

    internal val createSessionLabel: @Composable RowScope.() -> Unit = { Text("CREATE SESSION") }

    internal val cancelNewSessionLabel: @Composable RowScope.() -> Unit = { Text("CANCEL") }

    /**
     * Pairs with createSessionLabel and cancelNewSessionLabel as the wording for the new-session
     * confirmation.
     */
    internal val newSessionTitle: @Composable () -> Unit = { Text("Start a new virtual session?") }
}
