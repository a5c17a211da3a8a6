/*
 * Base activity that hooks an optional toolbar into the action bar after each setContentView and
 * gives subclasses one reusable, cancelable progress dialog.
 */
package com.ly.binary.lypowerfulsearch.ui

import android.app.Dialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import com.ly.binary.lypowerfulsearch.cx_znglcx.R
import com.ly.binary.lypowerfulsearch.widget.progress.CustomProgressingDialog

open class BaseActivity : AppCompatActivity() {

    override fun setContentView(view: View?) {
        super.setContentView(view)
        initToolbar()
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        initToolbar()
    }

    /**
     * This runs only after the content is set, because the toolbar is looked up in the inflated
     * layout; if the layout has no R.id.toolbar, nothing is changed.
     */
    private fun initToolbar() {
        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        toolbar?.let {
            setSupportActionBar(it)
            supportActionBar?.let {
                it.elevation = 0f
                it.setDisplayHomeAsUpEnabled(true)
                it.setDisplayShowTitleEnabled(false)
            }

            // The up arrow behaves like the system back key.
            it.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    onBackPressed()
                }
            })
        }
    }

    /**
     * Created on the first showProgressDialog and reused afterwards; dismissProgressDialog before
     * any show does nothing.
     */
    private var mProgressDialog: Dialog? = null

    fun showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = CustomProgressingDialog(this)
        }
        mProgressDialog?.setCancelable(true)
        mProgressDialog?.show()
    }

    fun dismissProgressDialog() {
        mProgressDialog?.dismiss()
    }

}
