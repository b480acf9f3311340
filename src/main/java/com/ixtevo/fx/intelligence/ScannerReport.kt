/*
 * Carries one scanner report's time, best pair, qualifying count, mode and text.
 */
package com.ixtevo.fx.intelligence

data class ScannerReport(val generatedAt: Long, val bestPair: String?, val candidates: Int, val mode: String, val body: String)
