package com.ly.binary.lypowerfulsearch

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.google.zxing.client.android.Intents
import com.ly.binary.lypowerfulsearch.bean.DataBaseConfig
import com.ly.binary.lypowerfulsearch.bean.User
import com.ly.binary.lypowerfulsearch.model.DatabaseModel
import com.ly.binary.lypowerfulsearch.model.UserModel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tds.TdsServer

const val DB_USER = "sa"
const val DB_PASSWORD = "secret"
const val DB_NAME = "LYEA1Erp"

/**
 * Starts the SQL Server stand-in on a free loopback port and points the app's saved settings at it,
 * as a device that has been configured would have them.
 */
abstract class AppTest {
    lateinit var server: TdsServer
    val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

    @Before
    fun startStandIn() {
        server = TdsServer(0, DB_USER, DB_PASSWORD, DB_NAME)
        DatabaseModel().saveDataBaseConfigLocal(app, standInConfig())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    @After
    fun stopStandIn() = server.close()

    fun standInConfig(password: String = DB_PASSWORD) = DataBaseConfig().apply {
        serverHost = "127.0.0.1"
        serverPort = server.port.toString()
        databaseName = DB_NAME
        username = DB_USER
        this.password = password
    }

    /** A stored login, as a completed login leaves it. */
    fun storeLogin() = UserModel.current().localLogIn(app, User().apply {
        account = "zhang"
        userName = "张三"
        password = "123456"
    })

    /** Runs the main looper until the database callback has arrived. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /** Answers the scanner that the activity started, as the capture activity returns its result. */
    fun deliverScan(activity: Activity, contents: String?) {
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val result = contents?.let { Intent().putExtra(Intents.Scan.RESULT, it) }
        shadowOf(activity).receiveResult(request, if (contents == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    }
}
