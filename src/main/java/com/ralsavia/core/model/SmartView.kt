package com.ralsavia.core.model

/**
 * The Smart Views: computed offline from a channel's groups, name and
 * categories, or from its catch-up support.
 */
enum class SmartView(val label: String) {
    /**
     * Each view except Catchup needs a table in SmartViews; without one it never matches.
     */
    Movies("Movies"),
    Sports("Sports"),
    Kids("Kids"),
    News("News"),

    /** Channels that carry `catchup`. */
    Catchup("With catch-up"),
}
