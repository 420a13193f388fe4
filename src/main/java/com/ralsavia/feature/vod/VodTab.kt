/*
 * Defines exactly two tabs, Movies and Series, each with a label equal to its constant name.
 */
package com.ralsavia.feature.vod

enum class VodTab(val label: String) { Movies("Movies"), Series("Series") }
