package com.ixtevo.fx.common

/**
 * Bar length in minutes; declaration order runs from the shortest to the longest.
 */
enum class Timeframe(val minutes: Int) { M1(1), M5(5), M15(15), M30(30), H1(60), H4(240), D1(1_440) }
