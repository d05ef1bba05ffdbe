/*
 * Builds date-picker dialogs around a TimePickerView that show a year, a year and month, or a full
 * date. createDialog clamps the year, pads the month and day to two digits and seeds the picker
 * with the values given. It wires the confirm button to pass the picker's selection and the dialog
 * to an OnDateSelectedListener. The dialog is returned unshown, and dismissing it is left to the
 * listener.
 */
package com.dravonia.chargeup.util

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.dravonia.chargeup.R
import com.dravonia.chargeup.ui.TimePickerView

object DateDialogs {

    fun showYearMonthPicker(activity: Activity, year: Int, month: Int, listener: OnDateSelectedListener): Dialog {
        return createDialog(activity, year.toString(), month.toString(), null, listener)
    }

    fun showYearPicker(activity: Activity, year: Int, listener: OnDateSelectedListener): Dialog {
        return createDialog(activity, year.toString(), null, null, listener)
    }

    /**
     * Month and day both present give a full date, and month alone gives year and month. A null
     * month gives a year-only picker, even if a day is passed.
     */
    fun showPicker(activity: Activity, year: Int, month: Int?, day: Int?, listener: OnDateSelectedListener): Dialog {
        if (month != null && day != null) {
            return createDialog(activity, year.toString(), month.toString(), day.toString(), listener)
        } else if (day == null && month != null) {
            return showYearMonthPicker(activity, year, month, listener)
        } else {
            return showYearPicker(activity, year, listener)
        }
    }

    fun createDialog(activity: Activity, year: String, month: String?, day: String?, listener: OnDateSelectedListener): Dialog {
        var year = year
        // Years outside 2000 to 2100 are pulled to the nearer bound, so 1999 becomes 2000. A year
        // string that is not an integer makes toInt throw.
        if (year.toInt() < 2000) {
            year = (2000).toString()
        } else if (year.toInt() > 2100) {
            year = (2100).toString()
        }
        val dialog = Dialog(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
        val timePickerDialogView = activity.layoutInflater.inflate(R.layout.a5, null)
        dialog.setContentView(timePickerDialogView)

        val timePickerView = timePickerDialogView.findViewById<TimePickerView>(R.id.b8)

        val mMonth: String?
        if (month != null && month.length == 1) {
            mMonth = "0" + month
        } else {
            mMonth = month
        }

        val mDay: String?
        if (day != null && day.length == 1) {
            mDay = "0" + day
        } else {
            mDay = day
        }

        // Seeds year alone when both are null, year and month when only the day is null, and
        // otherwise all three values.
        if (mMonth == null && mDay == null) {
            timePickerView.setCurrentTime(*arrayOf<String>(year))
        } else {
            if (mDay == null) {
                timePickerView.setCurrentTime(*arrayOf<String?>(year, mMonth))
            } else {
                timePickerView.setCurrentTime(*arrayOf<String?>(year, mMonth, mDay))
            }
        }

        val btnConfirm = timePickerDialogView.findViewById<View>(R.id.cx)
        // Confirm does not dismiss the dialog itself, and the listener receives the dialog so it
        // can do so.
        btnConfirm.setOnClickListener(ConfirmClickListener(timePickerView, listener, dialog))
        return dialog
    }

    private class ConfirmClickListener(
        private val timePicker: TimePickerView,
        private val listener: OnDateSelectedListener?,
        private val dialog: Dialog
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            val selects = timePicker.getSelects()
            if (listener != null) {
                listener.onDateSelected(dialog, selects)
            }
        }

    }

    /**
     * selects holds the picker's chosen values, and EventFragment reads its first three as year,
     * month and day.
     */
    interface OnDateSelectedListener {
        fun onDateSelected(dialog: Dialog, selects: List<String>)
    }

}
