// Stand-in for MPAndroidChart (no registry here serves it): only the members WalletFragment uses.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

open class ComponentBase {
    var isEnabled: Boolean = true
}

class Description : ComponentBase()

class Legend : ComponentBase()

open class AxisBase : ComponentBase() {
    var gridColor: Int = 0xFFDDDDDD.toInt()
    var gridLinesEnabled: Boolean = true
    var granularity: Float = 1f

    fun setDrawGridLines(enabled: Boolean) { gridLinesEnabled = enabled }
}

class YAxis : AxisBase()

class XAxis : AxisBase() {
    enum class XAxisPosition { TOP, BOTTOM }

    /**
     * Position is never read: labels always go below the plot, whatever this holds.
     */
    var position: XAxisPosition = XAxisPosition.TOP
    var valueFormatter: IndexAxisValueFormatter? = null
}
