package com.ralsavia.core.ingest

/** A lightweight comparator that ranks region codes alphabetically as a tie-breaker. */
class WizardScanRegionsByCodeComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previous = comparator.compare(a, b)
        return if (previous != 0) {
            previous
        } else {
            val aCode = (a as Wizard.RegionSummary).code
            val bCode = (b as Wizard.RegionSummary).code
            // Ascending code only breaks ties from the wrapped comparator; non-RegionSummary
            // values make the cast throw.
            compareValues(aCode, bCode)
        }
    }
}
