/*
 * Launches the app's launcher activity under Robolectric, with the database settings that AppTest
 * saved, and checks where it sends the user. With no stored login it goes straight to
 * LoginActivity and finishes. A stored login that the server refuses is cleared, and a toast is
 * shown before LoginActivity opens.
 */
package com.ly.binary.lypowerfulsearch

import android.app.Activity
import android.content.Intent
import com.ly.binary.lypowerfulsearch.model.UserModel
import com.ly.binary.lypowerfulsearch.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    private fun launch(): Activity {
        // The launcher class is read from the manifest's launch intent rather than named, so the
        // test follows whichever activity the manifest marks as the launcher.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(launcher, launch).setup().get()
    }

    private fun opened(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun launcherWithoutStoredLoginOpensLogin() {
        val splash = launch()
        assertEquals(LoginActivity::class.java.name, opened(splash))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun storedLoginRefusedByTheServerIsClearedAndLoginOpens() {
        storeLogin()
        val splash = launch()
        // The stored-login check answers asynchronously, so the main looper runs until the splash
        // finishes before its toast and next activity are read.
        waitUntil { splash.isFinishing }
        assertEquals("自动登录出现异常， 请重新登录...", ShadowToast.getTextOfLatestToast())
        assertFalse(UserModel.current().isLogin(app))
        assertEquals(LoginActivity::class.java.name, opened(splash))
    }
}
