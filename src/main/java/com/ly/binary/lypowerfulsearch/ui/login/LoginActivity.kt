/*
 * Collects an account and password, checks that neither is empty, and logs in through the current
 * UserModel, receiving the result in an RxJava Subscriber. A non-null User is stored locally
 * before MainActivity is opened and this screen finishes. Server database settings can be edited
 * in DataBaseConfigDialogHelper's dialog or filled from a QR code. A scan started with
 * IntentIntegrator, using ScanActivity as the capture screen, returns through onActivityResult,
 * where getServerConfig splits the text into a DataBaseConfig that is bound into a freshly shown
 * dialog.
 */
package com.ly.binary.lypowerfulsearch.ui.login

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import com.google.zxing.integration.android.IntentIntegrator
import com.ly.binary.lypowerfulsearch.R
import com.ly.binary.lypowerfulsearch.bean.DataBaseConfig
import com.ly.binary.lypowerfulsearch.bean.User
import com.ly.binary.lypowerfulsearch.model.UserModel
import com.ly.binary.lypowerfulsearch.ui.BaseActivity
import com.ly.binary.lypowerfulsearch.ui.main.MainActivity
import com.ly.binary.lypowerfulsearch.ui.qrscan.ScanActivity

import kotlinx.android.synthetic.main.activity_login.*

import rx.Subscriber

class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initView()
    }

    private fun initView() {
        // The keyboard's done action runs the same login as the button; returning true consumes
        // only that action and leaves all others to the default handling.
        edit_password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkAndLogin()
                true
            } else false
        }
        btn_login.setOnClickListener { checkAndLogin() }
        btn_config.setOnClickListener { showServerConfigDialog() }
        btn_scan_config.setOnClickListener {
            // ScanActivity replaces the library's default capture screen, and the scan result
            // comes back later in onActivityResult.
            IntentIntegrator(this).run {
                captureActivity = ScanActivity::class.java
                initiateScan()
            }
        }
    }

    private fun checkAndLogin() {
        val account: String = edit_account.text.toString()
        // The account is checked before the password, so when both are empty only the account
        // message is shown.
        if (TextUtils.isEmpty(account)) {
            txt_tips.visibility = View.VISIBLE
            txt_tips.text = "账号不能为空"
            return
        }
        val password = edit_password.text.toString()
        if (TextUtils.isEmpty(password)) {
            txt_tips.visibility = View.VISIBLE
            txt_tips.text = "密码不能为空"
            return
        }
        // Hides any earlier error before the request so a stale message does not stay on screen
        // while logging in.
        txt_tips.visibility = View.GONE
        showProgressDialog()
        UserModel.current().login(account, password, object : Subscriber<User>() {
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                // Callbacks can arrive after the activity started closing, so views and dialogs
                // are left alone in that case.
                if (isFinishing) {
                    return
                }
                txt_tips.visibility = View.VISIBLE
                txt_tips.text = "登录失败，请重试"
                dismissProgressDialog()
            }

            override fun onNext(t: User?) {
                if (isFinishing) {
                    return
                }
                dismissProgressDialog()
                if (t != null) {
                    // The user must be stored locally before MainActivity starts, because
                    // MainActivity.onCreate reads the local user to name it and to fetch its
                    // configurations.
                    UserModel.current().localLogIn(this@LoginActivity, t)
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    finish()
                } else {
                    Toast.makeText(this@LoginActivity, "登录失败，请重试", Toast.LENGTH_LONG).show()
                }
            }

        })
    }

    private fun showServerConfigDialog() {
        val configDialogHelper = DataBaseConfigDialogHelper(this)
        configDialogHelper.showConfigDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // This returns null for request codes that are not the scanner's, and those results are
        // passed on to super.
        val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        scanResult?.let {
            // Null contents (for example a cancelled scan) show a scan-failed toast, while empty
            // contents show an invalid-code toast.
            it.contents?.let { contents ->
                if (contents.isNotEmpty()) {
                    Log.i("LoginActivity", "scan result:$contents")
                    try {
                        val serverConfig = getServerConfig(contents)
                        DataBaseConfigDialogHelper(this).showConfigDialog().bindConfig(serverConfig, true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, "解析二维码出现异常", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, "请扫有效的二维码", Toast.LENGTH_LONG).show()
                }
            } ?: Toast.makeText(this, "扫码失败, 请重试", Toast.LENGTH_LONG).show()
        } ?: super.onActivityResult(requestCode, resultCode, data)
    }

    // Scanned content has the form host/port/databaseName/username/password
    private fun getServerConfig(rawConfig: String): DataBaseConfig {
        // Any field with no matching segment keeps the default from DataBaseConfig().
        val config = DataBaseConfig()
        // Trailing empty segments are dropped, but inner ones are kept: "h/3306/db//" gives three
        // parts, so username and password stay unset, and "h//db" sets the port to "". Segments
        // after the fifth are ignored.
        val split = rawConfig.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (split.isNotEmpty()) {
            config.serverHost = split[0]
        }
        if (split.size > 1) {
            config.serverPort = split[1]
        }
        if (split.size > 2) {
            config.databaseName = split[2]
        }
        if (split.size > 3) {
            config.username = split[3]
        }
        if (split.size > 4) {
            config.password = split[4]
        }
        return config
    }

}
