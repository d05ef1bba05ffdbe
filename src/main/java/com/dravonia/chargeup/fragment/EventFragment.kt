/*
 * Shows a form for creating or editing one EventRecord, with a title, a note, an expected spend,
 * and a start and end day held as dash-separated text in two underlined fields. The go button
 * turns the form into a record and hands it to EventPresenter. The presenter reports back through
 * onSuccess, onFailure or onError. The date fields open a DateDialogs picker, and its
 * DatePickedListener writes the chosen day back into the tapped field. editRecord sets eventRecord
 * and editMode, and closeEvent clears them, swaps back to the fragment in R.id.cq and can reset
 * the form after a delay.
 */
package com.dravonia.chargeup.fragment

import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.dravonia.chargeup.R
import com.dravonia.chargeup.common.BaseFragment
import com.dravonia.chargeup.common.prefs.EventBus
import com.dravonia.chargeup.common.prefs.KeyboardUtils
import com.dravonia.chargeup.data.EventRecord
import com.dravonia.chargeup.presenter.EventPresenter
import com.dravonia.chargeup.ui.ClickTextView
import com.dravonia.chargeup.ui.OnTouchFrameLayout
import com.dravonia.chargeup.util.DateDialogs
import com.dravonia.chargeup.util.DateFormatter
import com.dravonia.chargeup.util.FragmentAnimator
import java.util.Calendar

class EventFragment : BaseFragment(), View.OnClickListener, FragmentCallback {

    /**
     * Stays null until editRecord sets it or saveRecord creates a new one, and closeEvent sets it
     * back to null.
     */
    private var eventRecord: EventRecord? = null
    private lateinit var presenter: EventPresenter
    private lateinit var todayText: String
    /**
     * True only between editRecord and closeEvent, and it decides whether going back also resets
     * the form.
     */
    private var editMode: Boolean = false
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater?.inflate(R.layout.al, container, false)!!
        // The presenter gets this fragment as its callback, so save results arrive in onSuccess,
        // onFailure or onError.
        presenter = EventPresenter(this)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        bindClickListeners()
    }

    private fun bindClickListeners() {
        view.findViewById<ImageView>(R.id.go).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.back).setOnClickListener(this)
        view.findViewById<ClickTextView>(R.id.start_time).setOnClickListener(this)
        view.findViewById<ClickTextView>(R.id.end_time).setOnClickListener(this)
        view.findViewById<OnTouchFrameLayout>(R.id.event_root).setOnClickListener(this)
    }

    private fun setupViews() {
        view.findViewById<ClickTextView>(R.id.start_time).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        view.findViewById<ClickTextView>(R.id.end_time).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        view.findViewById<EditText>(R.id.title).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        val title = view.findViewById<EditText>(R.id.title)
        // Deferred with post, so the keyboard request runs after this setup pass rather than
        // during it.
        title.post {
            KeyboardUtils.showKeyboard(context, title, 0)
        }
        view.findViewById<EditText>(R.id.expect_spent).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        view.findViewById<EditText>(R.id.note).paint.flags = Paint.UNDERLINE_TEXT_FLAG
        // Kept so that resetFields can put both date fields back to the day the form was first set
        // up.
        todayText = DateFormatter.formatDate(System.currentTimeMillis())
        view.findViewById<ClickTextView>(R.id.start_time).text = todayText
        view.findViewById<ClickTextView>(R.id.end_time).text = todayText
    }

    /**
     * Each check compares the clicked view by identity with a view looked up by id, so at most one
     * branch runs per tap.
     */
    override fun onClick(v: View) {
        if (v == view.findViewById<View>(R.id.back)) {
            handleBack()
        }
        if (v == view.findViewById<View>(R.id.go)) {
            saveRecord()
        }
        if (v == view.findViewById<View>(R.id.start_time)) {
            showDatePicker(view.findViewById<TextView>(R.id.start_time))
        }
        if (v == view.findViewById<View>(R.id.end_time)) {
            showDatePicker(view.findViewById<TextView>(R.id.end_time))
        }
        if (v == view.findViewById<View>(R.id.event_root)) {
            hideKeyboard()
        }
    }

    fun showDatePicker(v: TextView) {
        // Expects three dash-separated parts: year, month and day. Text with fewer parts makes the
        // index lookups throw.
        val selects = v.text.split("-")
        DateDialogs.createDialog(activity, selects[0], selects[1], selects[2], DatePickedListener(v)).show()
    }

    class DatePickedListener(private val v: TextView) : DateDialogs.OnDateSelectedListener {
        override fun onDateSelected(dialog: Dialog, selects: List<String>) {
            // The picker's confirm handler only calls this listener, so the dialog has to be
            // dismissed here.
            dialog.dismiss()
            v.text = selects[0] + "-" + selects[1] + "-" + selects[2]
        }
    }

    private fun hideKeyboard() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Skipped when no view has focus, since there is then no window token to hide the keyboard
        // from.
        if (imm.isActive && activity.currentFocus != null) {
            imm.hideSoftInputFromWindow(activity.currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    override fun onFailure(resId: Int) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show()
    }

    override fun onSuccess(resId: Int) {
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show()
        // Only the R.string.ag result posts the saved record on the event bus. Any other success
        // message just closes the form.
        if (resId == R.string.ag) {
            EventBus.getInstance().post(MainFragment.EVENT_SAVED_MSG, eventRecord!!)
        }
        closeEvent(true)
    }

    override fun onError(msg: String) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }

    fun editRecord(record: EventRecord) {
        editMode = true
        eventRecord = record
        // The fragment view is null until onCreateView has run, so filling is retried 500 ms later
        // on the activity's decor view.
        if (view != null) {
            fillRecord(record)
        } else {
            activity.window.decorView.postDelayed(Runnable { fillRecord(record) }, 500)
        }
    }


    fun fillRecord(record: EventRecord) {
        view.findViewById<EditText>(R.id.title).setText(record.title)
        view.findViewById<EditText>(R.id.note).setText(record.note)
        view.findViewById<ClickTextView>(R.id.start_time).text = DateFormatter.formatDate(record.startTime)
        view.findViewById<ClickTextView>(R.id.end_time).text = DateFormatter.formatDate(record.endTime)
        view.findViewById<EditText>(R.id.expect_spent).setText(record.expectSpent.toString())
    }

    fun saveRecord() {
        var record = eventRecord
        if (record == null) {
            record = EventRecord()
            eventRecord = record
        }
        val c = Calendar.getInstance()
        val startTime = view.findViewById<ClickTextView>(R.id.start_time).text.split("-")
        // Calendar months are zero-based, hence the minus one. The start day begins at 00:00:00.
        c.set(startTime[0].toInt(),
                startTime[1].toInt() - 1, startTime[2].toInt(),
                0, 0, 0)
        record.startTime = c.getTimeInMillis()
        val endTime = view.findViewById<ClickTextView>(R.id.end_time).text.split("-")
        // The end day is set to 23:59:59, but this value is used only when the two date texts
        // differ.
        c.set(endTime[0].toInt(),
                endTime[1].toInt() - 1, endTime[2].toInt(),
                23, 59, 59)

        val start = view.findViewById<ClickTextView>(R.id.start_time).text
        val end = view.findViewById<ClickTextView>(R.id.end_time).text
        // When both fields show the same day, the end is start plus 86,400,000 ms minus 1,000 ms,
        // which is 23:59:59 on the start day.
        if (start == end) {
            record.endTime = record.startTime!! + 24 * 3600 * 1000 - 1000
        } else {
            record.endTime = c.getTimeInMillis()
        }
        record.title = view.findViewById<EditText>(R.id.title).text.toString()
        record.note = view.findViewById<EditText>(R.id.note).text.toString()
        val expectSpent = view.findViewById<EditText>(R.id.expect_spent)
        // An empty field keeps the existing expectSpent, which is the prior value when editing.
        // Text that is no number, such as a lone ".", is refused with R.string.ae.
        if (!expectSpent.text.isNullOrEmpty()) {
            record.expectSpent = expectSpent.text.toString().toFloatOrNull() ?: return onFailure(R.string.ae)
        }
        // The presenter answers through onSuccess, onFailure or onError, and a success closes the
        // form.
        presenter.saveEvent(record)

    }

    /**
     * Passing editMode as delayReset means a new record keeps its typed fields after going back,
     * while an edited one is reset.
     */
    override fun handleBack(): Boolean {
        closeEvent(editMode)
        return true
    }

    fun closeEvent(delayReset: Boolean) {
        editMode = false
        eventRecord = null
        hideKeyboard()
        // Brings back the fragment held in R.id.cq, then animates this one out.
        FragmentAnimator.showFragment(fragmentManager, fragmentManager.findFragmentById(R.id.cq), null)
        FragmentAnimator.exitFragment(fragmentManager, this, null)
        // The fields are cleared 1000 ms later on the view's queue, not at once.
        if (delayReset) view!!.postDelayed(Runnable { resetFields() }, 1000)
    }

    fun resetFields() {
        view.findViewById<EditText>(R.id.title).setText("")
        view.findViewById<EditText>(R.id.note).setText("")
        view.findViewById<EditText>(R.id.expect_spent).setText("")
        view.findViewById<ClickTextView>(R.id.start_time).text = todayText
        view.findViewById<ClickTextView>(R.id.end_time).text = todayText
    }
}
