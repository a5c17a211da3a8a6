package com.ly.binary.lypowerfulsearch.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.widget.ImageView
import com.ly.binary.lypowerfulsearch.R
import java.io.File

class DisplayImageActivity : BaseActivity() {

    /**
     * Full display width in pixels, used for both sides of the shown image.
     */
    private fun getScreenWidth(): Int {
        val metric = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metric)
        return metric.widthPixels
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display_image)
        // The toolbar must be looked up after setContentView, which is where BaseActivity installs
        // it.
        val toolBar = findViewById<Toolbar>(com.ly.binary.lypowerfulsearch.cx_znglcx.R.id.toolbar)
        toolBar.title = "图片"
        displayImageView()
    }

    /**
     * Without the file extra nothing is decoded and the image view stays empty.
     */
    private fun displayImageView() {
        val width = getScreenWidth()
        intent.getStringExtra(KEY_IMAGE_FILE)?.let { File(it).readBytes() }?.let {
            val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
            val imageView = findViewById<ImageView>(R.id.imageView)
            // The bitmap is scaled to a square of screen width, e.g. 1080 by 1080 on a
            // 1080-pixel-wide screen, whatever its source ratio.
            imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width, width, false))
        }
    }

    companion object {
        const val KEY_IMAGE_FILE = "KEY_IMAGE_FILE"

        /**
         * The encoded image is written to a cache file and only its path travels on the Intent, as
         * a large image would outgrow the transaction limit of an Intent.
         */
        fun launch(context: Context, imageByte: ByteArray) {
            val file = File(context.cacheDir, KEY_IMAGE_FILE).apply { writeBytes(imageByte) }
            context.startActivity(
                Intent(context, DisplayImageActivity::class.java)
                    .apply {
                        putExtra(KEY_IMAGE_FILE, file.path)
                    }
            )
        }
    }
}
