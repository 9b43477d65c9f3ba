/*
 * Shows one answer, whose id comes from the launching intent. loadData fetches it, and showAnswer
 * fills the header, renders the HTML body in a WebView and wires up the click handlers. The follow
 * state lives in btnFollow.tag, which is true when followed. followUser and unfollowUser set it,
 * and the button's click handler reads it. Every network subscription goes into
 * mCompositeDisposable, which onDestroy clears so that pending callbacks stop reaching the views.
 */
package com.priralor.cementask.ui.answer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.api.AnswerService
import com.priralor.cementask.api.UserService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.bean.Answer
import com.priralor.cementask.ui.WebViewActivity
import com.priralor.cementask.ui.expert.ExpertQuestionActivity
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.ui.question.QuestionDetailActivity
import com.priralor.cementask.ui.user.UserInfoActivity
import com.priralor.cementask.util.LogUtils
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_answer.*

import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

class AnswerActivity : BaseActivity() {

    /**
     * Collects each subscription started by this screen so that onDestroy can dispose of them all
     * at once.
     */
    private val mCompositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // A missing "id" extra becomes 0, and that value is still sent to getDetail.
        val id = intent.getIntExtra("id", 0)
        loadData(id)

    }

    private fun loadData(id: Int) {
        val dialog = indeterminateProgressDialog("数据加载中...")

        // Results switch to the main thread before any view is touched. The dialog opens on
        // subscribe, and doFinally closes it after both success and error. Any code other than 200
        // leaves the screen unfilled, and errors are only logged.
        val disposable = AnswerService.IMPL.getDetail(id)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe({ dialog.show() })
                .doFinally({ dialog.dismiss() })
                .subscribe({
                    if (it.code == 200) {
                        // A code of 200 is taken to mean the data is present, which the !!
                        // asserts.
                        showAnswer(it.data!!)
                    }

                }, {
                    LogUtils.e(TAG, it.message ?: "", it)
                })
        mCompositeDisposable.add(disposable)
    }

    private fun showAnswer(answer: Answer) {

        tvTitle.text = answer.title

        Picasso.with(this).load(answer.author.avatar).into(ivAvatar)
        tvUsername.text = answer.author.name

        // JavaScript must be on for the javascript: URL sent by adjustImgSize to run.
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Every link the user taps opens in WebViewActivity, and returning true keeps this WebView
        // on the answer. When a page finishes loading, the image-resize script runs.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                adjustImgSize()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val intent = Intent(this@AnswerActivity, WebViewActivity::class.java)
                intent.data = Uri.parse(url)
                startActivity(intent)
                return true
            }
        }
        // Wraps the answer's HTML fragment in a full page with a device-width viewport, zeroed
        // margins and padding, full-width images and fixed font metrics.
        val content = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><style>*{margin:0;padding:0;}img{width:100%}body{font-size:12pt;line-height:18pt;}</style></head><body>${answer.content}</body></html>"

        // The markup comes from the string built above, not from the network, and no history URL
        // is recorded.
        webView.loadDataWithBaseURL("about:blank", content, "text/html", "UTF-8", null)

        tvTime.text = "编辑于" + answer.time

        // Only the followed case is set here. When the author is not followed, the tag stays null,
        // and the click handler treats null as not followed.
        val isFollowed = answer.author.isFollowed
        if (isFollowed) {
            btnFollow.setImageResource(R.drawable.btn_followed)
            btnFollow.tag = true
        }

        // 查看用户信息
        ivAvatar.setOnClickListener {
            startActivity<UserInfoActivity>("uid" to answer.author.uid)
        }

        tvUsername.setOnClickListener {
            startActivity<UserInfoActivity>("uid" to answer.author.uid)
        }

        // 采纳按钮
        val showAdoptBtn = intent.getBooleanExtra("showAdoptBtn", false)
        if (showAdoptBtn) {
            btnAdopt.visibility = View.VISIBLE
            btnAdopt.setOnClickListener {
                adoptAnswer(answer)
            }
        }

        // 如果是当前登录用户的回答，则不显示关注按钮
        val app = application as App
        // Hides the follow button on the user's own answers. A uid of 0 means nobody is logged in,
        // as the click handler below assumes.
        if (app.uid == answer.author.uid) {
            btnFollow.visibility = View.GONE
        }

        // 关注用户
        btnFollow.setOnClickListener {
            // A guest is sent to log in instead of calling the follow APIs.
            if (app.uid == 0) {
                startActivity<LoginActivity>()
                return@setOnClickListener
            }

            // A tag that is null or false leads to followUser, and only a tag of true leads to
            // unfollowUser.
            if (btnFollow.tag != null && btnFollow.tag as Boolean) {
                unfollowUser(answer.author.uid)
            } else {
                followUser(answer.author.uid)
            }
        }

        // 查看问题
        tvTitle.setOnClickListener {
            // The "type" extra picks the question screen. With CLEAR_TOP, if that screen already
            // sits in the back stack, the activities above it are popped rather than a second copy
            // being stacked.
            if (intent.getStringExtra("type") == "expert") {
                val intent = intentFor<ExpertQuestionActivity>("qid" to answer.qid)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            } else {
                val intent = intentFor<QuestionDetailActivity>("qid" to answer.qid)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }

    }

    private fun adjustImgSize() {
        // Runs after the page has finished loading, so every img element is already in the DOM. It
        // caps each image at the page width and sets height to auto to keep its aspect ratio.
        webView.loadUrl("javascript:(function(){" + "var imgs = document.getElementsByTagName('img'); " +
                "for(var i=0;i<imgs.length;i++)  {" + "var img = imgs[i];       img.style.maxWidth = '100%'; img.style.height = 'auto';  }" + "})()")
    }

    /**
     * Does nothing for a guest and hides the button on the user's own answers. Otherwise it asks
     * the server, where data equal to 1 means followed. It only ever switches the button to the
     * followed state and never back.
     */
    private fun checkFollowed(uid: Int) {
        val app = application as App
        if (app.uid == 0) {
            return
        } else if (app.uid == uid) {
            btnFollow.visibility = View.GONE
        } else {
            val disposable = UserService.IMPL.checkFollowed(uid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it.code == 200) {
                            val isFollowed = it.data
                            if (isFollowed != null && isFollowed == 1) {
                                btnFollow.setImageResource(R.drawable.btn_followed)
                                btnFollow.tag = true
                            }
                        }
                    }, {
                        LogUtils.e(TAG, it.message ?: "", it)
                    })
            mCompositeDisposable.add(disposable)
        }
    }


    /**
     * The button stays disabled while the request runs, so repeated taps cannot send duplicate
     * requests, and doFinally re-enables it. Only a 200 reply changes the icon and tag, so a
     * failure leaves the previous state in place.
     */
    private fun followUser(uid: Int) {
        val disposable = UserService.IMPL.followUser(uid)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe({
                    btnFollow.isEnabled = false
                })
                .doFinally({
                    btnFollow.isEnabled = true
                })
                .subscribe({
                    if (it.code == 200) {
                        // 已关注
                        btnFollow.setImageResource(R.drawable.btn_followed)
                        btnFollow.tag = true
                    }
                }, {
                    LogUtils.e(TAG, it.message ?: "", it)
                })

        mCompositeDisposable.add(disposable)
    }

    /**
     * Mirrors followUser. A 200 reply sets the tag to false, so the next tap follows again.
     */
    private fun unfollowUser(uid: Int) {
        val disposable = UserService.IMPL.unfollowUser(uid)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe({
                    btnFollow.isEnabled = false
                })
                .doFinally({
                    btnFollow.isEnabled = true
                })
                .subscribe({
                    if (it.code == 200) {
                        // 未关注
                        btnFollow.setImageResource(R.drawable.btn_follow)
                        btnFollow.tag = false
                    }
                }, {
                    LogUtils.e(TAG, it.message ?: "", it)
                })

        mCompositeDisposable.add(disposable)
    }

    /**
     * Sends the question id together with the answer id. On a 200 reply, the button is hidden so
     * the answer cannot be adopted twice, and the open question screen is refreshed through its
     * static instance. Any other code shows the server's msg text.
     */
    private fun adoptAnswer(answer: Answer) {
        val dialog = indeterminateProgressDialog("采纳中...")

        val disposable = AnswerService.IMPL.adopt(answer.qid, answer.id)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    dialog.show()
                }
                .doFinally {
                    dialog.dismiss()
                }
                .subscribe({
                    if (it.code == 200) {
                        Toast.makeText(this@AnswerActivity, "已采纳", Toast.LENGTH_SHORT).show()
                        btnAdopt.visibility = View.GONE
                        // 刷新问题详情
                        QuestionDetailActivity.instance.refresh()
                    } else {
                        Toast.makeText(this@AnswerActivity, it.msg, Toast.LENGTH_SHORT).show()
                    }
                }, {
                    LogUtils.e(TAG, it.message ?: "", it)
                })
        mCompositeDisposable.add(disposable)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Closes this screen before handing the up navigation to the superclass.
        finish()
        return super.onSupportNavigateUp()
    }


    override fun onDestroy() {
        super.onDestroy()
        // clear disposes of every stored subscription but leaves the container usable, unlike
        // dispose.
        mCompositeDisposable.clear()
    }
}
