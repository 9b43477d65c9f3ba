/*
 * Receives the WeChat SDK's login callback and turns a successful authorization code into a server
 * login. onCreate hands the launching intent to the app's shared WeChat API object, which
 * dispatches the result to onResp here. On success the returned data goes to LoginActivity's
 * shared instance. Cancel, denial and other errors show a toast or simply close. The single login
 * subscription is held in a composite disposable that onDestroy clears.
 */
package com.priralor.cementask.wxapi

import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast

import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.api.LoginService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.util.LogUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {
    /**
     * 管理订阅信息
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * The action bar is hidden and fullscreen is set before the layout is inflated; handleIntent
     * comes last so that onResp runs on a fully set-up activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.supportActionBar?.hide()
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_wx_entry)
        (application as App).wxapi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {

    }

    /**
     * A null resp gives a null errCode, which falls through to the else branch and just finishes.
     */
    override fun onResp(resp: BaseResp?) {
        when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> {// 授权成功，用返回的 code 登录
                // ERR_OK is taken as an auth result, so the response is cast to SendAuth.Resp to
                // read its code.
                val code = (resp as SendAuth.Resp).code
                wxlogin(code)
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                Toast.makeText(this, "取消登录", Toast.LENGTH_SHORT).show()
                finish()
            }// 用户取消
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                Toast.makeText(this, "拒绝登录", Toast.LENGTH_SHORT).show()
                finish()
            }// 用户拒绝授权
            else -> finish()
        }
    }

    /**
     * The result is observed on the main thread, so the toast and the LoginActivity call run on
     * the UI thread. doFinally closes the activity after success, a non-200 code or an error.
     */
    private fun wxlogin(code: String) {
        LoginService.IMPL.wxlogin(code)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { finish() }
            .subscribe(
                { response ->
                    if (response.code == 200) {
                        LoginActivity.instance.onLoginSuccess(response.data!!)
                        return@subscribe
                    }
                    // Only a response code of 200 counts as success; any other code shows the
                    // server's msg instead.
                    Toast.makeText(this, response.msg, Toast.LENGTH_SHORT).show()
                }, { e ->
                    LogUtils.e(TAG, e.message ?: "", e)
                }
            )
            .apply { mCompositeDisposable.add(this) }
    }

    override fun onPause() {
        super.onPause()
        // 取消动画
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes the pending login call so that its callbacks do not run after the
        // activity is gone.
        mCompositeDisposable.clear()
    }
}
