package com.ralsavia.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One orderable rule. [json] is the encoded record that
 * [com.ralsavia.core.ingest.RuleCodec] decodes.
 */
@Entity(tableName = "rules")
data class RuleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sourceId: String?,
    val position: Int,
    val json: String,
)
