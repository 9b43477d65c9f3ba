/*
 * Presenter for the login screen. It checks phone numbers locally, calls LoginService to send
 * codes and log in, and runs a one-second countdown for the send button. Each outcome is reported
 * back to the view on the main thread. Every subscription is added to one CompositeDisposable,
 * which unsubscribe clears when the view is destroyed.
 */
package com.priralor.cementask.ui.login

import com.priralor.cementask.api.LoginService
import com.priralor.cementask.bean.LoginResponse
import com.priralor.cementask.bean.Result
import com.priralor.cementask.util.LogUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlin.text.Regex

class LoginPresenter constructor(private val mView: LoginContract.View) :
    LoginContract.Presenter {
    /**
     * Holds every running request and countdown; clear disposes them but leaves the container
     * usable for new ones.
     */
    private val mCompositeDisposable = CompositeDisposable()

    override fun subscribe() {
    }

    override fun unsubscribe() {
        mCompositeDisposable.clear()
    }

    override fun validatePhone(phone: String): Boolean {
        // Requires exactly 11 digits with a 13, 14, 15, 17 or 18 prefix: 13800000000 passes, while
        // 12800000000 and any 10-digit number fail.
        return Regex("^(13|15|17|18|14)[0-9]{9}$").matches(phone)
    }

    override fun sendCode(phone: String) {
        val disposable = LoginService.IMPL.sendCode(phone)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Result<String>> {
                // A code of 200 in the result body counts as sent; any other code shows the
                // failure toast.
                if (it.code == 200) {
                    mView.showMsg("验证码已发送")
                } else {
                    mView.showMsg("验证码发送失败")
                }
            }, Consumer<Throwable> {
                // Errors are only logged here, so the user sees no message.
                LogUtils.e("LoginPresenter", it.message ?: "", it)
            })
        mCompositeDisposable.add(disposable)
    }

    override fun setupCountdown(time: Long) {
        // With time 60, take(61) keeps elapsed values 0 to 60 and map turns them into 60 down to
        // 0; the first tick comes at once, then one per second, and doFinally re-enables the
        // button after the 0 tick or on disposal.
        val disposable = Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(time + 1)
            .map { elapsed -> time - elapsed }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { mView.setSendButtonEnabled(false) }
            .doFinally { mView.setSendButtonEnabled(true) }
            .subscribe { count -> mView.updateCountdownMsg(count) }
        mCompositeDisposable.add(disposable)
    }

    override fun login(phone: String, code: String) {
        // The loading dialog shows at subscription, and doFinally hides it after success, error or
        // disposal.
        val disposable = LoginService.IMPL.login(phone, code)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { _ ->
                mView.setLoadingIndicator(true)
            }
            .doFinally { mView.setLoadingIndicator(false) }
            .subscribe({ loginResp: Result<LoginResponse> ->
                if (loginResp.code == 200) {
                    // On code 200, the body's data is passed on as the login response.
                    mView.onLoginSuccess(loginResp.data!!)
                } else {
                    // Any non-200 code is reported as a wrong verification code.
                    mView.showMsg("验证码不正确")
                }
            }, {
                LogUtils.e("LoginPresenter", it.message ?: "", it)
                // Unlike sendCode, errors here are also shown to the user.
                mView.showMsg("登录失败，请稍后再试")
            })
        mCompositeDisposable.add(disposable)
    }
}
