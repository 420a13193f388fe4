package com.ralsavia.core.data

/**
 * One orderable rule. [json] is the encoded record that
 * [com.ralsavia.core.ingest.RuleCodec] decodes.
 */
data class RuleEntity(
    val id: Long = 0,
    val sourceId: String?,
    val position: Int,
    val json: String,
)
