/*
 * Tests profile editing. MyInfoActivity is opened with the user fetched from the backend. Each
 * text row starts ModifyInfoActivity for a result; the edit screen is driven by hand, and its
 * result is fed back with receiveResult. Categories go the same way through
 * ModifyCategoryActivity, and the avatar through pickImage. Every change is checked both on screen
 * and in the backend's user record. A second test round-trips User through a Parcel.
 */
package com.priralor.cementask.user

import android.content.Intent
import android.os.Parcel
import android.widget.TextView
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.api.AskApi
import com.priralor.cementask.api.UserService
import com.priralor.cementask.bean.User
import com.priralor.cementask.ui.user.ModifyCategoryActivity
import com.priralor.cementask.ui.user.ModifyInfoActivity
import com.priralor.cementask.ui.user.MyInfoActivity
import kotlinx.android.synthetic.main.activity_modify_category.btnSubmit as btnSaveCategories
import kotlinx.android.synthetic.main.activity_modify_category.flexboxLayout
import kotlinx.android.synthetic.main.activity_modify_info.btnSubmit
import kotlinx.android.synthetic.main.activity_modify_info.etData
import kotlinx.android.synthetic.main.activity_my_info.*
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MyInfoActivityTest : ServiceTest() {
    /**
     * Fetches raw bytes through AskApi's client, so its cookie jar is used for the request.
     */
    private fun bytes(url: String) =
            AskApi.client.newCall(Request.Builder().url(url).build()).execute().body()!!.bytes()

    /**
     * Raw JSON for uid 0, which the checks below read as the logged-in user's record.
     */
    private fun me() = call("act=user&op=userinfo&uid=0")

    @Test
    fun editsTextsCategoriesAndAvatar() {
        login("13900000002")
        val user = UserService.IMPL.getUserInfo().blockingFirst().data!!
        val my = Robolectric.buildActivity(MyInfoActivity::class.java,
                Intent(app, MyInfoActivity::class.java).putExtra("user", user)).setup().get()
        assertEquals("建筑工程学院", my.tvCompany.text.toString())

        for ((row, shown, key) in listOf(Triple(my.usernameView, my.tvUsername, "username"),
                Triple(my.companyView, my.tvCompany, "company"), Triple(my.introView, my.tvIntro, "introduction"))) {
            row.performClick()
            // The intent of this request builds the edit screen and is used again to route the
            // result back.
            val req = shadowOf(my).nextStartedActivityForResult
            val edit = Robolectric.buildActivity(ModifyInfoActivity::class.java, req.intent).setup().get()
            val old = edit.etData.text.toString()
            assertEquals(shown.text.toString(), old)
            // An empty text and the unchanged text both leave submit disabled, and clicking anyway
            // must show no dialog.
            for (text in listOf("", old)) {
                edit.etData.setText(text)
                assertFalse(edit.btnSubmit.isEnabled)
                edit.btnSubmit.performClick()
            }
            assertNull(ShadowDialog.getLatestDialog())
            edit.etData.setText("新的$key")
            edit.btnSubmit.performClick()
            waitUntil { edit.isFinishing }
            // Robolectric does not pass results between separately built activities, so the edit
            // screen's code and intent are handed over here.
            shadowOf(my).receiveResult(req.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
            assertEquals("新的$key", shown.text.toString())
            assertTrue(me().contains("\"$key\":\"新的$key\""))
            // Resetting dialogs keeps this round's save dialog from failing the next round's null
            // check.
            ShadowDialog.reset()
        }

        my.categoryView.performClick()
        val req = shadowOf(my).nextStartedActivityForResult
        val pick = Robolectric.buildActivity(ModifyCategoryActivity::class.java, req.intent).setup().get()
        // The five category labels load asynchronously from the backend.
        waitUntil { pick.flexboxLayout.childCount == 5 }
        val labels = (0 until 5).map { pick.flexboxLayout.getChildAt(it) as TextView }
        // Clicks toggle labels; the saved result lists 施工 and 水泥, shown on screen with a space
        // before each name and joined with "、" in the backend record.
        labels.first { it.text == "混凝土" }.performClick()
        labels.first { it.text == "水泥" }.performClick()
        pick.btnSaveCategories.performClick()
        waitUntil { pick.isFinishing }
        shadowOf(my).receiveResult(req.intent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        assertEquals(" 施工 水泥", my.tvCategory.text.toString())
        assertTrue(me().contains("\"category\":\"施工、水泥\""))
        // getCategories returns the chosen ids in the order checked here.
        assertEquals(listOf(4, 1), UserService.IMPL.getCategories().blockingFirst().data!!.map { it.cid })
        offline("ModifyCategoryActivity") { Robolectric.buildActivity(ModifyCategoryActivity::class.java, req.intent).setup() }

        val before = bytes(user.avatar)
        my.avatarView.performClick()
        // pickImage answers the picker started by the avatar click and returns the image bytes it
        // supplied.
        val png = pickImage(my)
        assertFalse(before.contentEquals(png))
        // The avatar URL stays the same, so the upload is confirmed by fetching it until it serves
        // the picked bytes.
        waitUntil { bytes(user.avatar).contentEquals(png) }
    }

    @Test
    fun userParcelRoundTripKeepsEveryField() {
        // The second user has an empty avatar, nulls in the three optional strings and false,
        // covering both sides of each nullable field.
        for (user in listOf(User(7, "小刘", "http://h/a7.png", 100, 2, 3, 4, 5, 6, "水泥、施工", "某公司", "简介", true),
                User(8, "用户", "", 0, 9, 8, 7, 6, 5, null, null, null, false))) {
            val parcel = Parcel.obtain()
            user.writeToParcel(parcel, 0)
            // Writing leaves the position at the end, so it must be rewound before reading.
            parcel.setDataPosition(0)
            assertEquals(user, User.CREATOR.createFromParcel(parcel))
            parcel.recycle()
        }
    }
}
