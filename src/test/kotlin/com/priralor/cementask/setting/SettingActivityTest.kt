/*
 * Drives the settings screen with Robolectric against the backend reached through call().
 * openWithCache fills the app cache directory with one file of a chosen size, launches
 * SettingActivity and waits for the cache label it computes. One test clears the cache, follows
 * each entry row to its screen, and logs out through the confirm dialog. It then checks the server
 * session, the push alias and the stored uid. The other test walks byte counts across the B, KB,
 * MB and GB boundaries.
 */
package com.priralor.cementask.setting

import android.content.DialogInterface
import android.view.View
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.ui.setting.AboutUsActivity
import com.priralor.cementask.ui.setting.FeedbackActivity
import com.priralor.cementask.ui.setting.NotificationSettingActivity
import com.priralor.cementask.ui.setting.SettingActivity
import com.umeng.message.UTrack
import kotlinx.android.synthetic.main.activity_setting.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

class SettingActivityTest : ServiceTest() {

    private fun openWithCache(size: Long): SettingActivity {
        // Wiping and recreating the directory makes the file below the only thing counted, so the
        // label depends on size alone.
        app.cacheDir.deleteRecursively()
        app.cacheDir.mkdirs()
        // setLength gives the file exactly size bytes without writing any content.
        RandomAccessFile(File(app.cacheDir, "cached"), "rw").use { it.setLength(size) }
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // The label is filled asynchronously; returning before it is non-empty would let callers
        // read a blank text.
        waitUntil { setting.tvCacheSize.text.isNotEmpty() }
        return setting
    }

    private fun checkLogin() = JSONObject(call("act=user&op=checkLogin")).getInt("code")

    @Test
    fun cacheEntriesAndLogout() {
        val uid = login()
        app.pushAgent.setAlias(uid.toString(), "ASK_UID", UTrack.ICallBack { _, _ -> })
        // 3000 bytes is about 2.93 KB, and the expected "2KB" shows that KB values are truncated,
        // not rounded.
        val setting = openWithCache(3000)
        assertEquals("2KB", setting.tvCacheSize.text.toString())

        setting.cleanCacheLayout.performClick()
        waitUntil { setting.tvCacheSize.text.toString() == "0KB" }
        assertFalse(File(app.cacheDir, "cached").exists())

        for ((entry, screen) in listOf(setting.msgSettingLayout to NotificationSettingActivity::class.java,
                setting.aboutUsLayout to AboutUsActivity::class.java, setting.feedBackLayout to FeedbackActivity::class.java)) {
            entry.performClick()
            // nextStartedActivity takes each started intent off the queue, so every click is
            // checked against its own screen.
            assertEquals(screen.name, shadowOf(setting).nextStartedActivity.component!!.className)
        }

        assertEquals(View.VISIBLE, setting.tvLogout.visibility)
        assertEquals(200, checkLogin())
        setting.tvLogout.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { setting.isFinishing }
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast())
        assertTrue(checkLogin() != 200)
        // The alias set at the start of this test is what lets this check show that logout cleared
        // it.
        assertNull(app.pushAgent.alias)
        assertEquals(0, app.uid)
    }

    @Test
    fun cacheSizeFormat() {
        val kb = 1024L
        // 1536 showing "1KB" again confirms truncation below a megabyte, while megabytes and up
        // keep two decimals, so 1.5 MiB shows "1.50MB".
        val cases = listOf(0L to "0B", 1023L to "1023B", kb to "1KB", 1536L to "1KB",
                kb * kb - 1 to "1023KB", kb * kb to "1.00MB", kb * kb * 3 / 2 to "1.50MB",
                kb * kb * kb to "1.00GB")
        for ((size, shown) in cases) {
            assertEquals("$size bytes", shown, openWithCache(size).tvCacheSize.text.toString())
        }
    }
}
