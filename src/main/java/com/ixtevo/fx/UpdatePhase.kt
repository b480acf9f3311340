/*
 * Enumerates the phases an app update flow can report.
 */
package com.ixtevo.fx

enum class UpdatePhase { IDLE, CHECKING, CURRENT, AVAILABLE, DOWNLOADING, READY, ERROR }
