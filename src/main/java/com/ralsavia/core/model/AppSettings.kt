package com.ralsavia.core.model

/**
 * User preferences, with their defaults.
 */
data class AppSettings(
    /** Re-fetch the source list this often (hours). */
    val refreshIntervalHours: Int = 24,

    /** Read-ahead buffer strategy. */
    val bufferSize: BufferSize = BufferSize.Normal,

    /** How EPG times are displayed. */
    val clockFormat: ClockFormat = ClockFormat.Hours12,

    /** The TV Guide timeline shows this many hours at a time (2, 3, 4, 6). */
    val guideHoursVisible: Int = 3,

    /** Show each channel's number alongside its name in lists. */
    val showChannelNumbers: Boolean = true,

    /** How channel logos are drawn in lists and guide cells. */
    val logoStyle: LogoStyle = LogoStyle.Auto,

    /** Start watching automatically when the device turns on. */
    val startOnBoot: Boolean = false,

    /** Which screen the app opens on. */
    val openOn: OpenOn = OpenOn.TvGuide,

    /** Optional parental lock — a PIN gates hidden groups. Null = no lock. */
    val parentalLock: ParentalLock? = null,

    /** Groups hidden until the PIN is entered. Empty = nothing locked. */
    val lockedGroups: Set<String> = emptySet(),

    /** Keep groups whose name looks adult-oriented out of the guide. */
    val hideAdultContent: Boolean = false,

    /** How long the sleep timer runs when it's started without a choice of its own. */
    val sleepTimerDefaultMinutes: Int = 60,

    // ---- Playback & compatibility -----------------------------------------

    /**
     * Package of the app streams hand off to when the built-in player is not
     * wanted. Null = built-in only.
     */
    val externalPlayerPackage: String? = null,

    /** Match the TV's refresh rate to the content. */
    val autoFrameRate: Boolean = false,

    /** Remote button name (see [REMAPPABLE_BUTTONS]) to the action it triggers. */
    val remoteMapping: Map<String, RemoteAction> = emptyMap(),

    /** Check for app updates. */
    val updateCheck: Boolean = true,

    /** Decoder preference. Auto leaves it to the device. */
    val decoder: DecoderMode = DecoderMode.Auto,

    /** Hand video frames straight to a hardware tunnel rather than through the player. */
    val tunnelledPlayback: Boolean = false,

    // ---- Audio & subtitles -------------------------------------------------

    /** Preferred audio language as a BCP-47 tag ("en", "pt-BR"); null = no preference. */
    val preferredAudioLanguage: String? = null,

    /** Preferred subtitle language as a BCP-47 tag; null = no preference. */
    val preferredSubtitleLanguage: String? = null,

    /** Show subtitles on start. */
    val subtitlesOn: Boolean = false,

    /** Hand Dolby/DTS to the TV or AV receiver instead of decoding it on the device. */
    val surroundPassthrough: Boolean = true,

    /** Audio/video sync nudge in ms; see the bounds below. */
    val audioDelayMs: Int = 0,

    // ---- Picture -----------------------------------------------------------

    /** How the picture fills the screen when aspect ratios differ. */
    val resizeMode: ResizeMode = ResizeMode.Fit,

    /** Show the playback stats overlay. */
    val showStatsOverlay: Boolean = false,

    // ---- Player ------------------------------------------------------------

    /** How long the channel banner stays on screen, in seconds. */
    val bannerTimeoutSeconds: Int = 4,

    /** Opacity of the player's banner / Mini-Guide panels. */
    val panelOpacity: Float = 0.92f,

    /** Multiplier on the player's overlay text sizes. */
    val fontScale: Float = 1f,

    /** App-wide accent colour. */
    val accent: AccentColor = AccentColor.Purple,

    /** Ask before leaving the player. */
    val confirmOnExit: Boolean = true,

    // ---- Remote + extras ---------------------------------------------------

    /** What a long press on OK does. */
    val longPressOkAction: RemoteAction = RemoteAction.None,

    /** Which list the guide opens on. */
    val defaultView: DefaultGuideView = DefaultGuideView.All,

    /** Show only one variant when a channel is carried in several qualities. */
    val collapseQualityVariants: Boolean = true,

    /** Row density in the guide. */
    val guideDensity: GuideDensity = GuideDensity.Regular,

    /** Preview what is on now from the guide. */
    val guidePreview: Boolean = true,

    /** Whether OK in the guide previews a channel before tuning to it. */
    val guideOkPreviewsFirst: Boolean = true,

    /** Turn captions on when playback starts. */
    val captionsOn: Boolean = false,

    /** Preferred caption language as a BCP-47 tag; null = no preference. */
    val captionLanguage: String? = null,

    /** Prefer the audio-description track when the source offers one. */
    val preferDescribedAudio: Boolean = false,
) {
    // Option lists and bounds for the settings above. Each default sits inside its matching list
    // or range. Keep it that way when changing either, because the data class itself checks no
    // value.
    companion object {
        /**
         * Hours. The default of 24 is the third choice.
         */
        val REFRESH_CHOICES = listOf(6, 12, 24, 48)
        val GUIDE_HOURS_CHOICES = listOf(2, 3, 4, 6)
        /**
         * Closed range, so both 2 and 10 are allowed, which gives nine whole-second values. The
         * default of 4 lies inside.
         */
        val BANNER_SECONDS_RANGE = 2..10
        /**
         * Entries are compared as Float values. 1f and 1.0f are the same number, so the default
         * matches the second entry. A stored value matches an entry only if it was taken from this
         * list unchanged.
         */
        val FONT_SCALE_CHOICES = listOf(0.9f, 1.0f, 1.15f, 1.3f)
        /**
         * Minutes. The sleep timer default of 60 is the fourth entry.
         */
        val SLEEP_CHOICES = listOf(15, 30, 45, 60, 90, 120)

        /** The buttons offered for remapping. */
        val REMAPPABLE_BUTTONS = listOf(
            "Red", "Green", "Yellow", "Blue",
            "Channel up", "Channel down", "Menu", "Info",
        )

        /** Bounds for the audio/video sync nudge, in ms. */
        const val AUDIO_DELAY_MIN = -500
        /**
         * Symmetric around the default of 0, with a full second of travel (-500 to 500), up to
         * half a second either way.
         */
        const val AUDIO_DELAY_MAX = 500

        /** Bounds for the playback panel opacity slider. */
        const val PANEL_OPACITY_MIN = 0.6f
        /**
         * The default of 0.92 falls between these bounds. At the minimum, panels stay 60% opaque.
         */
        const val PANEL_OPACITY_MAX = 1.0f
    }
}
