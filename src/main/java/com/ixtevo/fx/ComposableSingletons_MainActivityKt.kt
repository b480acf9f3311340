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

/**
 * Each lambda is stored once in this object, so every composition gets the same instance and
 * Compose can skip content that has not changed.
 */
@Suppress("FunctionName")
internal object ComposableSingletons_MainActivityKt {
    /**
     * Builds the root screen: it resolves FxViewModel from the nearest ViewModelStoreOwner, so
     * recompositions and configuration changes reuse the same instance instead of creating a new
     * one.
     */
    internal val lambda_1403821663: @Composable () -> Unit = {
        val owner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        val factory = if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras
        else CreationExtras.Empty
        val viewModel: FxViewModel = viewModel(viewModelStoreOwner = owner, extras = factory)
        FxApp(viewModel.state.collectAsStateWithLifecycle().value, viewModel)
    }

    /**
     * Wraps the root screen in the dark app palette. Only onSurface is given a literal color here.
     * The other roles use shared constants.
     */
    internal val lambda_1576809227: @Composable () -> Unit = {
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = Accent,
                secondary = Positive,
                background = Ink,
                surface = Panel,
                onSurface = Color(0xFFE7EDF8)
            ),
            content = lambda_1403821663
        )
    }

    internal val lambda_839588583: @Composable ColumnScope.() -> Unit = {
        Text(
            "Explore market analysis, risk checks and a virtual Forex account. Every fill follows incoming quotes, with spread and slippage."
        )
        Text(
            "Live indicative Forex quotes, local analysis, and a virtual USD account. No deposits or real-money orders. Internet is required for fresh prices.",
            color = Color(0xFFFFD395)
        )
    }

    internal val lambda1766288506: @Composable RowScope.() -> Unit = { Text("CREATE VIRTUAL ACCOUNT") }

    internal val lambda2092504464: @Composable ColumnScope.() -> Unit = {
        Text(
            "Swissquote indicative bid/ask quotes power paper execution. Yahoo reference H1 candles power analysis. Public feeds can be delayed or unavailable. Stops execute only while monitoring is running and fresh quotes are available.",
            color = Muted
        )
    }

    internal val lambda1075808834: @Composable RowScope.() -> Unit = { Text("OPEN MARKET") }

    internal val lambda_938449661: @Composable RowScope.() -> Unit = { Text("ASSISTED SETUP · 0.5% RISK") }

    internal val lambda602997573: @Composable RowScope.() -> Unit = { Text("REVIEW VIRTUAL ORDER") }

    internal val lambda_1609786365: @Composable RowScope.() -> Unit = { Text("PLACE ORDER") }

    internal val lambda1067740481: @Composable RowScope.() -> Unit = { Text("CANCEL") }

    internal val lambda1002462172: @Composable () -> Unit = { Text("Confirm virtual order") }

    internal val lambda1637284906: @Composable ColumnScope.() -> Unit = {
        Text(
            "Place a virtual order from Trade. Positions and pending orders will appear here.",
            color = Muted
        )
    }

    internal val lambda508162228: @Composable RowScope.() -> Unit = { Text("CLOSE VOLUME") }

    internal val lambda408457543: @Composable RowScope.() -> Unit = { Text("MODIFY SL / TP") }

    internal val lambda1023869175: @Composable RowScope.() -> Unit = { Text("CANCEL PENDING ORDER") }

    internal val lambda_1204748561: @Composable RowScope.() -> Unit = { Text("RUN OFFLINE BACKTEST") }

    internal val lambda1523589452: @Composable RowScope.() -> Unit = { Text("ENABLE AUTO PAPER") }

    internal val lambda3169614: @Composable RowScope.() -> Unit = { Text("PAUSE AUTO PAPER") }

    internal val lambda1211087789: @Composable RowScope.() -> Unit = { Text("CHECK SIGNED UPDATE") }

    internal val lambda151781304: @Composable RowScope.() -> Unit = { Text("ACTIVATE VERIFIED PACKAGE") }

    internal val lambda273472751: @Composable RowScope.() -> Unit = { Text("ROLL BACK MODEL") }

    internal val lambda_1311589862: @Composable ColumnScope.() -> Unit = {
        Text("Trend Continuation · 1.0.0")
        Text(
            "Local EMA, RSI, ATR and ADX rules. Manual execution with enforced risk limits. Research model is advisory; profitability has not been validated.",
            color = Muted
        )
    }

    internal val lambda_668043157: @Composable RowScope.() -> Unit = { Text("START NEW SESSION") }

    internal val lambda_1947818001: @Composable RowScope.() -> Unit = { Text("CREATE SESSION") }

    internal val lambda699786353: @Composable RowScope.() -> Unit = { Text("CANCEL") }

    internal val lambda333809718: @Composable () -> Unit = { Text("Start a new virtual session?") }
}
