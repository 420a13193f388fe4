/*
 * Wraps a comparator and, only when it ties, ranks channels by the first part of Wizard.qualityOf
 * for their names.
 */
package com.ralsavia.core.ingest

import com.ralsavia.core.model.Channel

/** A lightweight comparator that ranks higher-quality channel names above lower ones. */
class WizardNamesByQualityComparator<T>(
    private val comparator: Comparator<IndexedValue<T>>,
) : Comparator<IndexedValue<T>> {
    override fun compare(a: IndexedValue<T>, b: IndexedValue<T>): Int {
        val previous = comparator.compare(a, b)
        return if (previous != 0) {
            previous
        } else {
            val bQuality = Wizard.qualityOf((b.value as Channel).name).first
            val aChannel = a.value as Channel
            // b comes first, so a larger quality sorts earlier, e.g. 3 before 1.
            compareValues(bQuality, Wizard.qualityOf(aChannel.name).first)
        }
    }
}
