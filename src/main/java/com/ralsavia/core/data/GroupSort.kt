/*
 * Three sort choices for groups, each carrying the text shown as its label.
 */
package com.ralsavia.core.data

enum class GroupSort(val label: String) {
    Number("Number"), Name("Name"), ProviderOrder("Provider order");
}
