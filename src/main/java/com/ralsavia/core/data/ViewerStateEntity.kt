package com.ralsavia.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One value of the viewer_state key and value store. */
@Entity(tableName = "viewer_state")
data class ViewerStateEntity(
    @PrimaryKey val key: String,
    val value: String,
)
