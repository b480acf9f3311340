/*
 * Merges signals from distinct strategy versions for one symbol, timeframe and timestamp into a
 * single consensus. Any conflict between buy and sell yields NO_TRADE, and too few agreeing votes
 * yield WAIT.
 */
package com.ixtevo.fx.strategy

class ConsensusEngine(private val minimumAgreement: Int = 2) {
    init { require(minimumAgreement > 0) }

    fun combine(signals: List<TradeSignal>): Consensus {
        require(signals.map { it.symbol to it.timeframe to it.timestamp }.distinct().size <= 1)
        require(signals.map { it.strategyId to it.strategyVersion }.distinct().size == signals.size)
        val buys = signals.filter { it.decision == Decision.BUY }
        val sells = signals.filter { it.decision == Decision.SELL }
        if (buys.isNotEmpty() && sells.isNotEmpty()) return Consensus(Decision.NO_TRADE, 0, listOf("Conflicting strategies"))
        // If neither side voted, sells is empty, so the check below returns WAIT, since
        // minimumAgreement is at least 1.
        val agreeing = if (buys.isNotEmpty()) buys else sells
        if (agreeing.size < minimumAgreement) return Consensus(Decision.WAIT, 0, listOf("Insufficient strategy agreement"))
        // The score is the truncated mean: scores of 70 and 75 give 72.
        return Consensus(agreeing.first().decision, agreeing.map { it.setupScore }.average().toInt(), agreeing.flatMap { it.reasons })
    }
}
