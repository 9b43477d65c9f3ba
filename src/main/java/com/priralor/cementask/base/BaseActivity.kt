/*
 * Gives each activity that extends it a debug log line for every lifecycle callback, tagged with
 * the concrete subclass name. It also hooks the Umeng push and analytics SDKs into onCreate,
 * onResume and onPause. Subclasses that override these callbacks must call super to keep both the
 * logging and the analytics calls.
 */
package com.priralor.cementask.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.priralor.cementask.util.LogUtils
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent

/**
 *
 * 基activity,用于生命周期日志跟踪
 *
 */

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Read from the runtime class, so a subclass such as a login screen logs under its own name
     * rather than BaseActivity.
     */
    val TAG = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils.d(TAG, "create")
        super.onCreate(savedInstanceState)

        // 集成友盟推送的启动统计
        PushAgent.getInstance(this).onAppStart()
    }

    override fun onRestart() {
        LogUtils.d(TAG, "restart")
        super.onRestart()
    }

    override fun onStart() {
        LogUtils.d(TAG, "start")
        super.onStart()
    }

    override fun onResume() {
        LogUtils.d(TAG, "resume")
        super.onResume()

        // 集成友盟统计
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        LogUtils.d(TAG, "pause")
        super.onPause()

        // 集成友盟统计
        MobclickAgent.onPause(this)
    }

    override fun onStop() {
        LogUtils.d(TAG, "stop")
        super.onStop()
    }

    override fun onDestroy() {
        LogUtils.d(TAG, "destroy")
        super.onDestroy()
    }
}
