package com.ralsavia.core.model

/**
 * Which channel view the guide opens to by default.
 */
enum class DefaultGuideView(val label: String) {
    All("All channels"),
    Favorites("Favorites"),
    Recents("Recents"),
    Movies("Movies"),
    Sports("Sports"),
    Kids("Kids"),
    News("News"),
    Catchup("With catch-up");

    /** Map to the filter this default opens to. */
    fun toFilter(): ChannelFilter = when (this) {
        // The when is exhaustive, so a new entry won't compile until it gets a filter. Category
        // defaults open onto smart views.
        All -> ChannelFilter.All
        Favorites -> ChannelFilter.Favorites
        Recents -> ChannelFilter.Recents
        Movies -> ChannelFilter.Smart(SmartView.Movies)
        Sports -> ChannelFilter.Smart(SmartView.Sports)
        Kids -> ChannelFilter.Smart(SmartView.Kids)
        News -> ChannelFilter.Smart(SmartView.News)
        Catchup -> ChannelFilter.Smart(SmartView.Catchup)
    }
}
