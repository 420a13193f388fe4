/*
 * Enumerates the five values a logged Recording's status field can take.
 */
package com.ralsavia.core.model

enum class RecordingStatus { Scheduled, Recording, Done, Failed, Cancelled }
