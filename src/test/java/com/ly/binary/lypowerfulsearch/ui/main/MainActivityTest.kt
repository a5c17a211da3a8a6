/*
 * Opens the main screen with a stored login and checks the button grid loaded from the database
 * and the search screen opened from a tile. It also checks logout: on success it lowers a value
 * kept on the server and clears the login, and on a server failure it keeps the login. openMain
 * waits for the asynchronous load, then measures the RecyclerView and lays it out at 1080 by 1920
 * so that it creates child views for the items.
 */
package com.ly.binary.lypowerfulsearch.ui.main

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.ly.binary.lypowerfulsearch.AppTest
import com.ly.binary.lypowerfulsearch.R
import com.ly.binary.lypowerfulsearch.bean.AppConfig
import com.ly.binary.lypowerfulsearch.model.UserModel
import com.ly.binary.lypowerfulsearch.storage.KEY_APP_CONFIG
import com.ly.binary.lypowerfulsearch.storage.getSpString
import com.ly.binary.lypowerfulsearch.ui.login.LoginActivity
import com.ly.binary.lypowerfulsearch.ui.search.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    private lateinit var activity: MainActivity
    private val grid get() = activity.findViewById<RecyclerView>(R.id.recyclerView)

    @Before
    fun openMain() {
        storeLogin()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { grid.adapter!!.itemCount > 0 }
        grid.measure(0, 0)
        grid.layout(0, 0, 1080, 1920)
    }

    private fun confirmLogout() {
        activity.findViewById<TextView>(R.id.txt_exit).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Reads S09A001 from the first row of S09A directly from the server's H2 data. After a
     * successful logout it is expected to read -1.
     */
    private fun signedIn() = server.openDirect().use {
        it.createStatement().executeQuery("select S09A001 from S09A").apply { next() }.getInt(1)
    }

    @Test
    fun showsTheUsersButtonsInOrderAndSavesThem() {
        assertEquals("当前用户：张三", activity.findViewById<TextView>(R.id.txt_current_user).text.toString())
        val titles = (0 until grid.childCount).map { (grid.getChildAt(it).findViewById<TextView>(R.id.title)).text.toString() }
        assertEquals(listOf("入库查询", "分组查询", "物料查询"), titles)
        // The order shown must also be written to shared preferences under KEY_APP_CONFIG, as JSON
        // objects whose id fields read 2, 3, 1 for the three titles.
        val saved = JSON.parseArray(getSpString(activity, KEY_APP_CONFIG)).map { (it as JSONObject).getIntValue("id") }
        assertEquals(listOf(2, 3, 1), saved)
    }

    @Test
    fun tapOpensSearchWithTheConfig() {
        // The third tile opens SearchActivity, with its AppConfig passed as the parcelable extra
        // named data.
        grid.getChildAt(2).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, intent.component!!.className)
        val config = intent.getParcelableExtra<AppConfig>("data")!!
        assertEquals("exec sp_goods", config.sql)
        assertEquals("编码/名称", config.searchHint)
        assertEquals(100, config.columnWidth)
    }

    @Test
    fun logoutLowersTheSeatCountAndClearsTheLogin() {
        confirmLogout()
        waitUntil { activity.isFinishing }
        assertEquals(-1, signedIn())
        assertEquals(false, UserModel.current().isLogin(activity))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutWithTheServerDownKeepsTheLogin() {
        // With the server closed, the logout call fails, so the failure toast appears and the
        // stored login must remain.
        server.close()
        confirmLogout()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("退出登录失败， 请重试", ShadowToast.getTextOfLatestToast())
        assertTrue(UserModel.current().isLogin(activity))
    }
}
