/*
 * Picks the first screen from the stored login state. With a local login, the activity logs in
 * again with the saved account through UserModel and an RxJava Subscriber. A returned user leads
 * to MainActivity. An error or null user shows a toast, logs out locally and opens LoginActivity.
 * Every branch that starts another screen also finishes the splash, so back does not return to it.
 */
package com.ly.binary.lypowerfulsearch.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.ly.binary.lypowerfulsearch.R
import com.ly.binary.lypowerfulsearch.bean.User
import com.ly.binary.lypowerfulsearch.model.UserModel
import com.ly.binary.lypowerfulsearch.ui.login.LoginActivity
import com.ly.binary.lypowerfulsearch.ui.main.MainActivity
import rx.Subscriber

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        checkLogin()
    }

    private fun checkLogin() {
        if (UserModel.current().isLogin(this)) {
            syncLoginStateToServer()
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    /**
     * 用本地保存的账号重新登录，同步一下登录状态
     */
    private fun syncLoginStateToServer() {
        // When getLocal returns null, no login request is made and no other screen is started.
        UserModel.current().getLocal(this)?.apply {
            // A null account or password is sent as an empty string.
            UserModel.current().login(account ?: "", password ?: "", object : Subscriber<User>() {
                override fun onCompleted() {}

                override fun onError(e: Throwable?) {
                    // The reply may arrive after the activity has finished, so it is ignored then
                    // to avoid starting screens from a finished activity.
                    if (isFinishing) return
                    handleAutoLoginFailed()
                }

                override fun onNext(t: User?) {
                    if (isFinishing) return
                    t?.let {
                        startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                        finish()
                    } ?: handleAutoLoginFailed()
                }

            })
        }
    }

    /**
     * 自动登录失败的处理
     */
    private fun handleAutoLoginFailed() {
        Toast.makeText(
            this,
            "自动登录出现异常， 请重新登录...",
            Toast.LENGTH_LONG
        ).show()
        UserModel.current().localLogOut(this)
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
