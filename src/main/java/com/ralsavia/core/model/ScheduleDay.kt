package com.ralsavia.core.model

import java.time.LocalDate

/** One day's worth of airings, labelled relative to today. */
data class ScheduleDay(
    val date: LocalDate,
    val label: String,
    val airings: List<Airing>,
)
