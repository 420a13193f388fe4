package com.ralsavia.core.ingest

/** A confidence level: low, medium or high. */
enum class Confidence { Low, Medium, High }
