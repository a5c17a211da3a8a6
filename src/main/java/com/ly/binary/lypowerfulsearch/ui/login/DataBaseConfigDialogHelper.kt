/*
 * Shows a dialog for entering database server settings and saves them only after a successful
 * connection test. showConfigDialog inflates the form into mContentView, prefills it from the
 * locally saved config and keeps the dialog in mDialog. The positive button reads the inputs into
 * a DataBaseConfig and passes it to DatabaseModel.testConnection. bindConfig and
 * getConfigFromInput both work on mContentView, so they only have an effect after
 * showConfigDialog; before that, getConfigFromInput returns an unfilled DataBaseConfig.
 */
package com.ly.binary.lypowerfulsearch.ui.login

import android.app.Dialog
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.ly.binary.lypowerfulsearch.R
import com.ly.binary.lypowerfulsearch.bean.DataBaseConfig
import com.ly.binary.lypowerfulsearch.model.DatabaseModel
import com.ly.binary.lypowerfulsearch.ui.BaseActivity
import rx.Subscriber

class DataBaseConfigDialogHelper(private val baseActivity: BaseActivity) {

    private var mContentView: View? = null

    private var mDialog: Dialog? = null

    fun showConfigDialog(): DataBaseConfigDialogHelper {
        val builder = AlertDialog.Builder(baseActivity)
        builder.setTitle("配置服务器")
            .setCancelable(false)
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton("测试并保存", null)
        // The form is inflated with no parent because the AlertDialog hosts it; it must exist
        // before bindConfig runs below.
        mContentView = LayoutInflater.from(baseActivity).inflate(R.layout.dialog_config_database, null)
        // 获取本地保存的配置
        DatabaseModel().getLocalDataBaseConfig(baseActivity)?.apply {
            // With autoConfig false, only the name, host and account are filled, and the port and
            // password fields stay empty as plain inputs.
            bindConfig(this, false)
        }
        builder.setView(mContentView)
        mDialog = builder.create()
        mDialog?.show()
        // Set after show, so that the click does not close the dialog: a failed test leaves the
        // input there to correct, and only a successful one dismisses it.
        (mDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            startTest()
        }
        return this
    }

    /**
     * With autoConfig true, the port and password are also filled and masked, for example a port
     * "1433" shows as dots. With false, only the masking is removed and any text already in those
     * fields stays.
     */
    fun bindConfig(dataBaseConfig: DataBaseConfig, autoConfig: Boolean) {
        mContentView?.apply {
            findViewById<EditText>(R.id.edit_dbName).setText(dataBaseConfig.databaseName)
            findViewById<EditText>(R.id.edit_host).setText(dataBaseConfig.serverHost)
            findViewById<EditText>(com.ly.binary.lypowerfulsearch.cx_znglcx.R.id.edit_account).setText(dataBaseConfig.username)
            val port = findViewById<EditText>(R.id.edit_port)
            val password = findViewById<EditText>(com.ly.binary.lypowerfulsearch.cx_znglcx.R.id.edit_password)
            port.apply {
                if (autoConfig) {
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    setText(dataBaseConfig.serverPort)
                } else {
                    inputType = InputType.TYPE_CLASS_NUMBER
                }
            }
            password.apply {
                if (autoConfig) {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    setText(dataBaseConfig.password)
                } else {
                    inputType = InputType.TYPE_CLASS_TEXT
                }
            }
        }
    }

    /**
     * 启动测试
     */
    private fun startTest() {
        // The progress dialog is shown before the request, and each callback that handles a result
        // dismisses it.
        baseActivity.showProgressDialog()
        // 获取数据库配置
        val databaseConfig = getConfigFromInput()
        // onNext with Unit signals a successful connection, and onError signals a failed one.
        DatabaseModel().testConnection(databaseConfig, object : Subscriber<Unit>() {
            override fun onCompleted() {}

            override fun onError(e: Throwable?) {
                // Results arriving after the activity is finishing are dropped, so no toast or
                // save happens.
                if (baseActivity.isFinishing) return
                baseActivity.dismissProgressDialog()
                Toast.makeText(baseActivity, "配置服务器失败", Toast.LENGTH_LONG).show()
            }

            override fun onNext(t: Unit?) {
                if (baseActivity.isFinishing) return
                baseActivity.dismissProgressDialog()
                Toast.makeText(baseActivity, "配置服务器成功", Toast.LENGTH_LONG).show()
                // 保存配置信息到本地
                DatabaseModel().saveDataBaseConfigLocal(baseActivity, databaseConfig)
                mDialog?.dismiss()
            }
        })
    }

    /**
     * 获取配置
     */
    private fun getConfigFromInput(): DataBaseConfig {
        // Each value is the raw field text, with no trimming or checks; an empty field gives an
        // empty string, and the port stays a string.
        val dbConfig = DataBaseConfig()
        mContentView?.apply {
            dbConfig.serverHost = findViewById<EditText>(R.id.edit_host).text.toString()
            dbConfig.serverPort = findViewById<EditText>(R.id.edit_port).text.toString()
            dbConfig.databaseName = findViewById<EditText>(R.id.edit_dbName).text.toString()
            dbConfig.username = findViewById<EditText>(com.ly.binary.lypowerfulsearch.cx_znglcx.R.id.edit_account).text.toString()
            dbConfig.password = findViewById<EditText>(com.ly.binary.lypowerfulsearch.cx_znglcx.R.id.edit_password).text.toString()
        }
        return dbConfig
    }
}
