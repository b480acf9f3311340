package com.ixtevo.fx

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.Color

val Accent = Color(0xFF4C8DFF)
val Positive = Color(0xFF2FC48D)
val Ink = Color(0xFF0B1220)
val Panel = Color(0xFF151F33)
val Muted = Color(0xFF9AA8BF)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = ComposableSingletons_MainActivityKt.themedRootScreen)
    }
}
