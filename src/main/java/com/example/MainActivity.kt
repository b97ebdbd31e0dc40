package com.example

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.example.ui.MainViewModel
import com.example.ui.theme.MyApplicationTheme

/**
 * Creates the view model (its countdown and heartbeat loops start with it), checks for an update
 * and starts the floating overlay when the app may draw over other apps.
 */
class MainActivity : ComponentActivity() {

    lateinit var viewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        setContent {
            MyApplicationTheme {}
        }
        UpdateManager(this).checkForUpdate()
        if (Settings.canDrawOverlays(this)) {
            startForegroundService(Intent(this, OverlayService::class.java))
        }
    }
}
