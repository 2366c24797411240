/*
 * Data holder for one release from the update server, with its version, text, download link and
 * size.
 */
package com.example.meterchecker.data

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val title: String,
    val description: String,
    val downloadUrl: String,
    val isCritical: Boolean,
    val releaseDate: String,
    val fileSizeMB: Float,
    val minSdk: Int
)
