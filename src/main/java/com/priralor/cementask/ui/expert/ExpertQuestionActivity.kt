/*
 * Shows an expert's question and its answers, driven by a presenter built from the "qid" extra
 * through the QuestionDetailContract.View callbacks. The first onCreate, pull-to-refresh and every
 * new intent call subscribe, and load-more asks for the next page with loadAnswers(false). The
 * question body is rendered into a WebView from an asset HTML template. On platforms below KITKAT,
 * the page's script resizes the WebView through a JavaScript bridge that shares two stored heights
 * with the WebViewClient. Follow, reply and mark-solved buttons are shown by comparing the
 * logged-in uid with the author's and asker's ids.
 */
package com.priralor.cementask.ui.expert

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.bean.Answer
import com.priralor.cementask.bean.Question
import com.priralor.cementask.ui.WebViewActivity
import com.priralor.cementask.ui.answer.ReplyActivity
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.ui.question.QuestionDetailContract
import com.priralor.cementask.ui.question.QuestionDetailPresenter
import com.priralor.cementask.ui.user.UserInfoActivity
import com.priralor.cementask.util.LogUtils
import com.priralor.cementask.widget.AskRecyclerView
import com.squareup.picasso.Picasso

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.android.synthetic.main.activity_expert_question.*
import org.jetbrains.anko.startActivity

class ExpertQuestionActivity : BaseActivity(), QuestionDetailContract.View {

    override val context: Context get() {
        return this
    }

    private val mAdapter = ExpertAnswersAdapter(this)

    private lateinit var mPresenter: QuestionDetailContract.Presenter

    /**
     * Bridge methods are called on a WebView background thread, so layout changes are posted with
     * runOnUiThread; on KITKAT and above both methods do nothing.
     */
    inner class JsInterface {

        @JavascriptInterface
        fun expandWebView() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                runOnUiThread {
                    // collapseHeight is normally set by onPageFinished; it is measured here only
                    // if that has not happened yet.
                    if (collapseHeight == 0) {
                        webView.measure(0, 0)
                        collapseHeight = webView.measuredHeight
                    }
                    // expandHeight stays 0 until collapseWebView first measures it, so an expand
                    // before any collapse leaves the height unchanged.
                    if (expandHeight > 0) {
                        val params = webView.layoutParams
                        params.height = expandHeight
                        webView.layoutParams = params
                    }
                }
            }
        }

        @JavascriptInterface
        fun collapseWebView() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                runOnUiThread {
                    // The first collapse records the current measured height as the expanded
                    // height. For example, 900 is stored, the height is set to a collapseHeight of
                    // 300, and the next expand restores 900.
                    if (expandHeight == 0) {
                        webView.measure(0, 0)
                        expandHeight = webView.measuredHeight
                    }
                    val params = webView.layoutParams
                    params.height = collapseHeight
                    webView.layoutParams = params
                }
            }

        }
    }

    /**
     * Heights in pixels shared by the bridge and mClient; 0 means not yet measured.
     */
    var collapseHeight: Int = 0
    var expandHeight: Int = 0

    private val mClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // measure(0, 0) measures with UNSPECIFIED bounds, giving the content's natural height,
            // which is stored as the collapsed height once the page loads.
            webView.measure(0, 0)
            collapseHeight = webView.measuredHeight
            LogUtils.d(TAG, "measuredHeight:" + collapseHeight.toString())
        }

        // Every link the page tries to follow is opened in WebViewActivity instead, and returning
        // true stops this WebView from loading it.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val intent = Intent(this@ExpertQuestionActivity, WebViewActivity::class.java)
            intent.data = Uri.parse(url)
            startActivity(intent)
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expert_question)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.webViewClient = mClient
        // The template's script reaches JsInterface under this name.
        webView.addJavascriptInterface(JsInterface(), "javaObj")


        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        swipeRefresh.setOnRefreshListener {
            mPresenter.subscribe()
        }

        rvAnswers.setVerticalLinearLayout()
        rvAnswers.adapter = mAdapter
        rvAnswers.setOnLoadMoreListener(object : AskRecyclerView.OnLoadMoreListener {
            override fun onLoadMore() {
                mPresenter.loadAnswers(false)
            }
        })

        // A missing extra gives qid 0.
        val qid = intent.getIntExtra("qid", 0)
        mPresenter = QuestionDetailPresenter(qid, this)
        mPresenter.subscribe()
    }

    /**
     * Reuses the presenter built in onCreate, so it reloads the same qid rather than reading one
     * from the new intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        mPresenter.subscribe()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        mPresenter.unsubscribe()
        // Stops any voice playback the adapter started, so it does not outlive the screen.
        mAdapter.stopVoice()
    }

    override fun setLoadingIndicator(active: Boolean) {
        swipeRefresh.isRefreshing = active
    }

    override fun showQuestion(question: Question) {
        Picasso.with(this).load(question.author.avatar).into(ivAvatar)
        tvUsername.text = question.author.name
        setFollowed(question.author.isFollowed)
        tvTitle.text = question.title
        tvTime.text = question.time
        tvViews.text = question.views.toString() + "浏览"

        ivAvatar.setOnClickListener {
            startActivity<UserInfoActivity>("uid" to question.author.uid)
        }
        tvUsername.setOnClickListener {
            startActivity<UserInfoActivity>("uid" to question.author.uid)
        }

        showContent(question)

        // Buttons here are only ever made visible, never hidden. A viewer other than the author
        // sees follow. The author, or the asker (checked below), sees reply while the question is
        // unsolved, and also sees mark-solved once answers > 0.
        val uid = (application as App).uid
        //每个人都可以关注专家
        if (uid != question.author.uid) {
            btnFollow.visibility = View.VISIBLE
        } else if (!question.solved) {
            //提问者可以采纳，提问者以及登录专家可以解答
            btnReply.visibility = View.VISIBLE
            if (question.answers > 0) {
                btnSolved.visibility = View.VISIBLE
            }
        }

        if (uid == question.askuid && !question.solved) {
            btnReply.visibility = View.VISIBLE
            if (question.answers > 0) {
                btnSolved.visibility = View.VISIBLE
            }
        }

        btnFollow.setOnClickListener {
            // A uid of 0 or less leads to the login screen instead of following.
            if ((application as App).uid > 0) {
                // The tag always holds a Boolean because setFollowed runs earlier in showQuestion.
                val followed = btnFollow.tag as Boolean
                if (followed) {
                    mPresenter.unfollowUser(question.author.uid)
                } else {
                    mPresenter.followUser(question.author.uid)
                }
            } else {
                startActivity<LoginActivity>()
            }
        }

        btnReply.setOnClickListener {
            ReplyActivity.showExpertReply(this, question.id)
        }

        btnSolved.setOnClickListener {
            mPresenter.markSolved()
        }
    }


    private fun showContent(question: Question) {
        // Read the HTML template line by line from assets
        val input = assets.open("question-detail.html")
        val br = BufferedReader(InputStreamReader(input))
        var template = ""
        // Rebuilds the template one line at a time and adds a newline after each line.
        br.forEachLine { template += it + "\n" }
        // An excerpt ending in "..." counts as truncated. In that case the excerpt with an expand
        // link and the full description with a collapse link are both emitted, calling showdiv and
        // hidediv from the template; otherwise only the description is used.
        val content =
                if (question.excerpt.endsWith("...")) {
                    "<div class=\"excerpt\">" + question.excerpt +
                            "<a href=\"#\" onclick=\"javascript:showdiv();\">展开全文</a></div>\n" +
                            "<div class=\"content\">" + question.description + "   <a href=\"#\" class=\"btn\" onclick=\"javascript:hidediv();\">收起全文</a>\n" +
                            "</div>"
                } else {
                    question.description
                }
        // Every {content} placeholder in the template is replaced with the built markup.
        val html = template.replace("{content}", content!!)
        webView.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null)
    }


    /**
     * A refresh replaces the list and resets the recycler view's end or empty state; otherwise the
     * new page is appended.
     */
    override fun showAnswers(answers: List<Answer>, refresh: Boolean) {
        if (refresh) {
            mAdapter.setDatas(answers)
            rvAnswers.reset()
        } else {
            mAdapter.addDatas(answers)
        }
        mAdapter.notifyDataSetChanged()
    }

    override fun showNoMore() {
        rvAnswers.setEnd()
    }

    override fun showAnswerEmpty() {
        rvAnswers.setEmpty()
    }


    override fun setFollowed(followed: Boolean) {
        if (followed) {
            btnFollow.setImageResource(R.drawable.btn_followed)
        } else {
            btnFollow.setImageResource(R.drawable.btn_follow)
        }
        // The tag holds the current follow state for the follow button's click handler.
        btnFollow.tag = followed
    }

    override fun setFollowButtonEnabled(enabled: Boolean) {
        btnFollow.isEnabled = enabled
    }

    /**
     * Once the question is solved, mark-solved and reply are both hidden.
     */
    override fun markSuccess() {
        Toast.makeText(this, "问题已解决", Toast.LENGTH_SHORT).show()
        btnSolved.visibility = View.GONE
        btnReply.visibility = View.GONE
    }
}
