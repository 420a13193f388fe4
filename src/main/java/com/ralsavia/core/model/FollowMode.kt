package com.ralsavia.core.model

/** How a followed show is acted on: just flagged, reminded about, or recorded. */
enum class FollowMode { Flag, Remind, Record }
