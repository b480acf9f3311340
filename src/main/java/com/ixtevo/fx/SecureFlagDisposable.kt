/*
 * Compose disposal result restoring a window's earlier secure-flag state.
 */
package com.ixtevo.fx

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class SecureFlagDisposable(private val previouslySecure: Boolean, private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        // Clears the flag only if it wasn't set before; a null window is skipped.
        if (!previouslySecure) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
