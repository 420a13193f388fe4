package com.ralsavia.core.model

/**
 * Where an airing sits relative to "now".
 */
enum class AiringState { Live, CatchUp, Past, Upcoming }
