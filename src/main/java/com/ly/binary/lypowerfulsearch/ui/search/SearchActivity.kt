/*
 * Builds a configurable search screen that shows query results as a horizontally scrollable table.
 * onCreate reads an AppConfig from the launching intent and sets up the state that query later
 * reads: mAppConfig, mSQL and mColumnWidth. A query can start from the search button or the
 * keyboard search action. query gathers the keyword, an optional date range and optional filter
 * values, then passes them with the stored SQL to QueryGeneration. Its subscriber fills the header
 * from the result metadata and the adapter from the result rows. The scan button opens
 * ScanActivity through IntentIntegrator, and onActivityResult only copies the scanned text into
 * the keyword box.
 */
package com.ly.binary.lypowerfulsearch.ui.search

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.integration.android.IntentIntegrator
import com.ly.binary.lypowerfulsearch.R
import com.ly.binary.lypowerfulsearch.bean.AppConfig
import com.ly.binary.lypowerfulsearch.bean.QueryResult
import com.ly.binary.lypowerfulsearch.database.QueryGeneration
import com.ly.binary.lypowerfulsearch.ui.BaseActivity
import com.ly.binary.lypowerfulsearch.ui.qrscan.ScanActivity
import com.ly.binary.lypowerfulsearch.utils.dp2px
import com.ly.binary.lypowerfulsearch.widget.adapter.BaseRecyclerViewAdapter
import com.ly.binary.lypowerfulsearch.widget.datetime.DateTimerPicker
import com.ly.binary.lypowerfulsearch.widget.scrollview.HorizontalScrollPanel
import com.ly.binary.lypowerfulsearch.widget.scrollview.RowView

import java.util.Date

import rx.Subscriber

class SearchActivity : BaseActivity() {
  /**
   * Assigned in onCreate only after the config check passes, before any listener that calls query
   * is attached.
   */
  private lateinit var mSQL: String
  /**
   * Stays 0 if onCreate finishes early. Otherwise it holds the config column width passed through
   * dp2px, and both the header and every row holder share it so their columns line up.
   */
  private var mColumnWidth: Int = 0
  /**
   * The helper methods read this with safe calls, so a null value counts as no date range and no
   * filters.
   */
  private var mAppConfig: AppConfig? = null
  private val mAdapter: BaseRecyclerViewAdapter<Any> = BaseRecyclerViewAdapter()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_search)

    // A missing "data" extra shows a "failed to get config parameters" toast and finishes. The
    // return stops the rest of setup from using the absent config.
    val appConfig = intent.getParcelableExtra<AppConfig>("data")
    if (appConfig == null) {
      Toast.makeText(this, "获取配置参数失败", Toast.LENGTH_LONG).show()
      finish()
      return
    }
    mAppConfig = appConfig

    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    toolbar.title = appConfig.title

    // The hint label is hidden when searchHint is null or empty, and shown with its text
    // otherwise.
    if (TextUtils.isEmpty(appConfig.searchHint)) {
      findViewById<TextView>(R.id.searchHint).visibility = View.GONE
    } else {
      findViewById<TextView>(R.id.searchHint).visibility = View.VISIBLE
      findViewById<TextView>(R.id.searchHint).text = appConfig.searchHint
    }

    mSQL = appConfig.sql
    mColumnWidth = dp2px(this, appConfig.columnWidth)
    findViewById<HorizontalScrollPanel>(R.id.scroll_panel).findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
    findViewById<HorizontalScrollPanel>(R.id.scroll_panel).findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter
    // Removing the item animator lets the list, which setItems replaces as a whole, redraw without
    // change animations.
    findViewById<HorizontalScrollPanel>(R.id.scroll_panel).findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    // The header row is initialised with true, while each row holder passes false, as
    // SearchViewHolder.Factory shows.
    findViewById<HorizontalScrollPanel>(R.id.scroll_panel).findViewById<RowView>(R.id.head).init(true, mColumnWidth)

    findViewById<TextView>(R.id.search).text = appConfig.btnName
    findViewById<TextView>(R.id.search).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        // An empty edit box still runs a query, with an empty key.
        query(findViewById<EditText>(R.id.edit).text.toString())
      }
    })

    findViewById<EditText>(R.id.edit).setOnEditorActionListener(object : TextView.OnEditorActionListener {
      override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Only IME_ACTION_SEARCH is consumed. Other actions return false so the system's default
        // handling still runs.
        return when (actionId) {
          EditorInfo.IME_ACTION_SEARCH -> {
            query(findViewById<EditText>(R.id.edit).text.toString())
            true
          }
          else -> false
        }
      }
    })

    // Every QueryResult.Row item is drawn by SearchViewHolder, sized with the same column width
    // and the config row height passed through dp2px.
    mAdapter.register(QueryResult.Row::class.java, SearchViewHolder.Factory(mColumnWidth, dp2px(this, appConfig.rowHeight)), null)

    findViewById<TextView>(R.id.scan).setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View?) {
        // The scan result comes back through onActivityResult, where IntentIntegrator parses it.
        val integrator = IntentIntegrator(this@SearchActivity)
        integrator.setCaptureActivity(ScanActivity::class.java)
        integrator.initiateScan()
      }
    })

    // The date row and its pickers are used only when the config has a non-empty beginTime. query
    // checks the same condition before it reads the pickers.
    if (shouldWithDateParameter()) {
      findViewById<LinearLayout>(R.id.date_row).visibility = View.VISIBLE

      setupDateTimePicker()
    }

    setupFilterLine()
  }

  /**
   * Cross-links the two pickers so the start never passes the end. Each starts bounded by the
   * other's current value, and the listeners keep the bounds current. If start moves to 10:00,
   * end's minimum becomes 10:00. If end then moves to 12:00, start's maximum becomes 12:00.
   */
  private fun setupDateTimePicker() {
    findViewById<DateTimerPicker>(R.id.startTime).setMaxDateTime(findViewById<DateTimerPicker>(R.id.endTime).getDateTime())
    findViewById<DateTimerPicker>(R.id.endTime).setMinDateTime(findViewById<DateTimerPicker>(R.id.startTime).getDateTime())
    findViewById<DateTimerPicker>(R.id.startTime).onDateTimeChangeListener = object : DateTimerPicker.OnDateTimeChangeListener {
      override fun onDateTimeChanged(date: Date) {
        findViewById<DateTimerPicker>(R.id.endTime).setMinDateTime(date)
      }
    }
    findViewById<DateTimerPicker>(R.id.endTime).onDateTimeChangeListener = object : DateTimerPicker.OnDateTimeChangeListener {
      override fun onDateTimeChanged(date: Date) {
        findViewById<DateTimerPicker>(R.id.startTime).setMaxDateTime(date)
      }
    }
  }

  private fun setupFilterLine() {
    val appConfig = mAppConfig ?: return

    // The filter line stays hidden unless at least one label is configured. Each parameter is
    // handled on its own: with only filterParam2 set, the line appears with just the second label
    // and input.
    if (TextUtils.isEmpty(appConfig.filterParam1) && TextUtils.isEmpty(appConfig.filterParam2)) {
      return
    }

    findViewById<LinearLayout>(R.id.filter_line).visibility = View.VISIBLE
    findViewById<View>(R.id.filter_divider).visibility = View.VISIBLE

    if (!TextUtils.isEmpty(appConfig.filterParam1)) {
      findViewById<TextView>(R.id.text_param1).visibility = View.VISIBLE
      findViewById<TextView>(R.id.text_param1).text = appConfig.filterParam1
      findViewById<EditText>(R.id.edit_param1).visibility = View.VISIBLE
    }

    if (!TextUtils.isEmpty(appConfig.filterParam2)) {
      findViewById<TextView>(R.id.text_param2).visibility = View.VISIBLE
      findViewById<TextView>(R.id.text_param2).text = appConfig.filterParam2
      findViewById<EditText>(R.id.edit_param2).visibility = View.VISIBLE
    }
  }

  /**
   * The progress bar stays visible until the subscriber hides it in onNext or onError.
   */
  private fun query(key: String = "") {
    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE


    // With no date row, both ends are sent as empty strings.
    val time: Pair<String, String> = if (shouldWithDateParameter()) {
      Pair(findViewById<DateTimerPicker>(R.id.startTime).getFormatTime(), findViewById<DateTimerPicker>(R.id.endTime).getFormatTime())
    } else {
      Pair("", "")
    }

    val filterParam1 = getInputFilterParam1()
    val filterParam2 = getInputFilterParam2()
    // These flags come from the configured labels, not from the typed text. A configured but blank
    // field sends true with an empty value.
    val hasFilterParam1 = !TextUtils.isEmpty(mAppConfig?.filterParam1)
    val hasFilterParam2 = !TextUtils.isEmpty(mAppConfig?.filterParam2)

    QueryGeneration().execute(mSQL, key, time.first, time.second, hasFilterParam1, filterParam1, hasFilterParam2, filterParam2, object : Subscriber<QueryResult>() {
      override fun onNext(result: QueryResult?) {
        // A null result returns before the progress bar is hidden, so the bar stays visible.
        if (isFinishing || result == null) {
          return
        }

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        // The header columns are set from the result metadata before the rows are replaced, so
        // both reflect the same result.
        findViewById<HorizontalScrollPanel>(R.id.scroll_panel).findViewById<RowView>(R.id.head).setData(result.metaData)
        mAdapter.setItems(result.rows)
      }

      override fun onCompleted() {

      }

      // The bar is hidden only while the activity is still alive, but the "query failed" toast is
      // shown either way.
      override fun onError(e: Throwable?) {
        if (!isFinishing) {
          findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }

        Toast.makeText(this@SearchActivity, "查询失败", Toast.LENGTH_LONG).show()

        e?.printStackTrace()
      }

    })
  }

  /**
   * Date mode depends only on whether beginTime is non-empty. Its value is not read here.
   */
  private fun shouldWithDateParameter(): Boolean {
    return ! TextUtils.isEmpty(mAppConfig?.beginTime)
  }

  /**
   * Returns the typed text only when label 1 is configured and the input is not GONE. Otherwise it
   * returns "".
   */
  private fun getInputFilterParam1(): String {
    return if (!TextUtils.isEmpty(mAppConfig?.filterParam1)
        && findViewById<EditText>(R.id.edit_param1).visibility != View.GONE) {
        findViewById<EditText>(R.id.edit_param1).text.toString()
    } else {
        ""
    }
  }

  /**
   * Works like getInputFilterParam1, for the second label and input.
   */
  private fun getInputFilterParam2(): String {
    return if (!TextUtils.isEmpty(mAppConfig?.filterParam2)
        && findViewById<EditText>(R.id.edit_param2).visibility != View.GONE) {
      findViewById<EditText>(R.id.edit_param2).text.toString()
    } else {
      ""
    }
  }

  /**
   * parseActivityResult returns null for results that did not come from the integrator, and those
   * fall through to super. Null contents show a "scan failed, please retry" toast. A successful
   * scan fills the keyword box but does not start a query.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
    if (result != null) {
      if (result.contents == null) {
        Toast.makeText(this, "扫码失败, 请重试", Toast.LENGTH_LONG).show()
      } else {
        findViewById<EditText>(R.id.edit).setText(result.contents)
      }
      return
    }

    super.onActivityResult(requestCode, resultCode, data)
  }
}
