/*
 * Extends UltraSimpleUpdateViewModel with a suspending update check that takes _updateState
 * through one cycle: mark it running, require a network, fetch and validate a JSON string, build
 * UpdateInfo, store the server code, then compare it with the fixed current code 40. Every
 * outcome, even a thrown exception, replaces the state with a fresh UpdateState whose isChecking
 * is false, so observers see exactly one of available, up to date or error.
 */
package com.example.meterchecker.compose.viewmodels

import android.content.Context
import android.util.Log
import com.example.meterchecker.data.UpdateInfo
import org.json.JSONObject

/**
 * Проверка обновлений: загружает JSON с сервера и сравнивает versionCode с текущей версией
 */
suspend fun UltraSimpleUpdateViewModel.checkForUpdates(context: Context) {
    // Copying keeps earlier fields such as updateInfo visible while the check runs, and clears any
    // previous error.
    _updateState.value = _updateState.value.copy(isChecking = true, errorMessage = null)

    try {
        Log.d("UpdateChecker", "=== Начало проверки обновлений ===")

        val currentVersionCode = 40
        val currentVersionName = "5.5"
        Log.d("UpdateChecker", "Текущая версия в BuildConfig: $currentVersionName ($currentVersionCode)")

        // Throwing here sends the no-network case into the catch block below, so it appears as
        // errorMessage rather than as its own state.
        if (!isNetworkAvailable(context)) {
            Log.e("UpdateChecker", "Нет интернет-соединения")
            throw Exception("Нет интернет-соединения")
        }

        Log.d("UpdateChecker", "Интернет соединение доступно")

        // Читаем JSON с сервера
        Log.d("UpdateChecker", "Запрос к серверу: https://updates.example/prog/android/meterchecker/upgrade.json")
        val jsonString = fetchUpdateInfoManually()

        Log.d("UpdateChecker", "Получен JSON: ${jsonString.take(200)}...")

        // A malformed body makes the JSONObject constructor throw JSONException, which the catch
        // below also handles.
        val json = JSONObject(jsonString)
        val serverVersionCode = json.optInt("versionCode", 0)
        val serverVersionName = json.optString("versionName", "")
        val downloadUrl = json.optString("downloadUrl", "")

        // optInt yields 0 and optString yields "" for absent keys, so a missing field, or an
        // explicit versionCode of 0, ends here as an error.
        if (serverVersionCode == 0 || serverVersionName.isBlank() || downloadUrl.isBlank()) {
            throw Exception("Некорректный формат JSON: отсутствуют обязательные поля (versionCode, versionName или downloadUrl)")
        }

        Log.d("UpdateChecker", "Распаршено: versionCode=$serverVersionCode, versionName=$serverVersionName, downloadUrl=$downloadUrl")

        // Создаем UpdateInfo
        val updateInfo = UpdateInfo(
            versionCode = serverVersionCode,
            versionName = serverVersionName,
            title = json.optString("title", "Обновление доступно"),
            description = json.optString("description", "Обновите приложение для получения новых функций"),
            downloadUrl = downloadUrl,
            isCritical = json.optBoolean("critical", false),
            releaseDate = json.optString("releaseDate", ""),
            fileSizeMB = json.optDouble("fileSizeMB", 0.0).toFloat(),
            minSdk = json.optInt("minSdk", 0)
        )

        // Сохраняем версию с сервера
        saveLastServerVersionCode(context, serverVersionCode)

        Log.d("UpdateChecker", "Найдена версия на сервере: ${updateInfo.versionName} (${updateInfo.versionCode})")

        // Сравнение версий
        val isServerVersionNewer = serverVersionCode > currentVersionCode

        Log.d(
            "UpdateChecker",
            "Сравнение: сервер=$serverVersionCode, текущая=$currentVersionCode, isServerVersionNewer=$isServerVersionNewer"
        )

        // Only a strictly greater code counts: server 41 against 40 offers the update, while 40 or
        // 39 both report up to date.
        if (isServerVersionNewer) {
            // ✅ Есть обновление
            Log.d("UpdateChecker", "✓ ДОСТУПНО ОБНОВЛЕНИЕ! (сервер: $serverVersionCode > текущая: $currentVersionCode)")
            Log.d("UpdateChecker", "✓ Название версии: ${updateInfo.versionName}")
            Log.d("UpdateChecker", "✓ Ссылка для скачивания: ${updateInfo.downloadUrl}")

            _updateState.value = UpdateState(
                isChecking = false,
                isUpdateAvailable = true,
                updateInfo = updateInfo,
                isUpToDate = false
            )
        } else {
            // ❌ Обновлений нет
            Log.d("UpdateChecker", "✗ Приложение обновлено (серверная версия: $serverVersionCode, текущая: $currentVersionCode)")

            // The parsed updateInfo is dropped here, so the UI gets update details only when a
            // newer version exists.
            _updateState.value = UpdateState(
                isChecking = false,
                isUpdateAvailable = false,
                updateInfo = null,
                isUpToDate = true
            )
        }

        Log.d("UpdateChecker", "=== Проверка обновлений завершена ===")

    } catch (e: Exception) {
        Log.e("UpdateChecker", "❌ Ошибка проверки обновлений", e)
        // isUpToDate stays false, which separates a failed check from the up-to-date result above.
        _updateState.value = UpdateState(
            isChecking = false,
            isUpdateAvailable = false,
            updateInfo = null,
            errorMessage = "Ошибка: ${e.localizedMessage}",
            isUpToDate = false
        )
    }
}
