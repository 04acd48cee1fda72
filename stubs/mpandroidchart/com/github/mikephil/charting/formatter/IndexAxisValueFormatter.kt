// Stand-in for MPAndroidChart (no registry here serves it): only the members WalletFragment uses.
package com.github.mikephil.charting.formatter

/** Labels the x axis with labels[index]; an index outside the list gets no label. */
class IndexAxisValueFormatter(private val labels: List<String>) {
    fun getFormattedValue(value: Float): String = labels.getOrNull(Math.round(value)) ?: ""
}
