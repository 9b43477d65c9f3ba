/*
 * Starts app-wide services and keeps a few stored values on the Application object. onCreate loads
 * the default SharedPreferences first, because the push setup that follows reads the stored uid
 * and the notify_on and sound_on switches from them. The push agent is then registered, given a
 * click handler that sends notification taps to a web page or a question screen, and configured
 * from those switches. After that the WXAPIFactory client is created and registered. Other code
 * reaches the push agent, the WX client, the uid and a run counter through this class.
 */
package com.priralor.cementask

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.preference.PreferenceManager
import com.blankj.utilcode.util.Utils
import com.priralor.cementask.api.AskApi
import com.priralor.cementask.ui.WebViewActivity
import com.priralor.cementask.ui.expert.ExpertQuestionActivity
import com.priralor.cementask.ui.question.QuestionDetailActivity
import com.priralor.cementask.util.LogUtils
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengCallback
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UTrack
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import org.jetbrains.anko.intentFor

class App : Application() {
    private lateinit var preferences: SharedPreferences
    private lateinit var mPushAgent: PushAgent
    private lateinit var wxApi: IWXAPI

    override fun onCreate() {
        super.onCreate()

        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        AskApi.init(this)
        Utils.init(this)

        initUMPush()
        regToWX()
    }

    private fun initUMPush() {
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_APPKEY")
        UMConfigure.setLogEnabled(false)
        mPushAgent = PushAgent.getInstance(this)
        // The alias is bound only when registration succeeds and a uid above 0 is already stored,
        // so a uid saved after this callback is not bound here.
        mPushAgent.register(object : IUmengRegisterCallback {
            override fun onSuccess(deviceToken: String) {
                LogUtils.d("app", "deviceToken:$deviceToken")
                if (uid > 0) {
                    mPushAgent.setAlias(uid.toString(), "ASK_UID", object : UTrack.ICallBack {
                        override fun onMessage(success: Boolean, message: String?) {

                        }
                    })
                }
            }

            override fun onFailure(errorCode: String?, errorDesc: String?) {

            }
        })

        mPushAgent.notificationClickHandler = object : UmengNotificationClickHandler() {
            override fun openUrl(context: Context?, uMessage: UMessage?) {
                // Opens the message URL in WebViewActivity and tags the launch with
                // from=notification. NEW_TASK is needed because the start does not come from an
                // Activity.
                val intent = Intent(context, WebViewActivity::class.java)
                intent.data = Uri.parse(uMessage?.url)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("from", "notification")
                context?.startActivity(intent)
            }

            // Routes by the numeric type extra: 1 to 3 open QuestionDetailActivity and 4 opens
            // ExpertQuestionActivity, each with docid passed as qid. A missing or other type does
            // nothing. For example, type "2" with docid "57" opens the question detail with qid
            // 57.
            override fun dealWithCustomAction(context: Context, uMessage: UMessage) {
                val params = uMessage.extra

                val type = params["type"]?.toInt()
                if (type != null && type in 1..3) {
                    val qid = params["docid"]?.toInt()
                    // intentFor and startActivity run on the App rather than on the passed
                    // context, which is why the NEW_TASK flag is added.
                    val intentToQDetail = intentFor<QuestionDetailActivity>("qid" to qid)
                    intentToQDetail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intentToQDetail)
                } else if (type != null && type == 4) {
                    val qid = params["docid"]?.toInt()
                    val intentToExpertQuestion = intentFor<ExpertQuestionActivity>("qid" to qid)
                    intentToExpertQuestion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intentToExpertQuestion)
                }
            }
        }

        // Both switches default to true when they were never stored, so a fresh install gets
        // notifications with sound.
        val isOn = preferences.getBoolean("notify_on", true)
        val isSound = preferences.getBoolean("sound_on", true)

        // 如果通知关闭则不接收推送通知
        if (!isOn) {
            mPushAgent.disable(object : IUmengCallback {
                override fun onSuccess() {

                }

                override fun onFailure(errorCode: String, errorMessage: String) {

                }
            })
        }

        // 设置通知有无声音
        if (isSound) {
            mPushAgent.notificationPlaySound = 1
        } else {
            mPushAgent.notificationPlaySound = 2
        }

        mPushAgent.notificationPlayLights = 1
        mPushAgent.notificationPlayVibrate = 1
    }

    private fun regToWX() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        wxApi.registerApp("YOUR_WECHAT_APP_ID")
    }

    /**
     * Both getters throw if they are read before onCreate has set the lateinit fields.
     */
    val pushAgent get() = mPushAgent

    val wxapi get() = wxApi

    fun saveUid(uid: Int) {
        // commit writes to disk before it returns. The uid getter returns 0 until a uid has been
        // saved.
        preferences.edit().putInt("uid", uid).commit()
    }

    val uid: Int get() {
        return preferences.getInt("uid", 0)
    }

    fun increaseRunCount() {
        val count = preferences.getInt("run_count", 0)
        preferences.edit().putInt("run_count", count + 1).commit()
    }

    /**
     * Stays true until increaseRunCount has been called once, because an absent run_count reads as
     * 0.
     */
    fun isFirstRun(): Boolean {
        return preferences.getInt("run_count", 0) == 0
    }
}
