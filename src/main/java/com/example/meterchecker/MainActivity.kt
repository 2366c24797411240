/*
 * Shows the result of an update check in one TextView. One coroutine copies each state from the
 * view model's flow into the text while a second runs the check. Both run in a main-thread scope
 * that is cancelled on destroy.
 */
package com.example.meterchecker

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.example.meterchecker.compose.viewmodels.UltraSimpleUpdateViewModel
import com.example.meterchecker.compose.viewmodels.UpdateState
import com.example.meterchecker.compose.viewmodels.checkForUpdates
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    val viewModel = UltraSimpleUpdateViewModel()
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val textView = TextView(this)
        setContentView(textView)
        scope.launch { viewModel.updateState.collect { textView.text = describe(it) } }
        scope.launch { viewModel.checkForUpdates(this@MainActivity) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Branches are tested in order, so a state that is checking and also has an error shows only
     * the checking text. A state that matches no branch shows an empty string.
     */
    private fun describe(state: UpdateState): String = when {
        state.isChecking -> "Проверка обновлений..."
        state.errorMessage != null -> state.errorMessage
        state.updateInfo != null -> with(state.updateInfo) { "$title: $versionName\n$description\n$downloadUrl" }
        state.isUpToDate -> "Последняя версия"
        else -> ""
    }
}
