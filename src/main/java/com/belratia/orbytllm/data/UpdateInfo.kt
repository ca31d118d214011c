package com.belratia.orbytllm.data

/** A published update. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val fileName: String,
    val sizeBytes: Long,
    val notes: String,
)
