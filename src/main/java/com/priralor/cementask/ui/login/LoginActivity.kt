/*
 * Phone-and-code login screen that serves as the view half of an MVP pair. Text watchers and click
 * listeners pass input to LoginPresenter, which calls back through the LoginContract.View methods
 * to drive the countdown label, toasts, the loading dialog and the send button. A successful login
 * passes the uid to the App, returns it to the caller as an activity result and finishes.
 * Navigating up returns RESULT_CANCELED instead. The presenter's subscriptions are cleared in
 * onDestroy.
 */
package com.priralor.cementask.ui.login

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.Toast

import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.api.AskApi
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.bean.LoginResponse
import com.priralor.cementask.ui.WebViewActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_login.*

import org.jetbrains.anko.indeterminateProgressDialog

class LoginActivity : BaseActivity(), LoginContract.View {
    /**
     * Built with this activity as its view, so every presenter callback lands on the widgets of
     * this screen.
     */
    private val mPresenter = LoginPresenter(this)
    private var dialog: ProgressDialog? = null

    companion object {
        /**
         * Assigned in onCreate to the most recently created instance; being lateinit, reading it
         * before any onCreate has run throws.
         */
        lateinit var instance: LoginActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        instance = this
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Send is enabled only for a valid phone number, and not while the countdown runs.
        etPhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The label comparison works because setSendButtonEnabled(true) restores exactly
                // this idle text, while updateCountdownMsg replaces it during the countdown.
                btnSend.isEnabled = mPresenter.validatePhone(s.toString()) && btnSend.text.toString() == "发送验证码"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        etCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only emptiness is checked here, regardless of the phone field; the login click
                // handler checks the phone again.
                btnLogin.isEnabled = !TextUtils.isEmpty(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        btnSend.setOnClickListener {
            // The countdown starts first so its doOnSubscribe disables the button before the
            // request goes out, which blocks repeat taps; it runs the full 60 seconds whether or
            // not sending succeeds.
            mPresenter.setupCountdown(60)
            mPresenter.sendCode(etPhone.text.toString())
            // Focus moves to the code field so the user can type the code straight away.
            etCode.isFocusable = true
            etCode.requestFocus()
        }
        btnLogin.setOnClickListener {
            // Branches are tried in order, so an empty phone is reported even when the code is
            // also empty; only emptiness is checked here, not the phone format.
            when {
                TextUtils.isEmpty(etPhone.text.toString()) -> {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
                }
                TextUtils.isEmpty(etCode.text.toString()) -> {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    mPresenter.login(etPhone.text.toString(), etCode.text.toString())
                }
            }
        }
        agreement.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            // The agreement page is built from the API base URL and passed as intent data for
            // WebViewActivity to open.
            intent.data = Uri.parse("${AskApi.baseUrl}/agreement.html")
            startActivity(intent)
        }
        wxLogin.setOnClickListener {
            val wxapi = (application as App).wxapi
            // If the app is not installed, no request is sent and a toast is shown instead.
            if (wxapi.isWXAppInstalled) {
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                wxapi.sendReq(req)
            } else {
                Toast.makeText(this, "请先安装微信应用", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // A cancelled result tells the caller that no login happened.
        setResult(Activity.RESULT_CANCELED)
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes the pending requests and the countdown so that their callbacks stop
        // reaching this activity.
        mPresenter.unsubscribe()
    }

    override fun updateCountdownMsg(count: Long) {
        // Called once per tick with the remaining seconds, from 60 down to 0 for the 60-second
        // countdown started by the send button.
        btnSend.text = "剩余时间${count}s"
    }

    override fun showMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onLoginSuccess(loginResp: LoginResponse) {
        (applicationContext as App).saveUid(loginResp.uid)
        // The uid is also handed back in the result under the "uid" extra and reported to the
        // analytics agent before the screen closes.
        val intent = Intent()
        intent.putExtra("uid", loginResp.uid)
        setResult(Activity.RESULT_OK, intent)
        MobclickAgent.onProfileSignIn(loginResp.uid.toString())
        finish()
    }

    override fun setLoadingIndicator(active: Boolean) {
        if (dialog == null) {
            // The dialog is created on the first call and reused afterwards, so show and dismiss
            // act on the same instance.
            dialog = indeterminateProgressDialog("登录中...")
        }
        if (active) {
            dialog?.show()
        } else {
            dialog?.dismiss()
        }
    }

    override fun setSendButtonEnabled(enabled: Boolean) {
        btnSend.isEnabled = enabled
        // Re-enabling also resets the label to the idle text that the phone watcher compares
        // against; disabling leaves the label to updateCountdownMsg.
        if (enabled) {
            btnSend.text = "发送验证码"
        }
    }
}
