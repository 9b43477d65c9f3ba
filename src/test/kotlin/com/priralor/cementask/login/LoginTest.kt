/*
 * Exercises the login screen: phone-and-code login with the send button's countdown, WeChat login
 * completed through WXEntryActivity, and the phone-number rule. Both login paths end in
 * assertLoggedIn, which waits for the login screen to finish with RESULT_OK and the new uid. The
 * countdown test swaps RxJava's computation scheduler for a TestScheduler, so time moves only when
 * the test advances it.
 */
package com.priralor.cementask.login

import android.app.Activity
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.ui.login.LoginPresenter
import com.priralor.cementask.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import kotlinx.android.synthetic.main.activity_login.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

class LoginTest : ServiceTest() {
    /**
     * Text of the newest toast, or null when none has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    private fun assertLoggedIn(login: LoginActivity) {
        waitUntil { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(app.uid > 0)
        assertEquals(app.uid, shadowOf(login).resultIntent.getIntExtra("uid", 0))
        // The server's userinfo reply for uid=0 must contain the same uid the app saved.
        assertTrue(call("act=user&op=userinfo&uid=0").contains("\"uid\":${app.uid},"))
    }

    @Test
    fun phoneCodeLoginCountsDownAndReturnsUid() {
        val clock = TestScheduler()
        // Reset in finally, otherwise later tests would keep running on this virtual clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            assertFalse(login.btnSend.isEnabled)
            login.etCode.setText("123456")
            login.btnLogin.performClick()
            assertEquals("请输入手机号", toast())

            login.etPhone.setText("12ab")
            assertFalse(login.btnSend.isEnabled)
            login.etPhone.setText("13800000000")
            login.etCode.setText("")
            assertTrue(login.btnSend.isEnabled)
            assertFalse(login.btnLogin.isEnabled)
            login.btnLogin.performClick()
            assertEquals("请输入验证码", toast())

            login.btnSend.performClick()
            // triggerActions runs the work due at the current virtual time, which shows the first
            // tick at 60 seconds.
            waitUntil { clock.triggerActions(); toast() == "验证码已发送" && login.btnSend.text == "剩余时间60s" }
            assertFalse(login.btnSend.isEnabled)
            // 59 virtual seconds leave 1s on the button; the 60th re-enables it with its original
            // label.
            clock.advanceTimeBy(59, TimeUnit.SECONDS)
            waitUntil { login.btnSend.text == "剩余时间1s" }
            assertFalse(login.btnSend.isEnabled)
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            waitUntil { login.btnSend.isEnabled && login.btnSend.text == "发送验证码" }

            val code = server.lastCode("13800000000")
            // Picks a code certain to differ from the one the server holds.
            login.etCode.setText(if (code == "000000") "111111" else "000000")
            login.btnLogin.performClick()
            waitUntil { toast() == "验证码不正确" }
            assertEquals(0, app.uid)

            // The failed attempt must leave the screen usable, since the correct code then still
            // logs in.
            offline("LoginPresenter") { login.btnLogin.performClick() }
            waitUntil { toast() == "登录失败，请稍后再试" }
            login.etCode.setText(code)
            login.btnLogin.performClick()
            assertLoggedIn(login)
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }

    @Test
    fun weChatLoginPromptsInstallThenSignsInFromAuthResponse() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.wxLogin.performClick()
        assertEquals("请先安装微信应用", toast())

        // Each non-zero error code gets its own toast and closes the entry screen while the login
        // screen stays open.
        for ((err, msg) in listOf(-2 to "取消登录", -4 to "拒绝登录")) {
            val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
            entry.onResp(SendAuth.Resp().apply { errCode = err })
            assertEquals(msg, toast())
            assertTrue(entry.isFinishing)
        }
        assertFalse(login.isFinishing)

        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // errCode 0 with an auth code finishes the login on the other screen, which then closes
        // with the result.
        entry.onResp(SendAuth.Resp().apply { errCode = 0; code = "wx-auth-code" })
        assertLoggedIn(login)
        assertTrue(entry.isFinishing)
    }

    @Test
    fun validatePhoneAcceptsElevenDigitMobileNumbersOnly() {
        // validatePhone is called on an activity that was only created, never set up.
        val presenter = LoginPresenter(Robolectric.buildActivity(LoginActivity::class.java).get())
        // Accepted: eleven digits starting 13, 14, 15, 17 or 18. Rejected below: empty, prefixes
        // 16, 19 and 12, ten or twelve digits, a letter, a leading space, a first digit other than
        // 1.
        for (phone in listOf("13812345678", "14712345678", "15012345678", "17712345678", "18912345678")) {
            assertTrue(phone, presenter.validatePhone(phone))
        }
        for (phone in listOf("", "16612345678", "19912345678", "12812345678", "1381234567", "138123456789",
                "1381234567a", " 13812345678", "23812345678")) {
            assertFalse(phone, presenter.validatePhone(phone))
        }
    }
}
