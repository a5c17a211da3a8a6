/*
 * Builds one horizontal table row, either a header or a data row, from a list of values. The
 * caller first calls init to set the row kind, the column width and, for data rows, the height. It
 * then calls setData, which inflates one fixed-width cell per value on the first call and binds
 * values to cells by index. Data cells show Blob values as tappable images and all other values as
 * text.
 */
package com.ly.binary.lypowerfulsearch.widget.scrollview

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ly.binary.lypowerfulsearch.R
import com.ly.binary.lypowerfulsearch.bean.DEFAULT_ROW_HEIGHT_DP
import com.ly.binary.lypowerfulsearch.ui.DisplayImageActivity
import com.ly.binary.lypowerfulsearch.utils.dp2px
import java.sql.Blob

class RowView : LinearLayout {

    private var isHead = false
    private var hasInitView = false
    /**
     * This pixel width is used only if init is not called before the first setData.
     */
    private var columnWidthInPixel = 80

    constructor(context: Context) : super(context) {
        orientation = HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = HORIZONTAL
    }

    /**
     * Call before the first setData, since initView reads isHead and the column width. The height
     * is applied only if layout params already exist, and header rows keep their own height.
     */
    fun init(isHead: Boolean, columnWidth: Int, rowHeight: Int = dp2px(context, DEFAULT_ROW_HEIGHT_DP)) {
        this.isHead = isHead

        columnWidthInPixel = columnWidth

        if (!isHead) {
            val param = layoutParams
            param?.height = rowHeight
        }
    }

    fun setData(data: List<Any>) {
        // Cells are inflated once, so their count is fixed by the first list's size; later lists
        // are bound to those cells by index.
        if (!hasInitView) {
            initView(data.size)
            hasInitView = true
        }
        if (isHead) {
            bindHeadView(data)
        } else {
            bindFieldView(data)
        }
    }

    private fun initView(size: Int) {
        for (i in 0 until size) {
            val v = if (isHead) {
                inflate(context, R.layout.layout_head_view, null)
            } else {
                inflate(context, R.layout.layout_field_view, null)
            }
            // Each cell has the same fixed pixel width and fills the row's height.
            val params = LayoutParams(columnWidthInPixel, LayoutParams.MATCH_PARENT)
            v.layoutParams = params
            addView(v)
        }
    }

    private fun bindHeadView(data: List<Any>) {
        data.forEachIndexed { index, any ->
            val headView = getChildAt(index)
            val textView = headView.findViewById<TextView>(R.id.text)
            textView.text = any.toString()
        }
    }

    private fun bindFieldView(data: List<Any>) {
        data.forEachIndexed { index, any ->
            if (any is Blob) {
                val text1View = getChildAt(index).findViewById<TextView>(R.id.text_1)
                text1View.visibility = View.GONE

                val image1View = getChildAt(index).findViewById<ImageView>(R.id.image_1)
                image1View.visibility = View.VISIBLE

                // JDBC Blob positions start at 1, so this reads the Blob from its first byte for
                // its full length.
                val byteArray = any.getBytes(1, any.length().toInt())

                displayImageView(byteArray, image1View)

                // The captured bytes are passed on, so tapping opens the same image that the cell
                // shows.
                image1View.setOnClickListener {
                    DisplayImageActivity.launch(image1View.context, byteArray)
                }
            } else {
                val text1View = getChildAt(index).findViewById<TextView>(R.id.text_1)
                text1View.visibility = View.VISIBLE
                text1View.text = any.toString()

                val image1View = getChildAt(index).findViewById<ImageView>(R.id.image_1)
                image1View.visibility = View.GONE
                // The handler is cleared so that a cell which showed a Blob earlier no longer
                // opens the old image.
                image1View.setOnClickListener(null)
            }
        }
    }

    private fun displayImageView(byteArray: ByteArray, image1View: ImageView) {
        // BitmapFactory returns null for bytes it cannot decode, and that leaves the image view
        // empty.
        image1View.setImageBitmap(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size))
    }
}
