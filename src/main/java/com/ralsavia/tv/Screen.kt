/*
 * Defines the closed set of app destinations, so a `when` over a Screen can cover every case
 * without an else branch. Destinations without input are data objects with a single instance each.
 * Those needing input are data classes that carry it, and two of them are equal when their
 * properties are equal.
 */
package com.ralsavia.tv

/**
 * The destinations the app can show.
 */
sealed interface Screen {
    data object FirstRun : Screen

    data object Guide : Screen
    data object NowNext : Screen
    data object Channels : Screen
    data object Recordings : Screen
    data object Sports : Screen
    data object Reminders : Screen
    data object Search : Screen

    data object AddPlaylist : Screen

    /** Edits the source identified by [sourceId]. */
    data class EditPlaylist(val sourceId: String) : Screen

    data object Settings : Screen

    data object Multiview : Screen

    data object Followed : Screen

    data object Rules : Screen

    data object Vod : Screen

    data object PhoneSetup : Screen

    data object Wizard : Screen

    data object Player : Screen

    /**
     * Carries the whole ProgrammeDetails value rather than an id, so equality of two Details
     * screens follows that type's equals.
     */
    data class Details(val details: com.ralsavia.core.model.ProgrammeDetails) : Screen

    /**
     * Pairs the series with the sourceId of the source it came from.
     */
    data class SeriesDetails(val sourceId: String, val series: com.ralsavia.core.ingest.Series) : Screen

    data class Movie(val sourceId: String, val movie: com.ralsavia.core.ingest.VodStream) : Screen

    data class Record(val details: com.ralsavia.core.model.ProgrammeDetails) : Screen

    /** PIN entry; carries the action to run once it is passed. */
    data class Pin(val then: () -> Unit) : Screen

    /**
     * Identifies the channel only by its ChannelId.
     */
    data class ChannelSchedule(val channelId: com.ralsavia.core.model.ChannelId) : Screen
    data object ExitConfirm : Screen
}
