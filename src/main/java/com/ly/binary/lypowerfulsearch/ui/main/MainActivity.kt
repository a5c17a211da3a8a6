/*
 * Shows the logged-in user's AppConfig entries as a two-column grid and handles logout. onCreate
 * registers MainViewHolder for AppConfig together with a click callback, sets up the grid, and
 * then loads the configurations through QueryAppConfig if a local user with an account exists. The
 * loaded list is sorted by order, cached as JSON under KEY_APP_CONFIG and passed to the adapter.
 * Tapping an item opens SearchActivity with the AppConfig as the "data" extra. Logout asks for
 * confirmation, calls UserModel.logout, clears the local login and goes back to LoginActivity.
 */
package com.ly.binary.lypowerfulsearch.ui.main

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.widget.Toast

import com.alibaba.fastjson.JSON
import com.ly.binary.lypowerfulsearch.R
import com.ly.binary.lypowerfulsearch.bean.AppConfig
import com.ly.binary.lypowerfulsearch.database.QueryAppConfig
import com.ly.binary.lypowerfulsearch.model.UserModel
import com.ly.binary.lypowerfulsearch.storage.KEY_APP_CONFIG
import com.ly.binary.lypowerfulsearch.storage.putSpString
import com.ly.binary.lypowerfulsearch.ui.BaseActivity
import com.ly.binary.lypowerfulsearch.ui.login.LoginActivity
import com.ly.binary.lypowerfulsearch.ui.search.SearchActivity
import com.ly.binary.lypowerfulsearch.widget.adapter.BaseRecyclerViewAdapter

import kotlinx.android.synthetic.main.activity_main.*

import java.util.Collections
import java.util.Comparator

import rx.Subscriber

private const val GRID_SPAN_COUNT = 2

class MainActivity : BaseActivity() {

    /**
     * The adapter holds items of any type and picks each row's holder from the class registered
     * for that item.
     */
    private val adapter = BaseRecyclerViewAdapter<Any>()
    private val mainActionCallback = object : MainViewHolder.MainCallback {
        override fun onItemClick(item: AppConfig) {
            // The local user is checked again on every tap, so if it has been cleared a toast
            // appears instead of the search screen.
            if (UserModel.current().getLocal(this@MainActivity) == null) {
                Toast.makeText(this@MainActivity, "您的登录出现异常，请重新登录", Toast.LENGTH_LONG).show()
            } else {
                val intent = Intent(this@MainActivity, SearchActivity::class.java)
                // This compiles only because AppConfig is Serializable or Parcelable, which lets
                // it travel in the intent.
                intent.putExtra("data", item)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The factory and callback are registered before any items arrive, so each AppConfig row
        // can be created and bound.
        adapter.register(AppConfig::class.java, MainViewHolder, mainActionCallback)
        initView()
        val currentUser = UserModel.current().getLocal(this)
        val account = currentUser?.account

        // With no local user, or no account on it, nothing is requested and the grid stays empty
        // with no message.
        account?.let {
            queryAppConfig(it)
        }
    }

    private fun initView() {
        val manager = GridLayoutManager(this, GRID_SPAN_COUNT)
        recyclerView.layoutManager = manager
        // Every item takes one of the two spans, so each row holds two cells, as it would with the
        // default lookup.
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int = 1
        }
        recyclerView.adapter = adapter
        // Shows an empty name when no local user is stored.
        txt_current_user.text = "当前用户：${getCurrentUserName()}"
        txt_exit.setOnClickListener { promptToLogout() }
    }

    private fun getCurrentUserName(): String {
        val currentUser = UserModel.current().getLocal(this)
        return currentUser?.userName ?: ""
    }

    private fun queryAppConfig(account: String) {
        showProgressDialog()
        QueryAppConfig().execute(account, object : Subscriber<List<AppConfig>>() {
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                if (isFinishing) {
                    return
                }
                dismissProgressDialog()
                Toast.makeText(this@MainActivity, "下载服务器配置失败，请重新打开app", Toast.LENGTH_LONG).show()
            }

            override fun onNext(t: List<AppConfig>?) {
                if (isFinishing) {
                    return
                }
                dismissProgressDialog()
                // A null list shows the empty-config toast. An empty list is not null, so it is
                // sorted, cached as "[]" and shows no cells.
                t?.run {
                    try {
                        // Sorts by ascending order: orders 3, 1, 2 become 1, 2, 3. If sorting,
                        // serialising or saving throws, the catch shows a toast and the adapter
                        // keeps its old items.
                        Collections.sort(this, Comparator<AppConfig> { o1, o2 ->
                            o1.order - o2.order
                        })
                        // The sorted list is cached before it is shown, so a failed save also
                        // stops the grid from updating.
                        putSpString(this@MainActivity, KEY_APP_CONFIG, JSON.toJSONString(this))
                        adapter.setItems(this)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this@MainActivity, "保存服务器配置失败，请重新打开app", Toast.LENGTH_LONG).show()
                    }
                } ?: Toast.makeText(this@MainActivity, "请求到的服务器配置为空，请重新打开app", Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun promptToLogout() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("提示")
                .setMessage("您确定要退出登录么？")
        builder.setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
        // logout only starts the request, which runs asynchronously, so the dialog closes before
        // the result arrives.
        builder.setPositiveButton("退出") { di, _ ->
            logout()
            di.dismiss()
        }
        builder.create().show()
    }

    private fun logout() {
        UserModel.current().logout(object : Subscriber<Boolean>() {
            override fun onCompleted() {

            }

            override fun onError(e: Throwable?) {
                if (isFinishing) {
                    return
                }
                Toast.makeText(this@MainActivity, "退出登录失败， 请重试", Toast.LENGTH_LONG).show()
            }

            // Proceeds on any emitted value, whether true, false or null, and leaves the local
            // login untouched only when onError is called.
            override fun onNext(t: Boolean?) {
                if (isFinishing) {
                    return
                }
                // The local login is cleared before LoginActivity starts, so MainActivity is never
                // reopened with the old user.
                UserModel.current().localLogOut(this@MainActivity)
                startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                finish()
            }

        })
    }
}
