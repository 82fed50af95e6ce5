/*
 * Opens a platform date picker preset to the current date and forwards the chosen date to
 * onDateSetListener.
 */
package com.gardalix.position.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

class DatePickerFragment: DialogFragment(), DatePickerDialog.OnDateSetListener {
    var onDateSetListener: ((Int,Int,Int)->Unit)? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        return DatePickerDialog(requireContext(), this, year, month, day)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        // The month is zero-based, as in Calendar.MONTH; for example, March arrives as 2. It is
        // passed on unchanged.
        onDateSetListener?.invoke(year, month, day)
    }


}
