package com.ralsavia.feature.dvr

import java.io.File

/**
 * The recording directory to use, plus, when a fallback location is being
 * used instead of the configured one, a description of why.
 */
data class StorageResolution(val dir: File, val fellBackReason: String?)
