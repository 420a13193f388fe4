package com.ralsavia.core.ingest

/** A source's health as shown to the user; see [SourceHealth.status]. */
enum class SourceStatus { Ok, NeverSynced, GuideStale, LoginRejected }
