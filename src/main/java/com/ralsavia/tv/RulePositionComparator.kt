/*
 * Orders rules by position alone, smallest first; rules that share a position compare as equal,
 * whatever their other fields.
 */
package com.ralsavia.tv

import com.ralsavia.core.data.RuleEntity

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Orders rules by their position. */
internal class RulePositionComparator : Comparator<RuleEntity> {
    override fun compare(a: RuleEntity, b: RuleEntity): Int =
        compareValues(a.position, b.position)
}
