/*
 * Room row for a channel name, unique per sourceId and id pair.
 */
package com.ralsavia.core.data

import androidx.room.Entity

@Entity(tableName = "xmltv_channels", primaryKeys = ["sourceId", "id"])
data class XmltvChannelEntity(val sourceId: String, val id: String, val name: String)
