package com.ralsavia.core.ingest

/** Orders regions by channel count, most channels first. */
class WizardScanRegionsByChannelsComparator<T> : Comparator<T> {
    /**
     * Comparing b before a gives descending channel counts, largest region first.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as Wizard.RegionSummary).channels, (a as Wizard.RegionSummary).channels)
}
