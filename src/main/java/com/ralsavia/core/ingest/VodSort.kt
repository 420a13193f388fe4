/*
 * Three sort orders: newest added, alphabetical, and by rating.
 */
package com.ralsavia.core.ingest

enum class VodSort { RecentlyAdded, AtoZ, Rating }
