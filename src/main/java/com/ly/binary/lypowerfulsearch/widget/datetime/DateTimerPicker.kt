/*
 * Shows a single date as a "yyyy-MM-dd" text view and lets the user change it by tapping, which
 * opens a platform date dialog seeded with the last accepted date. A pick is checked against
 * optional upper and lower bounds at day precision by the nested comparer. A pick outside a bound
 * shows a toast and changes nothing. An accepted pick updates the stored date, then the text, then
 * notifies the listener.
 */
package com.ly.binary.lypowerfulsearch.widget.datetime

import android.app.DatePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateTimerPicker : TextView {
    var onDateTimeChangeListener: OnDateTimeChangeListener? = null

    /**
     * The pattern keeps only year, month and day, so the shown text, getFormatTime and the toast
     * tips all drop the time of day.
     */
    private val mDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.SIMPLIFIED_CHINESE)

    /**
     * Starts at the moment of construction and is replaced only by an accepted pick; it also seeds
     * the dialog each time it opens.
     */
    private var mLastTime: Date

    /**
     * Null means no bound; only the setters below assign these, and they accept non-null dates
     * only.
     */
    private var mMinDateTime: Date? = null
    private var mMaxDateTime: Date? = null

    constructor(context: Context) : super(context) {
        mLastTime = Calendar.getInstance().time
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mLastTime = Calendar.getInstance().time
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mLastTime = Calendar.getInstance().time
        initView()
    }

    private fun initView() {
        text = mDateFormat.format(mLastTime)
        setOnClickListener {
            val calendar = Calendar.getInstance()
            // Seeding from the last accepted date makes the dialog reopen on the current value
            // rather than today.
            calendar.time = mLastTime

            val listener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                val selectedDate = Calendar.getInstance()
                // The fresh Calendar keeps the current hour and minute fields. The dialog's month
                // is zero-based like Calendar.MONTH, so it is passed through unchanged.
                selectedDate.set(Calendar.YEAR, year)
                selectedDate.set(Calendar.MONTH, month)
                selectedDate.set(Calendar.DATE, dayOfMonth)

                val borderDate = Calendar.getInstance()

                // 上限时间，超过上限时间不处理
                if (mMaxDateTime != null) {
                    borderDate.time = mMaxDateTime
                    // within() is true when the picked day is on or before the maximum day, so
                    // picking the bound itself is allowed.
                    val maxComp = DateTimeCompare(selectedDate, borderDate)
                    val withInScale = maxComp.within()
                    if (!withInScale) {
                        Toast.makeText(
                            context, "时间不能大于" + getInvalidDateTimeTips(mMaxDateTime),
                            Toast.LENGTH_SHORT
                        ).show()
                        // Returning here leaves mLastTime, the text and the listener untouched, so
                        // the previous date stays in effect.
                        return@OnDateSetListener
                    }
                }

                // 下限时间
                if (mMinDateTime != null) {
                    borderDate.time = mMinDateTime
                    val minComp = DateTimeCompare(selectedDate, borderDate)
                    // beyond() is true when the picked day is on or after the minimum day; the
                    // bound day itself passes.
                    val beyondScale = minComp.beyond()
                    if (!beyondScale) {
                        Toast.makeText(
                            context, "时间不能小于" + getInvalidDateTimeTips(mMinDateTime),
                            Toast.LENGTH_SHORT
                        ).show()
                        return@OnDateSetListener
                    }
                }

                val newDate = selectedDate.time
                // State is stored before the listener runs, so a listener calling getDateTime()
                // already sees the new value.
                mLastTime = newDate

                text = mDateFormat.format(newDate)
                onDateTimeChangeListener?.onDateTimeChanged(newDate)
            }
            DatePickerDialog(
                context, listener, calendar[Calendar.YEAR], calendar[Calendar.MONTH],
                calendar[Calendar.DATE]
            ).show()
        }
    }

    private fun getInvalidDateTimeTips(date: Date?): String {
        return if (date != null) mDateFormat.format(date) else ""
    }

    /**
     * A new bound applies only to later picks; the date already held is not rechecked.
     */
    fun setMaxDateTime(maxDateTime: Date) {
        this.mMaxDateTime = maxDateTime
    }

    fun setMinDateTime(minDateTime: Date) {
        this.mMinDateTime = minDateTime
    }

    fun getDateTime(): Date {
        return mLastTime
    }

    fun getFormatTime(): String {
        return mDateFormat.format(mLastTime)
    }

    /**
     * Compares by year, then month, then day, ignoring time of day. For example, with the same
     * year and month indexes 4 and 5, within() is true even if source day is 31 and border day is
     * 1.
     */
    private class DateTimeCompare(private val source: Calendar, private val border: Calendar) {

        fun within(): Boolean {
            // 同一年
            if (getYear(source) == getYear(border)) {
                // 同一月时比较日
                return if (getMonth(source) == getMonth(border)) {
                    getDate(source) <= getDate(border)
                } else {
                    getMonth(source) < getMonth(border)
                }
            }
            // When the years differ, the year alone decides, whatever the months and days are.
            return getYear(source) < getYear(border)
        }

        fun beyond(): Boolean {
            // 同一年
            if (getYear(source) == getYear(border)) {
                // 同一月时比较日
                return if (getMonth(source) == getMonth(border)) {
                    getDate(source) >= getDate(border)
                } else {
                    getMonth(source) > getMonth(border)
                }
            }
            return getYear(source) > getYear(border)
        }

        private fun getYear(calendar: Calendar): Int {
            return calendar[Calendar.YEAR]
        }

        private fun getMonth(calendar: Calendar): Int {
            return calendar[Calendar.MONTH]
        }

        private fun getDate(calendar: Calendar): Int {
            return calendar[Calendar.DATE]
        }
    }

    /**
     * Called only for picks that passed both bound checks, after the text has been updated.
     */
    interface OnDateTimeChangeListener {
        fun onDateTimeChanged(date: Date)
    }
}
