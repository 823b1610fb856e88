/*
 * Nested data classes that Gson fills from the app-data JSON: a status flag, then optional data
 * grouping update, latest-version and site details.
 */
package com.solvonia.vip.model

// The API's answer to AppRequest; field names are the JSON's.
data class ApiResponse(val status: Boolean, val data: AppData?)

data class AppData(val update_info: UpdateInfo, val latest_version: LatestVersion, val app_info: AppInfo)

/**
 * current_version arrives as a string but latest_version as a number, so comparing the two needs a
 * conversion.
 */
data class UpdateInfo(val current_version: String, val latest_version: Int, val update_available: Boolean)

data class LatestVersion(
    val version_name: String,
    val file_size_mb: Double,
    val whats_new: String,
    val force_update: Boolean,
    val download_url: String
)

data class AppInfo(val app_name: String, val website_active: Boolean, val website_url: String)
