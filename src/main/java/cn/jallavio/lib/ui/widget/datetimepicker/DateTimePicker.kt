/*
 * Lets the user pick a date and time on six number wheels and keeps the choice between a minimum
 * and a maximum time. One Calendar holds the chosen time. A wheel change goes through set, which
 * writes the field; setDefaultTime then clamps the time, and update rebuilds every wheel's range
 * and value from the calendar. The bound setters re-clamp the current time the same way, and the
 * listener gets each wheel change only after clamping.
 */
package cn.jallavio.lib.ui.widget.datetimepicker

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import androidx.annotation.ColorInt

import java.util.Calendar

/**
 * Six columns, by index 0 to 5: year, month, day, hour, minute and second. Each is a wheel of
 * numbers followed by its label.
 */
class DateTimePicker @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    LinearLayout(ctx, attrs) {

    /**
     * Calendar field for each column index; the loops and the vararg column indexes of the setters
     * rely on this order.
     */
    private val fields = intArrayOf(
        Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
        Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND
    )
    private val calendar = Calendar.getInstance()
    private val pickers = List(6) { NumberPicker(ctx) }
    private val labels = List(6) { TextView(ctx) }
    private val columns = List(6) { LinearLayout(ctx) }
    private var minTime = 0L
    /**
     * Upper bound until setMaxTime is called, in the default time zone; the lower bound starts at
     * the epoch.
     */
    private var maxTime = Calendar.getInstance().apply { set(2099, 11, 31, 23, 59, 59) }.timeInMillis
    private var listener: ((Long) -> Unit)? = null

    val time: Long
        get() = calendar.timeInMillis

    init {
        gravity = Gravity.CENTER
        for (i in 0..5) {
            columns[i].gravity = Gravity.CENTER_VERTICAL
            columns[i].addView(pickers[i])
            columns[i].addView(labels[i])
            addView(columns[i])
            pickers[i].setOnValueChangedListener { _, _, value ->
                set(fields[i], value - offset(i))
                listener?.invoke(time)
            }
        }
        // Gives the wheels their ranges and values from the calendar before any setter runs.
        update()
    }

    /**
     * Months are shown from 1, as Calendar counts them from 0.
     */
    private fun offset(column: Int) = if (fields[column] == Calendar.MONTH) 1 else 0

    /**
     * The day is kept within the new month's length, then the time is brought inside the bounds.
     */
    private fun set(field: Int, value: Int) {
        val day = if (field == Calendar.DAY_OF_MONTH) value else calendar.get(Calendar.DAY_OF_MONTH)
        // Moving to day 1 first stops a lenient roll-over: from the 31st, setting February would
        // otherwise land in March. With day 31 and February of a non-leap year, the day then
        // becomes min(31, 28) = 28.
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        if (field != Calendar.DAY_OF_MONTH) {
            calendar.set(field, value)
        }
        calendar.set(Calendar.DAY_OF_MONTH, minOf(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
        // Clamps into the bounds and refreshes all wheels, since a new month or year can change
        // their ranges.
        setDefaultTime(time)
    }

    /**
     * A column offers only the values inside the bounds: while every column before it stands at
     * the minimum's value, its own range starts at the minimum's, and likewise for the maximum.
     */
    private fun update() {
        val min = Calendar.getInstance().apply { timeInMillis = minTime }
        val max = Calendar.getInstance().apply { timeInMillis = maxTime }
        // These stay true only while every earlier column equals the bound's value. For example,
        // with the minimum in March, the month wheel starts at 3 only in the minimum's year.
        var atMin = true
        var atMax = true
        for (i in 0..5) {
            val field = fields[i]
            val value = calendar.get(field)
            pickers[i].minValue = (if (atMin) min.get(field) else calendar.getActualMinimum(field)) + offset(i)
            pickers[i].maxValue = (if (atMax) max.get(field) else calendar.getActualMaximum(field)) + offset(i)
            pickers[i].value = value + offset(i)
            // Compared in Calendar's own numbering, before the month offset.
            atMin = atMin && value == min.get(field)
            atMax = atMax && value == max.get(field)
        }
    }

    fun setDefaultTime(time: Long) {
        // coerceIn throws if minTime is above maxTime.
        calendar.timeInMillis = time.coerceIn(minTime, maxTime)
        update()
    }

    fun setMinTime(time: Long) {
        minTime = time
        // Re-clamps the current time against the new bound and re-ranges the wheels.
        setDefaultTime(this.time)
    }

    fun setMaxTime(time: Long) {
        maxTime = time
        setDefaultTime(this.time)
    }

    fun setListener(listener: (Long) -> Unit) {
        this.listener = listener
    }

    /**
     * Hidden columns keep their value.
     */
    fun setDisplayType(vararg types: Int) {
        for (i in 0..5) {
            // Indexes outside 0 to 5 are ignored.
            columns[i].visibility = if (i in types) View.VISIBLE else View.GONE
        }
    }

    fun setLabelText(year: String, month: String, day: String, hour: String, min: String, sec: String) {
        arrayOf(year, month, day, hour, min, sec).forEachIndexed { i, text -> labels[i].text = text }
    }

    /**
     * The listed columns wrap around at their ends; the others stop.
     */
    fun setWheel(vararg columns: Int) {
        for (i in 0..5) {
            pickers[i].wrapSelectorWheel = i in columns
        }
    }

    fun setThemeColor(@ColorInt themeColor: Int) {
        // Only the wheels change color; the labels keep theirs.
        pickers.forEach { it.setTextColor(themeColor) }
    }

    /**
     * In sp, for the values and the labels.
     */
    fun setTextSize(size: Int) {
        // NumberPicker's text size takes pixels while TextView's setter takes sp, so only the
        // wheels get the converted value.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size.toFloat(), resources.displayMetrics)
        pickers.forEach { it.textSize = px }
        labels.forEach { it.textSize = size.toFloat() }
    }
}
