/*
 * A settings screen that shows the size of the app's cache directory and clears it on request. It
 * links to the notification, about and feedback screens, and for a user with a positive uid it
 * offers logout behind a confirmation dialog. Measuring and deleting the cache run on the io
 * scheduler and report back on the main thread. Logout uses the observable from LoginService.IMPL
 * and moves only its result onto the main thread. Every subscription goes into one
 * CompositeDisposable, which onDestroy clears.
 */
package com.priralor.cementask.ui.setting

import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.blankj.utilcode.util.FileUtils
import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.api.AskApi
import com.priralor.cementask.api.LoginService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.bean.Result
import com.umeng.analytics.MobclickAgent
import com.umeng.message.UTrack
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_setting.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class SettingActivity : BaseActivity() {

    /**
     * Holds the subscriptions from computeCacheSize, cleanCache and logout; clear() disposes them
     * but keeps the container usable.
     */
    private val mCompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setSupportActionBar(toolbar)
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        // initView must follow setContentView because the synthetic view properties look up views
        // in the inflated layout.
        initView()
    }

    private fun initView() {
        // The size is computed once, at creation; cleanCache does not recompute it and writes
        // "0KB" on success instead.
        computeCacheSize()
        cleanCacheLayout.setOnClickListener {
            cleanCache()
        }
        msgSettingLayout.setOnClickListener {
            startActivity<NotificationSettingActivity>()
        }
        aboutUsLayout.setOnClickListener {
            startActivity<AboutUsActivity>()
        }
        feedBackLayout.setOnClickListener {
            startActivity<FeedbackActivity>()
        }
        val app = application as App
        // The logout entry is made visible and wired only when uid is positive; logout later
        // stores uid 0, which fails this check.
        if (app.uid > 0) {
            tvLogout.visibility = View.VISIBLE
            tvLogout.setOnClickListener {
                alert("确定要退出登录吗？") {
                    // Logout runs only from the positive button; the negative button just closes
                    // the dialog.
                    positiveButton(android.R.string.yes) { logout() }
                    negativeButton(android.R.string.no) { }
                }.show()
            }
        }
    }

    private fun computeCacheSize() {
        mCompositeDisposable.add(
                Observable.create(object : ObservableOnSubscribe<Long> {
                    override fun subscribe(emitter: ObservableEmitter<Long>) {
                        // This reads the directory tree, which is why it is subscribed on the io
                        // scheduler; exactly one value is emitted, then the stream completes.
                        val cacheSize = FileUtils.getDirLength(application.cacheDir)
                        emitter.onNext(cacheSize)
                        emitter.onComplete()
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Consumer<Long> {
                            override fun accept(t: Long?) {
                                // t is the value emitted above, so it is non-null here.
                                tvCacheSize.text = formatCacheSize(t!!)
                            }
                        }))
    }

    private fun cleanCache() {
        mCompositeDisposable.add(
                Observable.create(object : ObservableOnSubscribe<Boolean> {
                    override fun subscribe(emitter: ObservableEmitter<Boolean>) {
                        // The boolean from deleteDir is the single emitted value: true leads to
                        // "0KB" and false to a toast.
                        val success = FileUtils.deleteDir(application.cacheDir)
                        emitter.onNext(success)
                        emitter.onComplete()
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { tvCacheSize.visibility = View.GONE; progressBar.visibility = View.VISIBLE }
                        .doFinally { tvCacheSize.visibility = View.VISIBLE; progressBar.visibility = View.GONE }
                        .subscribe(object : Consumer<Boolean> {
                            override fun accept(t: Boolean?) {
                                if (t!!) {
                                    // The label is set directly instead of measuring the directory
                                    // again.
                                    tvCacheSize.text = "0KB"
                                } else {
                                    Toast.makeText(this@SettingActivity, "缓存清除失败", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }))
    }

    /**
     * Unit boundaries are powers of 1024. Below 1MB the value is truncated by integer division;
     * from 1MB up it is shown with two decimals in the default locale. For example, 1536 gives
     * 1536/1024 = 1, so "1KB", and 3670016 gives 3670016/1048576 = 3.5, so "3.50MB". A negative
     * size gives an empty string.
     */
    private fun formatCacheSize(cacheSize: Long): String {
        return when {
            cacheSize < 0 -> ""
            cacheSize < 1024 -> String.format("%dB", cacheSize)
            cacheSize < 1024 * 1024 -> String.format("%dKB", cacheSize / 1024)
            cacheSize < 1024 * 1024 * 1024 -> String.format("%.2fMB", cacheSize.toDouble() / (1024 * 1024))
            else -> String.format("%.2fGB", cacheSize.toDouble() / (1024 * 1024 * 1024))
        }
    }

    fun logout() {
        val app = application as App
        // Only the result is moved to the main thread; the thread that runs the request is left to
        // what LoginService returns.
        mCompositeDisposable.add(LoginService.IMPL.logout()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Result<Any>> {
                    override fun accept(t: Result<Any>?) {
                        Toast.makeText(this@SettingActivity, "退出成功", Toast.LENGTH_SHORT).show()
                        // Local sign-out happens only after the server call succeeds. The order
                        // matters: deleteAlias reads app.uid, so it must run before saveUid(0)
                        // resets it.
                        AskApi.clearCookie()
                        // This removes the push alias of type "ASK_UID" for the current uid; the
                        // callback ignores the result.
                        app.pushAgent.deleteAlias(app.uid.toString(), "ASK_UID", object : UTrack.ICallBack {
                            override fun onMessage(success: Boolean, message: String?) {

                            }
                        })
                        app.saveUid(0)
                        MobclickAgent.onProfileSignOff()
                        finish()
                    }
                }, object : Consumer<Throwable> {
                    // On error nothing local changes: cookies, the alias and the uid stay as they
                    // were, so the user remains logged in.
                    override fun accept(t: Throwable?) {
                        Toast.makeText(this@SettingActivity, "退出失败，请稍后再试", Toast.LENGTH_SHORT).show()
                    }
                })
        )
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here stops a cache scan or logout that is still running, so its main-thread
        // callback does not touch views after the activity is destroyed.
        mCompositeDisposable.clear()
    }

}
