package com.ralsavia.core.ingest

/** A full VOD catalog (categories + movies + series). */
data class VodCatalog(
    val movieCategories: List<VodCategory>,
    val seriesCategories: List<VodCategory>,
    val movies: List<VodStream>,
    val series: List<Series>,
)
