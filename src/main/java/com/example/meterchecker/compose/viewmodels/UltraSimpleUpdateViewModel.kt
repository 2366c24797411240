/*
 * Holds update-check state in a flow and gives helpers for it: a connectivity test, a fetch of the
 * update document as text on the IO dispatcher, and saving a version code to private preferences.
 */
package com.example.meterchecker.compose.viewmodels

import android.content.Context
import android.net.ConnectivityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import java.net.URL

class UltraSimpleUpdateViewModel {
    internal val _updateState = MutableStateFlow(UpdateState())
    val updateState: StateFlow<UpdateState> = _updateState

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    suspend fun fetchUpdateInfoManually(): String = withContext(Dispatchers.IO) {
        // When the update.url system property is set, it replaces the default address, and the
        // tests point it at a local server.
        URL(System.getProperty("update.url", "https://updates.example/prog/android/meterchecker/upgrade.json")).readText()
    }

    fun saveLastServerVersionCode(context: Context, versionCode: Int) {
        context.getSharedPreferences("update_prefs", Context.MODE_PRIVATE).edit()
            .putInt("last_server_version_code", versionCode).apply()
    }
}
