/*
 * Lists the closed set of channel scopes that BrowseState can hold; being sealed, any `when` over
 * it must cover each case.
 */
package com.ralsavia.core.model

/** A selectable channel scope. */
public sealed interface ChannelFilter {
    public data object All : ChannelFilter

    public data object Favorites : ChannelFilter

    public data object Recents : ChannelFilter

    /**
     * Scopes to the group with this name.
     */
    public data class Group(
        val name: String,
    ) : ChannelFilter

    public data class Smart(
        val view: SmartView,
    ) : ChannelFilter
}
