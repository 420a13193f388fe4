/*
 * Fetches the movie and series catalogue of an Xtream account over HTTP. Each call builds a
 * player_api URL with XtreamUrls, reads the whole response as text and hands it to the matching
 * XtreamVodJson parser. Network errors propagate unchanged.
 */
package com.ralsavia.core.ingest

import java.io.IOException

class XtreamVodClient(account: XtreamAccount, private val http: HttpFetcher) {

    val urls = XtreamUrls(account)

    /**
     * The use block closes the stream even when reading throws, and the whole body is decoded as
     * UTF-8.
     */
    private fun text(url: String): String = http.open(url).use { String(it.readBytes(), Charsets.UTF_8) }

    fun vodCategories(): List<VodCategory> =
        XtreamVodJson.categories(text(urls.playerApi("get_vod_categories")))

    /**
     * A null categoryId asks for every movie, while a non-null one adds a category_id filter.
     */
    fun vodStreams(categoryId: String? = null): List<VodStream> =
        XtreamVodJson.vodStreams(text(
            if (categoryId == null) urls.playerApi("get_vod_streams")
            else urls.playerApi("get_vod_streams", "category_id" to categoryId)
        ))

    /** Details for one movie. */
    fun vodInfo(vodId: Long): VodInfo =
        XtreamVodJson.vodInfo(text(urls.playerApi("get_vod_info", "vod_id" to vodId.toString())))
            ?: throw IOException("Unexpected movie details")

    fun seriesCategories(): List<VodCategory> =
        XtreamVodJson.categories(text(urls.playerApi("get_series_categories")))

    /**
     * The category filter works the same way as in vodStreams.
     */
    fun series(categoryId: String? = null): List<Series> =
        XtreamVodJson.series(text(
            if (categoryId == null) urls.playerApi("get_series")
            else urls.playerApi("get_series", "category_id" to categoryId)
        ))

    /**
     * As in vodInfo, a null parse result becomes an IOException, so callers handle a failed fetch
     * and an unexpected payload in one way.
     */
    fun seriesInfo(seriesId: Long): SeriesInfo =
        XtreamVodJson.seriesInfo(text(urls.playerApi("get_series_info", "series_id" to seriesId.toString())))
            ?: throw IOException("Unexpected series details")
}
