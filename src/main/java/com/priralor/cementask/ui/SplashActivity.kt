/*
 * Chooses at launch between the first-run welcome pages and the normal splash flow. Both paths
 * increase the run count. On the first run it opens WelcomeActivity, finishes and returns true.
 * Later runs configure in-app messaging and return whatever the superclass decides.
 */
package com.priralor.cementask.ui

import com.priralor.cementask.App
import com.umeng.message.inapp.InAppMessageManager
import com.umeng.message.inapp.UmengSplashMessageActivity

import org.jetbrains.anko.startActivity

class SplashActivity : UmengSplashMessageActivity() {

    override fun onCustomPretreatment(): Boolean {
        val app = application as App
        if (app.isFirstRun()) { //首次运行
            app.increaseRunCount()
            startActivity<WelcomeActivity>()
            finish()
            return true
        } else {
            app.increaseRunCount()
            // umeng 应用内消息
            val mInAppMessageManager = InAppMessageManager.getInstance(this);
            // 设置应用内消息调试模式
            mInAppMessageManager.setInAppMsgDebugMode(false);
            // 点击应用内消息不打开链接时主Activity启动的必须参数，即包名+类名
            mInAppMessageManager.setMainActivityPath("com.priralor.cementask.ui.MainActivity");

            return super.onCustomPretreatment()
        }
    }

}
