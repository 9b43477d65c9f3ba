/*
 * Declares both halves of the login screen's MVP pair: the view callbacks the presenter drives and
 * the presenter actions the view triggers.
 */
package com.priralor.cementask.ui.login

import com.priralor.cementask.base.BasePresenter
import com.priralor.cementask.bean.LoginResponse

interface LoginContract {
    interface View {
        fun updateCountdownMsg(count: Long)
        fun showMsg(msg: String)
        fun onLoginSuccess(loginResp: LoginResponse)
        fun setLoadingIndicator(active: Boolean)
        fun setSendButtonEnabled(enabled: Boolean)
    }

    interface Presenter : BasePresenter {
        fun validatePhone(phone: String): Boolean
        fun sendCode(phone: String)
        /**
         * time is in seconds; the view is told each remaining count from time down to 0.
         */
        fun setupCountdown(time: Long)
        fun login(phone: String, code: String)
    }
}
