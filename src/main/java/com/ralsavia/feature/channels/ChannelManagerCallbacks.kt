package com.ralsavia.feature.channels

import com.ralsavia.core.data.GroupSort

/** Manager callbacks bundled as one parameter. */
class ChannelManagerCallbacks(
  val onBack: () -> Unit,
  val onSelectGroup: (String?) -> Unit,
  val onRenameGroup: (String, String) -> Unit,
  val onSetGroupHidden: (String, Boolean) -> Unit,
  val onMoveGroup: (String, Int) -> Unit,
  val onSortGroup: (String, GroupSort) -> Unit,
  val onSetChannelHidden: (String, Boolean) -> Unit,
  val onRenameChannel: (String, String) -> Unit,
  val onMoveChannel: (String, Int) -> Unit,
  val onMoveChannelToGroup: (String, String) -> Unit,
  val onCustomGroup: (String, String) -> Unit,
  val onChooseEpg: (String) -> Unit,
  val onEditNames: () -> Unit,
)
