/*
 * Builds a bottom-sheet dialog around a DateTimePicker inflated from a layout. The constructor
 * finds the views and then applies defaults: a card background, a hidden date label, text size 15
 * and a change listener. Each setter forwards to the picker or to a view and returns the dialog,
 * so calls can be chained before show(). Picker changes flow through updateTime into dateTv, but
 * only while a format is set. The confirm and cancel buttons close the dialog first and then run
 * their optional callbacks; confirm passes the picker's current time.
 */
package cn.jallavio.lib.ui.widget.datetimepicker

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.format.DateFormat
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt

import cn.jallavio.lib.R
import cn.jallavio.lib.utils.DispUtils

import com.google.android.material.bottomsheet.BottomSheetDialog

open class DatePickerDialog(private val ctx: Context) {
    private val dialog = BottomSheetDialog(ctx)
    private var bgLy: LinearLayout? = null
    private var titleTv: TextView? = null
    private var dateTv: TextView? = null
    private var datePicker: DateTimePicker? = null
    private var cancelTv: TextView? = null
    private var confirmTv: TextView? = null
    /**
     * This is the pattern handed to DateFormat.format. While it is null, updateTime does nothing.
     */
    private var dateTimeFmt: String? = null

    /**
     * setBackground takes these three values as built-in styles and treats any other value as a
     * drawable resource id.
     */
    companion object {
        const val CARD = 0
        const val CUBE = 1
        const val STACK = 2
    }

    init {
        dialog.setContentView(R.layout.dlg_time_picker)
        // Clears the sheet container's own background so that the margins and rounded corners
        // drawn on bgLy show through.
        dialog.delegate.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.setBackgroundColor(Color.TRANSPARENT)
        bgLy = dialog.findViewById(R.id.bgLy)
        titleTv = dialog.findViewById(R.id.titleTv)
        datePicker = dialog.findViewById(R.id.dateTimePicker)
        dateTv = dialog.findViewById(R.id.dateTv)
        cancelTv = dialog.findViewById(R.id.cancelTv)
        confirmTv = dialog.findViewById(R.id.confirmTv)

        // This must run after the lookups above, because initViews uses bgLy and datePicker.
        initViews()
    }

    private fun initViews() {
        setBackground(CARD)
        setDataTimeFormat(null)
        datePicker?.setTextSize(15)
        // Every change in the picker re-renders the date label.
        datePicker?.setListener { time ->
            updateTime(time)
        }
    }

    private fun updateTime(time: Long) {
        // The time is in milliseconds; for example, with "yyyy-MM-dd" the label shows only the
        // date part of that instant.
        dateTimeFmt?.let { dateTv?.text = DateFormat.format(it, time) }
    }

    fun setBackground(background: Int): DatePickerDialog {
        // Copies bgLy's current layout params into FrameLayout params so that margins can be set.
        // The call throws if the layout has no bgLy.
        val params = FrameLayout.LayoutParams(bgLy!!.layoutParams)
        when (background) {
            CARD -> {
                // The card style uses a 12dp margin on every side, a white fill and 5dp rounded
                // corners.
                val margin = DispUtils.dp2px(ctx, 12f)
                params.setMargins(margin, margin, margin, margin)
                bgLy?.layoutParams = params
                val drawable = GradientDrawable()
                drawable.setColor(Color.WHITE)
                drawable.cornerRadius = DispUtils.dp2px(ctx, 5f).toFloat()
                bgLy?.background = drawable
            }
            CUBE -> {
                params.setMargins(0, 0, 0, 0)
                bgLy?.layoutParams = params
                // An alpha of 0 makes the background fully transparent.
                bgLy?.setBackgroundColor(0x00FFFFFF)
            }
            STACK -> {
                params.setMargins(0, 0, 0, 0)
                bgLy?.layoutParams = params
                val drawable = GradientDrawable()
                drawable.setColor(Color.WHITE)
                val radius = DispUtils.dp2px(ctx, 15f).toFloat()
                // The radii come in x/y pairs for the top-left, top-right, bottom-right and
                // bottom-left corners, so only the top two corners are rounded at 15dp.
                drawable.cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
                bgLy?.background = drawable
            }
            else -> {
                params.setMargins(0, 0, 0, 0)
                bgLy?.layoutParams = params
                // Any value other than the three styles is passed to setBackgroundResource as a
                // resource id.
                bgLy?.setBackgroundResource(background)
            }
        }

        return this@DatePickerDialog
    }

    fun setThemeColor(@ColorInt themeColor: Int): DatePickerDialog {
        // A value of 0 leaves the picker's and the confirm button's colours unchanged.
        if (themeColor != 0) {
            datePicker?.setThemeColor(themeColor)
            confirmTv?.setTextColor(themeColor)
        }

        return this@DatePickerDialog
    }

    fun setTitle(title: String?): DatePickerDialog {
        // A null or empty title hides the title view entirely.
        if (title.isNullOrEmpty()) {
            titleTv?.visibility = View.GONE
        } else {
            titleTv?.text = title
            titleTv?.visibility = View.VISIBLE
        }

        return this@DatePickerDialog
    }

    fun setDataTimeFormat(format: String?): DatePickerDialog {
        dateTimeFmt = format
        if (format.isNullOrEmpty()) {
            dateTv?.visibility = View.GONE
        } else {
            dateTv?.visibility = View.VISIBLE
            // Renders the picker's current time at once, so the label is filled before the first
            // change event.
            updateTime(datePicker!!.time)
        }

        return this@DatePickerDialog
    }

    fun setDisplayType(vararg types: Int): DatePickerDialog {
        datePicker?.setDisplayType(*types)
        return this@DatePickerDialog
    }

    fun setLabelText(
        year: String, month: String, day: String,
        hour: String, min: String, sec: String
    ): DatePickerDialog {
        datePicker?.setLabelText(year, month, day, hour, min, sec)
        return this@DatePickerDialog
    }

    fun setWheel(enable: Boolean): DatePickerDialog {
        if (enable) {
            // Passing no indices, in the other branch, hands the picker an empty list.
            datePicker?.setWheel(0, 1, 2, 3, 4, 5)
        } else {
            datePicker?.setWheel()
        }

        return this@DatePickerDialog
    }

    fun setMinTime(time: Long): DatePickerDialog {
        datePicker?.setMinTime(time)
        return this@DatePickerDialog
    }

    fun setMaxTime(time: Long): DatePickerDialog {
        datePicker?.setMaxTime(time)
        return this@DatePickerDialog
    }

    fun setDefaultTime(time: Long): DatePickerDialog {
        datePicker?.setDefaultTime(time)
        // Refreshes the label directly so that it matches the new time without waiting for a
        // picker event.
        updateTime(time)
        return this@DatePickerDialog
    }

    fun setOnConfirmListener(text: String, listener: ((time: Long) -> Unit)? = null): DatePickerDialog {
        confirmTv?.text = text
        confirmTv?.setOnClickListener {
            // The dialog closes before the callback runs, and the callback receives the time read
            // at the moment of the click.
            dialog.dismiss()
            listener?.invoke(datePicker!!.time)
        }

        return this@DatePickerDialog
    }

    fun setOnCancelListener(text: String, listener: (() -> Unit)? = null): DatePickerDialog {
        cancelTv?.text = text
        // The cancel button closes the dialog whether or not a listener is given.
        cancelTv?.setOnClickListener {
            dialog.dismiss()
            listener?.invoke()
        }

        return this@DatePickerDialog
    }

    fun show(): DatePickerDialog {
        // Call this after configuring; the setters above change the same views, so they still take
        // effect while the dialog is shown.
        dialog.show()

        return this@DatePickerDialog
    }
}
