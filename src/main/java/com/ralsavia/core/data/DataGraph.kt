package com.ralsavia.core.data

import android.content.Context

/**
 * The app's process-wide object graph, one per application context: the UI, the sync worker and
 * the DVR services share one database, one [SyncRunner] lock, one [ChannelEditor] debouncer and
 * one Stalker link cache.
 */
class DataGraph internal constructor(
    private val appContext: Context,
    val database: GuideDatabase = GuideDatabase.create(appContext),
) {
    private val fetcher = defaultFetcher()
    private val vault = CredentialVault(appContext)

    val crashLog = CrashLog(appContext)
    val guideStore = GuideStore(database)
    val sourceRepository = SourceRepository(database, vault, fetcher)
    val syncRunner = SyncRunner(database, vault, GuideRepository(database), fetcher)
    val playUrlResolver = PlayUrlResolver(database, vault)
    val vodRepository = VodRepository(database, vault, fetcher, appContext.cacheDir)
    val channelEditor = ChannelEditor(database, syncRunner)
    val backupManager = BackupManager(database, vault, sourceRepository)
    val updateChecker = UpdateChecker(
        database, fetcher, appContext.getSharedPreferences("lot_settings", Context.MODE_PRIVATE),
    )
    val rulesRepository = RulesRepository(database)
    val dvrRepository = DvrRepository(database)
    val wizardController = WizardController(database, syncRunner)
    val logoCache = LogoCache(appContext)
    val searchHistory = SearchHistory(appContext)

    companion object {
        @Volatile
        private var instance: DataGraph? = null

        /** The graph of [context]'s application, built on first use. */
        fun get(context: Context): DataGraph {
            val app = context.applicationContext
            instance?.takeIf { it.appContext === app }?.let { return it }
            return synchronized(this) {
                instance?.takeIf { it.appContext === app } ?: DataGraph(app).also { instance = it }
            }
        }
    }
}
