/*
 * Fetches the update feed through Updater's shared client and maps it to a CheckResult, turning
 * any network, HTTP or JSON error into Failed.
 */
package com.belratia.orbytllm.data

import okhttp3.Request
import org.json.JSONObject

/**
 * Fetches the update feed and reports the outcome: up to date, an update is available,
 * or the check failed.
 */
internal suspend fun checkNowResult(): Updater.CheckResult {
    // A non-success status or a null body returns Failed from the whole function, not only from
    // this block.
    val body = try {
        Updater.client.newCall(
            Request.Builder().url(Updater.feedUrl).get().build()
        ).execute().use { if (!it.isSuccessful) return Updater.CheckResult.Failed; it.body?.string() }
            ?: return Updater.CheckResult.Failed
    } catch (e: Exception) {
        return Updater.CheckResult.Failed
    }
    return try {
        val o = JSONObject(body)
        // versionCode and url are required, so a missing one throws and yields Failed; the other
        // fields get defaults.
        val info = UpdateInfo(
            o.getInt("versionCode"),
            o.optString("versionName", ""),
            o.getString("url"),
            o.optString("fileName", "OrbytLLM-dev.apk"),
            o.optLong("sizeBytes", 0L),
            o.optString("notes", "")
        )
        // 36 is the version code of this build
        if (info.versionCode > 36) Updater.CheckResult.Update(info)
        else Updater.CheckResult.UpToDate
    } catch (e: Exception) {
        Updater.CheckResult.Failed
    }
}
