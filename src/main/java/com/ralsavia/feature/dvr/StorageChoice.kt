/*
 * One storage location: label, path and free space in bytes.
 */
package com.ralsavia.feature.dvr

data class StorageChoice(val label: String, val path: String, val freeBytes: Long)
