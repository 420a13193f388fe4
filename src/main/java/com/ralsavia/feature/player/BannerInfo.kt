/*
 * Carries what a banner shows for one channel; any nullable field may be absent.
 */
package com.ralsavia.feature.player

data class BannerInfo(
  val number: String?, val name: String,
  val nowTitle: String?, val nowTimes: String?, val progress: Float?,
  val nextTitle: String?, val nextTime: String?,
  val catchup: Boolean
)
