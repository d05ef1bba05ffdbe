/*
 * Binds a mixed list of charge records and event groups to RecyclerView rows, which all share one
 * inflated layout and RecordHolder. getItemViewType sorts each item into a record, an event, or a
 * record-after-event type (used when the list opens with an event). bindHolder branches on that
 * type to fill the title, amount, date and circular percentage views. Record percentages come from
 * getTotals, which sums over the whole current list on every call. The data list and edit mode are
 * plain fields read at bind time, so changes to them show only after the adapter is notified.
 */
package com.dravonia.chargeup.ui

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dravonia.chargeup.App
import com.dravonia.chargeup.R
import com.dravonia.chargeup.common.prefs.DateUtil
import com.dravonia.chargeup.data.ChargeUpRecord
import com.dravonia.chargeup.data.EventRecord
import java.math.BigDecimal

class RecordAdapter constructor(datas: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds ChargeUpRecord and EventRecord items; any other object gets the default view type and
     * only a click handler on bind.
     */
    private var items: List<Any> = datas
    private var inEditMode = false

    private var deleteClickListener: OnDeleteClickListener? = null

    fun getOnDeleteClickListener(): OnDeleteClickListener? = deleteClickListener

    fun setOnDeleteClickListener(onDeleteClickListener: OnDeleteClickListener) {
        deleteClickListener = onDeleteClickListener
    }

    fun getDatas(): List<Any> = items

    /**
     * Only swaps the reference; RecyclerView redraws nothing until a notify call follows.
     */
    fun setDatas(datas: List<Any>) {
        items = datas
    }

    /**
     * In edit mode rows show percentages instead of dates, titles ignore notes, and the sliding
     * menu is hidden.
     */
    fun setEditMode(editMode: Boolean) {
        inEditMode = editMode
    }

    override fun getItemCount() = items.size

    /**
     * Reads the first item, so it is called only from getItemViewType, where a position and thus
     * an item exists.
     */
    fun startsWithEvent(): Boolean {
        return items[0] is EventRecord
    }

    /**
     * Whether a record is type 1 or 3 depends on the list's first item, not on the record, so all
     * records in one list share a type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position] is ChargeUpRecord) {
            if (startsWithEvent()) {
                getRecordAfterEventType()
            } else getRecordType()
        } else if (items[position] is EventRecord) {
            getEventType()
        } else {
            super.getItemViewType(position)
        }
    }

    fun createHolder(parent: ViewGroup, viewType: Int): RecordHolder {
        // viewType is ignored because every row type uses the same layout and holder fields.
        val view = LayoutInflater.from(App.self()).inflate(R.layout.ai, parent, false)
        return RecordHolder(view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return this.createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindHolder(holder as RecordHolder, position)
    }

    /**
     * A bound row can be one of two kinds: a single record (expense or income), or an event
     * summarising its own records.
     */
    fun bindHolder(holder: RecordHolder, position: Int) {
        val type = getItemViewType(position)

        if (type == getRecordType() || type == getRecordAfterEventType()) {
            val record = items[position] as ChargeUpRecord
            if (record.spentType != null) {
                // 如果有自定义分类消费信息，则显示自定义分类消费信息，否则显示默认类型名称
                if (!TextUtils.isEmpty(record.note) && !inEditMode) {
                    holder.titleView.text = record.note
                } else {
                    // 1000 selects a fixed label; other values index a string array whose entries
                    // hold words split by spaces, and the second word is used.
                    if (record.spentType == 1000) {
                        holder.titleView.text = App.self().getString(R.string.ay)
                    } else {
                        holder.titleView.text = App.self().resources.getStringArray(R.array.c)[record.spentType].split(" ")[1]
                    }
                }

                // Whole amounts drop the decimal: 25.0 gives 250 % 10 == 0 and shows "-25", while
                // 12.5 gives 125 % 10 == 5 and shows "-12.5".
                if (record.money * 10 % 10 == 0f) {
                    holder.amountView.text = "-" + record.money.toInt()
                } else {
                    holder.amountView.text = "-" + record.money
                }

                // Share of this record in its group's total. For example, 25 out of 200 gives
                // 12.5, shown as "12.50 %", while percentView gets 0.125. A zero total gives 0 %.
                val percent = BigDecimal((if (getTotals()[0] == 0f) 0f else record.money / getTotals()[0] * 100).toDouble())
                holder.percentView.setPercent(record.money / getTotals()[0])
                holder.percentView.setColor(Color.parseColor("#a8000000"))
                holder.percentView.invalidate()
                holder.dateView.text = percent.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " %"

            } else if (record.incomeType != null) {
                // 如果有自定义分类进账信息，则显示自定义分类进账信息，否则显示默认类型名称
                if (!TextUtils.isEmpty(record.note) && !inEditMode) {
                    holder.titleView.text = record.note
                } else {
                    if (record.incomeType == 1000) {
                        holder.titleView.text = App.self().getString(R.string.ay)
                    } else {
                        holder.titleView.text = App.self().resources.getStringArray(R.array.a)[record.incomeType].split(" ")[1]
                    }
                }

                if (record.money * 10 % 10 == 0f) {
                    holder.amountView.text = "+" + record.money.toInt()
                } else {
                    holder.amountView.text = "+" + record.money
                }

                // Income uses the income total at index 1, so income and expense percentages are
                // each relative to their own kind.
                val percent = BigDecimal((if (getTotals()[1] == 0f) 0f else record.money / getTotals()[1] * 100).toDouble())
                holder.percentView.setPercent(record.money / getTotals()[1])
                holder.percentView.setColor(Color.parseColor("#a8000000"))
                holder.percentView.invalidate()
                holder.dateView.text = percent.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " %"
            }

            val holderView = holder.itemView as SlidingButtonView
            if (!inEditMode) {
                // Overwrites the percentage text set above, so percentages are visible only in
                // edit mode.
                holder.dateView.text = DateUtil.formatWeekdayDate(record.dateTime)
                holderView.setShowMenu(true)
            } else {
                holderView.setShowMenu(false)
            }

            // Records in a list that opens with an event get a different action label.
            if (type == getRecordType()) {
                holder.actionView.setText(R.string.a9)
            } else {
                holder.actionView.setText(R.string.b0)
            }

        } else if (holder.itemViewType == getEventType()) {
            val event = items[position] as EventRecord
            holder.titleView.text = event.title
            var total = 0f
            // Net total of the event: income adds and spending subtracts, so income 50 and
            // spending 80 give -30.
            for (record in event.records) {
                if (record.incomeType != null) {
                    total += record.money
                } else if (record.spentType != null) {
                    total -= record.money
                }
            }

            var totalText = total.toString()
            if (total == total.toInt().toFloat()) {
                totalText = total.toInt().toString()
            }

            // Negative totals already carry their minus sign, so only zero and positive totals get
            // a "+".
            if (total >= 0) {
                holder.amountView.text = "+" + totalText
            } else {
                holder.amountView.text = totalText
            }

            // A nonzero expected spend adds a second, smaller grey line below the amount, built as
            // HTML.
            if (event.expectSpent.compareTo(0) != 0) {
                var limit = event.expectSpent.toString()
                if (event.expectSpent == event.expectSpent.toInt().toFloat()) {
                    limit = event.expectSpent.toInt().toString()
                }
                var limitHtml = holder.amountView.text.toString() + "<br><font  color='#A9A9A9'><small>预" + limit + "</small></font>"
                holder.amountView.text = Html.fromHtml(limitHtml)
            }

            val begin = DateUtil.formatWeekdayDate(event.startTime)
            val end = DateUtil.formatWeekdayDate(event.endTime)
            // An event within one day shows that single weekday date; otherwise it shows a
            // month-day range.
            if (begin.equals(end)) {
                holder.dateView.text = begin // 时间区间
            } else {
                holder.dateView.text = "${DateUtil.formatMonthDay(event.startTime)}～${DateUtil.formatMonthDay(event.endTime)}" // 时间区间
            }

            // Event rows always show a full circle with a fixed label instead of a share.
            holder.percentView.setPercent(1f)

            holder.percentView.setText(R.string.ak)

            holder.actionView.setText(R.string.a9)
        }

        // The listener and position are read at click time, because the list may have shrunk since
        // binding. A stale position, past the end or none (-1), triggers a full refresh instead of
        // a callback.
        holder.actionView.setOnClickListener {
            getOnDeleteClickListener()?.let {
                if (holder.adapterPosition >= 0 && items.size > holder.adapterPosition) {
                    getOnDeleteClickListener()!!.onDeleteClick(holder, items[holder.adapterPosition])
                } else {
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Returns expense at index 0 and income at index 1, summed over every record row in the
     * current list; events are skipped.
     */
    fun getTotals(): Array<Float> {
        var expense = 0f
        var income = 0f
        for (position in 0 until items.size) {
            val type = getItemViewType(position)
            if (type == getRecordType() || type == getRecordAfterEventType()) {
                val record = items[position] as ChargeUpRecord
                if (record.spentType != null) {
                    expense += record.money
                } else {
                    income += record.money
                }
            }
        }
        return arrayOf(expense, income)
    }

    /**
     * Inner, so holders belong to this adapter; the layout root must be a SlidingButtonView, since
     * bindHolder casts itemView to it.
     */
    inner class RecordHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView = itemView.findViewById(R.id.d9) as TextView
        val amountView = itemView.findViewById(R.id.cs) as TextView
        val dateView = itemView.findViewById(R.id.d_) as TextView
        val percentView = itemView.findViewById(R.id.bi) as CirclePercentView
        val actionView = itemView.findViewById(R.id.i) as TextView
    }

    companion object {
        /**
         * View type codes; the default type from the base class is 0, so it matches none of these.
         */
        private val recordType = 1
        private val eventType = 2
        private val recordAfterEventType = 3

        fun getRecordType() = recordType

        fun getEventType() = eventType

        fun getRecordAfterEventType() = recordAfterEventType
    }

    /**
     * Receives the holder and the item found at the holder's adapter position when the action view
     * is tapped.
     */
    interface OnDeleteClickListener {
        fun onDeleteClick(holder: RecordHolder, item: Any)
    }
}
