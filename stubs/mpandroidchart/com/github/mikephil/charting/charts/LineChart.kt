// Stand-in for MPAndroidChart (no registry here serves it): only the members WalletFragment uses.
// It draws the first data set as a polyline (straight segments) over its grid, with its labels.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData

class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var data: LineData? = null
    val description = Description()
    val legend = Legend()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    // The stand-in has no gestures: the whole range is always shown.
    fun setTouchEnabled(enabled: Boolean) {}
    fun setScaleEnabled(enabled: Boolean) {}
    fun setPinchZoom(enabled: Boolean) {}

    /** No animation here: the line is drawn whole at once. */
    fun animateX(durationMillis: Int) { invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With null data this stub leaves the view blank, where the library draws its no-data text
        // instead.
        val set = data?.dataSets?.firstOrNull() ?: return
        if (set.entries.isEmpty()) return
        val pad = 16 * density
        val labelSpace = if (xAxis.isEnabled && xAxis.valueFormatter != null) 14 * density else 0f
        val left = pad
        val right = width - pad
        val top = pad
        val bottom = height - pad - labelSpace
        val minX = set.entries.minOf { it.x }
        val maxX = set.entries.maxOf { it.x }
        val maxY = maxOf(set.entries.maxOf { it.y }, 1f)
        val px = { x: Float -> if (maxX == minX) (left + right) / 2 else left + (x - minX) / (maxX - minX) * (right - left) }
        val py = { y: Float -> bottom - y / maxY * (bottom - top) }

        if (axisLeft.isEnabled && axisLeft.gridLinesEnabled) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = density
            paint.color = axisLeft.gridColor
            for (i in 0..4) {
                val y = top + i * (bottom - top) / 4
                canvas.drawLine(left, y, right, y, paint)
            }
        }

        val line = Path()
        set.entries.forEachIndexed { i, e -> if (i == 0) line.moveTo(px(e.x), py(e.y)) else line.lineTo(px(e.x), py(e.y)) }
        if (set.filled) {
            val fill = Path(line)
            fill.lineTo(px(set.entries.last().x), bottom)
            fill.lineTo(px(set.entries.first().x), bottom)
            fill.close()
            paint.style = Paint.Style.FILL
            paint.color = set.fillColor
            paint.alpha = set.fillAlpha
            canvas.drawPath(fill, paint)
        }
        paint.style = Paint.Style.STROKE
        paint.color = set.color
        paint.strokeWidth = set.lineWidth * density
        canvas.drawPath(line, paint)

        paint.style = Paint.Style.FILL
        paint.color = set.dotColor
        set.entries.forEach { canvas.drawCircle(px(it.x), py(it.y), set.circleRadius * density, paint) }

        val formatter = xAxis.valueFormatter ?: return
        // The x-axis labels take the set's valueTextColor here, while the library colours axis
        // labels from the axis's own text colour and uses valueTextColor for per-point values,
        // which this stub never draws.
        paint.color = set.valueTextColor
        paint.textSize = 10 * density
        paint.textAlign = Paint.Align.CENTER
        set.entries.forEach { canvas.drawText(formatter.getFormattedValue(it.x), px(it.x), height - pad, paint) }
    }
}
