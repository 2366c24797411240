/*
 * Immutable snapshot of one update check, where every flag defaults to false and every field to
 * null.
 */
package com.example.meterchecker.compose.viewmodels

import com.example.meterchecker.data.UpdateInfo

data class UpdateState(
    val isChecking: Boolean = false,
    val isUpdateAvailable: Boolean = false,
    val updateInfo: UpdateInfo? = null,
    val errorMessage: String? = null,
    val isUpToDate: Boolean = false
)
