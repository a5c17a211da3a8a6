package com.ly.binary.lypowerfulsearch.utils

import android.content.Context

/**
 * Converts dp to pixels by the display density, rounded to the nearest pixel.
 */
fun dp2px(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
