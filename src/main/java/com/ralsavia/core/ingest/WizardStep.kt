package com.ralsavia.core.ingest

/** The wizard's steps, in the order they are shown. */
enum class WizardStep { LINEUP, GROUPS, NAMES, MATCHING, GAPS, CONTENT_FILTER }
