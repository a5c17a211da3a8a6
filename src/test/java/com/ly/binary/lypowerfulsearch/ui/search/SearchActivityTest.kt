/*
 * Opens the search screen with an AppConfig passed the way the main screen passes it. It runs
 * keyword, date-range and filter searches on the seeded goods rows of the server from AppTest, and
 * reads the results back from the header RowView and the laid-out RecyclerView. It also covers
 * picture cells opening DisplayImageActivity, including a PNG over 1 MiB, null cells, the scanner
 * filling the keyword, a missing config and a server that is down.
 */
package com.ly.binary.lypowerfulsearch.ui.search

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.Parcel
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.ly.binary.lypowerfulsearch.AppTest
import com.ly.binary.lypowerfulsearch.R
import com.ly.binary.lypowerfulsearch.bean.AppConfig
import com.ly.binary.lypowerfulsearch.ui.DisplayImageActivity
import com.ly.binary.lypowerfulsearch.ui.qrscan.ScanActivity
import com.ly.binary.lypowerfulsearch.widget.datetime.DateTimerPicker
import com.ly.binary.lypowerfulsearch.widget.scrollview.RowView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest : AppTest() {
    private lateinit var activity: SearchActivity

    /** Opens the search screen as the main screen does, with a config as the seed's app_config holds it. */
    private fun open(configure: AppConfig.() -> Unit): SearchActivity {
        val config = AppConfig().apply {
            title = "物料查询"
            sql = "exec sp_goods"
            // configure runs after the defaults, so a test can override title and sql as well as
            // set the optional fields.
            configure()
        }
        val intent = Intent(app, SearchActivity::class.java).putExtra("data", config)
        activity = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        return activity
    }

    private fun <V : View> view(id: Int): V = activity.findViewById(id)

    private fun search(keyword: String) {
        view<EditText>(R.id.edit).setText(keyword)
        view<TextView>(R.id.search).performClick()
        // The progress bar going to GONE marks the end of the asynchronous query. Rows read before
        // that would still be the previous results.
        waitUntil { view<ProgressBar>(R.id.progressBar).visibility == View.GONE }
    }

    private fun header(): List<String> {
        val head = view<RowView>(R.id.head)
        return (0 until head.childCount).map { (head.getChildAt(it) as TextView).text.toString() }
    }

    private fun rows(): List<RowView> {
        val list = view<View>(R.id.scroll_panel).findViewById<RecyclerView>(R.id.recyclerView)
        // An exact 4000-pixel measure and layout gives the list room to create a RowView for each
        // of the few seeded result rows, rather than only for those on a phone-sized screen.
        val spec = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        list.measure(spec, spec)
        list.layout(0, 0, 4000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) as RowView }
    }

    /**
     * Each cell's text sits in a text_1 view inside the RowView child for that column; the picture
     * column is reached through image_1 instead.
     */
    private fun cell(row: RowView, column: Int) = row.getChildAt(column).findViewById<TextView>(R.id.text_1).text.toString()

    private fun codes() = rows().map { cell(it, 0) }

    private fun pick(id: Int, year: Int, month: Int, day: Int) {
        view<DateTimerPicker>(id).performClick()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months are zero-based, so month - 1 turns the test's calendar month
        // into the dialog's value. Idling the looper lets the picker's listener run before the
        // next step.
        dialog.updateDate(year, month - 1, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun keywordSearchShowsHeaderAndRows() {
        open { searchHint = "编码/名称"; btnName = "查询" }
        assertEquals("编码/名称", view<TextView>(R.id.searchHint).text.toString())
        assertEquals("查询", view<TextView>(R.id.search).text.toString())
        // An empty keyword returns all four seeded codes in order. The keyword 钢 then narrows the
        // results to two rows, the second of which is A002.
        search("")
        assertEquals(listOf("A001", "A002", "B001", "C001"), codes())
        search("钢")
        assertEquals(listOf("编码", "名称", "厂点", "分组", "日期", "图片"), header())
        val row = rows()[1]
        val cells = (0 until 5).map { cell(row, it) }
        assertEquals(listOf("A002", "钢管", "二厂", "原料", "2026-06-15"), cells)
        assertEquals(2, rows().size)
    }

    @Test
    fun imageCellShowsThePictureAndOpensIt() {
        open { }
        search("B001")
        val image = rows()[0].getChildAt(5).findViewById<ImageView>(R.id.image_1)
        assertEquals(View.VISIBLE, image.visibility)
        // The result cell shows the stored picture at its own width of 16 pixels, while
        // DisplayImageActivity scales it to the screen width.
        assertEquals(16, (image.drawable as BitmapDrawable).bitmap.width)
        image.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DisplayImageActivity::class.java.name, intent.component!!.className)
        val display = Robolectric.buildActivity(DisplayImageActivity::class.java, intent).setup().get()
        val shown = (display.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
        assertEquals(display.resources.displayMetrics.widthPixels, shown.width)
    }

    @Test
    fun largeImageOpensWithinTheTransactionLimit() {
        val random = java.util.Random(1)
        // Random pixels keep PNG compression from shrinking the 700 by 700 image, so the encoded
        // bytes exceed 1 MiB, as the next line checks.
        val bitmap = Bitmap.createBitmap(IntArray(700 * 700) { random.nextInt() }, 700, 700, Bitmap.Config.ARGB_8888)
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        assertTrue(png.size > 1_048_576)
        server.openDirect().use {
            it.prepareStatement("INSERT INTO goods VALUES ('L1', '大图', '一厂', '原料', DATE '2026-01-01', ?)").apply { setBytes(1, png) }.execute()
        }
        open { }
        search("L1")
        rows()[0].getChildAt(5).findViewById<ImageView>(R.id.image_1).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // Writing the extras into a Parcel measures what the intent carries. It must stay under 1
        // MiB, Android's Binder transaction buffer size, so the full PNG cannot travel in the
        // extras.
        assertTrue(Parcel.obtain().apply { writeBundle(intent.extras) }.dataSize() < 1_048_576)
        val display = Robolectric.buildActivity(DisplayImageActivity::class.java, intent).setup().get()
        assertTrue(display.findViewById<ImageView>(R.id.imageView).drawable is BitmapDrawable)
    }

    @Test
    fun nullCellShowsEmpty() {
        server.openDirect().use {
            // A row with a NULL name and a NULL picture must show empty text in both cells, not
            // the word null.
            it.createStatement().execute("INSERT INTO goods VALUES ('N1', NULL, '一厂', '原料', DATE '2026-01-01', NULL)")
        }
        open { }
        search("N1")
        val row = rows().single()
        val cells = (0 until 6).map { cell(row, it) }
        assertEquals(listOf("N1", "", "一厂", "原料", "2026-01-01", ""), cells)
    }

    @Test
    fun dateRangeIsBoundedAndSent() {
        open { beginTime = "1" }
        // Setting beginTime makes the date row visible. An end date before the start is refused
        // with a toast naming the start, and a start after the end is refused with a toast naming
        // the end.
        assertEquals(View.VISIBLE, view<View>(R.id.date_row).visibility)
        pick(R.id.startTime, 2026, 6, 1)
        pick(R.id.endTime, 2026, 5, 31)
        assertEquals("时间不能小于2026-06-01", ShadowToast.getTextOfLatestToast())
        pick(R.id.endTime, 2026, 10, 1)
        pick(R.id.startTime, 2026, 10, 2)
        assertEquals("时间不能大于2026-10-01", ShadowToast.getTextOfLatestToast())
        assertEquals("2026-06-01", view<DateTimerPicker>(R.id.startTime).getFormatTime())
        search("")
        // The search sends the range 2026-06-01 to 2026-10-01, and only A002 and B001 of the
        // seeded rows come back.
        assertEquals(listOf("A002", "B001"), codes())
    }

    @Test
    fun filtersAreLabelledAndSent() {
        open { filterParam1 = "厂点"; filterParam2 = "分组" }
        // Both filter labels appear on the filter line. Filling the first filter narrows the
        // results to two rows, and filling the second as well leaves only B001.
        assertEquals(View.VISIBLE, view<View>(R.id.filter_line).visibility)
        assertEquals("厂点", view<TextView>(R.id.text_param1).text.toString())
        assertEquals("分组", view<TextView>(R.id.text_param2).text.toString())
        view<EditText>(R.id.edit_param1).setText("一厂")
        search("")
        assertEquals(listOf("A001", "B001"), codes())
        view<EditText>(R.id.edit_param2).setText("配件")
        search("")
        assertEquals(listOf("B001"), codes())
    }

    @Test
    fun scanFillsTheKeyword() {
        open { }
        view<TextView>(R.id.scan).performClick()
        assertEquals(ScanActivity::class.java.name, shadowOf(activity).peekNextStartedActivityForResult().intent.component!!.className)
        deliverScan(activity, "C001")
        assertEquals("C001", view<EditText>(R.id.edit).text.toString())
        view<TextView>(R.id.scan).performClick()
        deliverScan(activity, null)
        assertEquals("扫码失败, 请重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutConfigShowsFailureAndCloses() {
        // Without the data extra the screen has no config, so it shows the failure toast and
        // finishes at once.
        activity = Robolectric.buildActivity(SearchActivity::class.java, Intent(app, SearchActivity::class.java)).setup().get()
        assertEquals("获取配置参数失败", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchWithTheServerDownShowsFailure() {
        open { }
        // The server is closed only after the screen opens, so the query itself fails and gives
        // the failure toast.
        server.close()
        search("A")
        assertEquals("查询失败", ShadowToast.getTextOfLatestToast())
    }
}
