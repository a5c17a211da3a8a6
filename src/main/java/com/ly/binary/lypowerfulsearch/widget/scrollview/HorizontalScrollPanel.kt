/*
 * Horizontal scroll view that, whichever constructor is used, inflates
 * layout_horizontal_scroll_panel as its own content.
 */
package com.ly.binary.lypowerfulsearch.widget.scrollview

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import com.ly.binary.lypowerfulsearch.R

class HorizontalScrollPanel : HorizontalScrollView {

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    private fun initView() {
        inflate(context, R.layout.layout_horizontal_scroll_panel, this)
    }
}
