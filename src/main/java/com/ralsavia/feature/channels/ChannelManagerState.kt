package com.ralsavia.feature.channels

/** The whole manager screen state. */
data class ChannelManagerState(
  val groups: List<ManagerGroup>,
  val selectedGroup: String?,
  val channels: List<ManagerChannel>,
  val syncing: Boolean = false,
)
