package com.ralsavia.core.ingest

/** Latest available version and, when known, its download link. */
data class UpdateInfo(
    val latestVersion: String,
    val downloadUrl: String?,
)
