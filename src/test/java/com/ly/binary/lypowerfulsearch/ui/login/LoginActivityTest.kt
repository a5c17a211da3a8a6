/*
 * Exercises the login screen against the server from AppTest: the inline tip for empty fields, the
 * progress dialog and failure toast when the login is refused, and the tip when the server is
 * unreachable. It also covers the server-settings dialog, filled by hand or from a scanned code,
 * which saves its values only after they connect. The helpers take the latest dialog from
 * ShadowDialog and wait on the main looper for the toasts, which arrive asynchronously.
 */
package com.ly.binary.lypowerfulsearch.ui.login

import android.support.v7.app.AlertDialog
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ly.binary.lypowerfulsearch.AppTest
import com.ly.binary.lypowerfulsearch.DB_NAME
import com.ly.binary.lypowerfulsearch.DB_PASSWORD
import com.ly.binary.lypowerfulsearch.DB_USER
import com.ly.binary.lypowerfulsearch.R
import com.ly.binary.lypowerfulsearch.model.DatabaseModel
import com.ly.binary.lypowerfulsearch.ui.qrscan.ScanActivity
import com.ly.binary.lypowerfulsearch.widget.progress.CustomProgressingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : AppTest() {
    private val activity by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }
    private val tips get() = activity.findViewById<TextView>(R.id.txt_tips)

    private fun login(account: String, password: String) {
        activity.findViewById<EditText>(R.id.edit_account).setText(account)
        activity.findViewById<EditText>(R.id.edit_password).setText(password)
        activity.findViewById<Button>(R.id.btn_login).performClick()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun field(id: Int) = dialog().findViewById<EditText>(id)!!

    private fun testAndSave() {
        // Earlier toasts are cleared so that the wait below ends on the result of this press and
        // not on a leftover toast.
        ShadowToast.reset()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun emptyAccountOrPasswordShowsTheTip() {
        login("", "123456")
        assertEquals(View.VISIBLE, tips.visibility)
        assertEquals("账号不能为空", tips.text.toString())
        // The second call shows that a filled account with an empty password switches the same tip
        // to the password message.
        login("zhang", "")
        assertEquals("密码不能为空", tips.text.toString())
    }

    @Test
    fun loginRefusedByTheSeatCheckShowsFailure() {
        login("zhang", "123456")
        val progress = ShadowDialog.getLatestDialog()
        // The progress dialog must be showing while the login call is in flight, and it must be
        // hidden once the failure toast arrives.
        assertTrue(progress is CustomProgressingDialog && progress.isShowing)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(progress.isShowing)
        assertEquals("登录失败，请重试", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(View.GONE, tips.visibility)
    }

    @Test
    fun loginWithTheServerDownShowsTheTip() {
        // With the server closed before the click, the connection fails, and the screen reports
        // this in the tip rather than in a toast.
        server.close()
        login("zhang", "123456")
        waitUntil { tips.visibility == View.VISIBLE }
        assertEquals("登录失败，请重试", tips.text.toString())
    }

    @Test
    fun serverSettingsAreTestedThenSaved() {
        // Saved settings with another host show that the dialog is prefilled from storage. The
        // host typed below replaces that host only because the connection test succeeds.
        DatabaseModel().saveDataBaseConfigLocal(app, standInConfig().apply { serverHost = "old.example" })
        activity.findViewById<Button>(R.id.btn_config).performClick()
        assertEquals("old.example", field(R.id.edit_host).text.toString())
        field(R.id.edit_host).setText("127.0.0.1")
        field(R.id.edit_port).setText(server.port.toString())
        field(R.id.edit_password).setText(DB_PASSWORD)
        testAndSave()
        assertEquals("配置服务器成功", ShadowToast.getTextOfLatestToast())
        val saved = DatabaseModel().getLocalDataBaseConfig(app)!!
        assertEquals("127.0.0.1:${server.port}", saved.getHostPort())
        assertEquals(DB_PASSWORD, saved.password)
    }

    @Test
    fun wrongDatabasePasswordIsNotSaved() {
        activity.findViewById<Button>(R.id.btn_config).performClick()
        field(R.id.edit_port).setText(server.port.toString())
        // The port points at the live server but the password is wrong, so the connection test
        // fails and the password saved in @Before stays in storage.
        field(R.id.edit_password).setText("wrong")
        testAndSave()
        assertEquals("配置服务器失败", ShadowToast.getTextOfLatestToast())
        assertEquals(DB_PASSWORD, DatabaseModel().getLocalDataBaseConfig(app)!!.password)
    }

    @Test
    fun scannedSettingsFillTheDialogMasked() {
        activity.findViewById<Button>(R.id.btn_scan_config).performClick()
        assertEquals(ScanActivity::class.java.name, shadowOf(activity).peekNextStartedActivityForResult().intent.component!!.className)
        // The scanned text is host/port/database/user/password separated by slashes, filled into
        // the dialog fields in that order.
        deliverScan(activity, "127.0.0.1/${server.port}/$DB_NAME/$DB_USER/$DB_PASSWORD")
        assertEquals(server.port.toString(), field(R.id.edit_port).text.toString())
        // The scanned password and port come back with password input types, so scanned
        // credentials are masked in the dialog.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, field(R.id.edit_password).inputType)
        assertEquals(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, field(R.id.edit_port).inputType)
        // Overwriting the saved host after the scan shows that the positive button saves the
        // values held in the dialog, not the ones in storage.
        DatabaseModel().saveDataBaseConfigLocal(app, standInConfig().apply { serverHost = "old.example" })
        testAndSave()
        assertEquals("127.0.0.1", DatabaseModel().getLocalDataBaseConfig(app)!!.serverHost)
    }

    @Test
    fun scanWithFewerPartsEmptyOrCancelled() {
        activity.findViewById<Button>(R.id.btn_scan_config).performClick()
        // Three parts fill host, port and database and leave account and password empty. An empty
        // scan then gives one toast, and a cancelled scan gives another and leaves the latest
        // dialog not showing.
        deliverScan(activity, "10.1.2.3/1433/erp")
        assertEquals("erp", field(R.id.edit_dbName).text.toString())
        assertEquals("", field(R.id.edit_account).text.toString())
        assertEquals("", field(R.id.edit_password).text.toString())
        dialog().dismiss()

        activity.findViewById<Button>(R.id.btn_scan_config).performClick()
        deliverScan(activity, "")
        assertEquals("请扫有效的二维码", ShadowToast.getTextOfLatestToast())

        activity.findViewById<Button>(R.id.btn_scan_config).performClick()
        deliverScan(activity, null)
        assertEquals("扫码失败, 请重试", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog().isShowing)
    }
}
