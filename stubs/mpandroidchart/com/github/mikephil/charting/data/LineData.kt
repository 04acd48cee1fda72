// Stand-in for MPAndroidChart (no registry here serves it): only the members WalletFragment uses.
package com.github.mikephil.charting.data

class Entry(val x: Float, val y: Float)

class LineDataSet(val entries: List<Entry>, val label: String) {
    enum class Mode { LINEAR, CUBIC_BEZIER }

    var color: Int = 0xFF2196F3.toInt()
    var valueTextColor: Int = 0xFF000000.toInt()
    var fillColor: Int = color
    var fillAlpha: Int = 85
    var lineWidth: Float = 1f
    var circleRadius: Float = 4f
    var dotColor: Int = color
    /**
     * Mode is never read: CUBIC_BEZIER still draws straight segments, unlike the library's smooth
     * curve.
     */
    var mode: Mode = Mode.LINEAR
    var filled: Boolean = false

    fun setDrawFilled(enabled: Boolean) { filled = enabled }
    fun setCircleColor(color: Int) { dotColor = color }
}

class LineData(vararg sets: LineDataSet) {
    val dataSets: List<LineDataSet> = sets.toList()
}
