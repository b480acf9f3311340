/*
 * Lists the three theme choices a caller can select: SYSTEM, DARK or LIGHT.
 */
package com.ixtevo.fx

enum class ThemeChoice { SYSTEM, DARK, LIGHT }
