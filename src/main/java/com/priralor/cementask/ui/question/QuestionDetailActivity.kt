/*
 * Shows one question's detail screen: the question body is rendered into a WebView from an HTML
 * template asset, and its answers fill a paged list below it. A presenter built from the "qid"
 * extra does the loading and calls back through the View methods here, such as showQuestion,
 * showAnswers, showNoMore and setFollowed. The first start and pull-to-refresh call subscribe,
 * scrolling to the end asks for more answers, and a new intent swaps in a new presenter. Script in
 * the page calls JsInterface to expand or collapse the WebView, using heights kept in
 * collapseHeight and expandHeight; the resizing only happens below KitKat.
 */
package com.priralor.cementask.ui.question

import android.annotation.SuppressLint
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
import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.bean.Answer
import com.priralor.cementask.bean.Question
import com.priralor.cementask.ui.WebViewActivity
import com.priralor.cementask.ui.answer.AnswerActivity
import com.priralor.cementask.ui.answer.ReplyActivity
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.ui.user.UserInfoActivity
import com.priralor.cementask.util.LogUtils
import com.priralor.cementask.widget.AskRecyclerView
import com.squareup.picasso.Picasso
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.android.synthetic.main.activity_question_detail.*
import org.jetbrains.anko.startActivity

class QuestionDetailActivity : BaseActivity(), QuestionDetailContract.View {

    companion object {
        /**
         * Points to the most recently created instance, set in onCreate; being lateinit, reading
         * it before any onCreate throws.
         */
        lateinit var instance: QuestionDetailActivity
    }

    private lateinit var mPresenter: QuestionDetailContract.Presenter
    private var mAdapter:AnswersAdapter = AnswersAdapter(this)
    /**
     * Stays null until showQuestion runs, so the answer click listener treats a null value as
     * "adopt button hidden".
     */
    private var mQuestion: Question? = null

    /**
     * Both heights are zero until measured: collapseHeight after the page loads or on the first
     * expand, and expandHeight on the first collapse.
     */
    var collapseHeight: Int = 0
    var expandHeight: Int = 0

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_detail)
        setSupportActionBar(toolbar)

        instance = this

        // A missing extra gives qid 0.
        val qid = intent.getIntExtra("qid", 0)
        mPresenter = QuestionDetailPresenter(qid, this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // Script must be on so the template's inline onclick handlers and the "javaObj" bridge
        // registered below can run.
        webView.settings.javaScriptEnabled = true
        // 缩放至屏幕的大小
        webView.settings.loadWithOverviewMode = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.webViewClient = mClient
        // Add this Object to script the page.
        webView.addJavascriptInterface(JsInterface(), "javaObj")

        // 下拉刷新
        swipe_refresh.setColorSchemeResources(R.color.colorPrimary)
        swipe_refresh.setOnRefreshListener {
            mPresenter.subscribe()
        }

        rv_answers.setVerticalLinearLayout()
        rv_answers.adapter = mAdapter
        // false is the non-refresh flag, the counterpart of loadAnswers(true) in refresh().
        rv_answers.setOnLoadMoreListener(object : AskRecyclerView.OnLoadMoreListener {
            override fun onLoadMore() {
                mPresenter.loadAnswers(false)
            }
        })

        // 回答列表item的点击事件
        mAdapter.setOnItemClickListener { pos ->
            val answer = mAdapter.getItem(pos)
            val uid = (application as App).uid
            val question = mQuestion
            // The adopt button shows only for an unsolved question viewed by its asker, on someone
            // else's answer: with asker uid 5, an answer by uid 7 gives true, and an answer by uid
            // 5 gives false.
            val show = if (question != null) {
                !question.solved && uid == question.askuid && uid != answer.author.uid
            } else false
            startActivity<AnswerActivity>("id" to answer.id, "showAdoptBtn" to show)
        }

        // 追问
        floatingActionButton.setOnClickListener {
            val uid = (application as App).uid
            // A uid above zero counts as logged in; otherwise the login screen opens instead.
            if (uid > 0) {
                ReplyActivity.showPublicReply(this, intent.getIntExtra("qid", 0))
            } else {
                startActivity<LoginActivity>()
            }
        }

        mPresenter.subscribe()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new intent may name another question: show that one.
        setIntent(intent)
        // The old presenter is unsubscribed before a presenter for the new qid subscribes, and
        // intent!! throws if the intent is null.
        mPresenter.unsubscribe()
        mPresenter = QuestionDetailPresenter(intent!!.getIntExtra("qid", 0), this)
        mPresenter.subscribe()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        mPresenter.unsubscribe()
    }

    override fun setLoadingIndicator(active: Boolean) {
        swipe_refresh.isRefreshing = active
    }

    override fun showQuestion(question: Question) {
        mQuestion = question
        Picasso.with(this).load(question.author.avatar).into(iv_avatar)
        tv_username.text = question.author.name
        // 关注按钮的状态
        setFollowed(question.author.isFollowed)
        tv_title.text = question.title
        // The reward view is made visible only for a positive reward.
        if (question.reward > 0) {
            tv_reward.visibility = View.VISIBLE
            tv_reward.text = question.reward.toString()
        }
        tv_category.text = question.category
        tv_time.text = question.time
        tv_views.text = "${question.views}浏览"
        tv_answers.text = "共" + question.answers + "个回答"
        showContent(question)

        iv_avatar.setOnClickListener {
            startActivity<UserInfoActivity>("uid" to question.author.uid)
        }

        tv_username.setOnClickListener {
            startActivity<UserInfoActivity>("uid" to question.author.uid)
        }

        // Follow is offered only for a known author (uid above 0) who is not the current user.
        if ((application as App).uid != question.author.uid && question.author.uid > 0) {
            btn_follow.visibility = View.VISIBLE
        }
        btn_follow.setOnClickListener {
            val uid = (application as App).uid
            if (uid > 0) {
                // The tag is the Boolean written by setFollowed, which showQuestion calls above
                // before this listener can fire.
                if (btn_follow.tag as Boolean) {
                    mPresenter.unfollowUser(question.author.uid)
                } else {
                    mPresenter.followUser(question.author.uid)
                }
            } else {
                startActivity<LoginActivity>()
            }
        }
    }

    /**
     * Reads the template line by line, adding "\n" after each line, then fills its {content}
     * placeholder.
     */
    private fun showContent(question: Question) {
        val input = assets.open("question-detail.html")
        var tpl: String = ""
        BufferedReader(InputStreamReader(input)).forEachLine {
            tpl += it + "\n"
        }
        // A trailing "..." marks a cut excerpt: the excerpt with an expand link is shown together
        // with the full description and a collapse link, and the page script toggles between them.
        // Otherwise only the description is inserted, and description!! throws if it is null.
        tpl = if (question.excerpt.endsWith("...")) {
            val content = """<div class="excerpt">${question.excerpt}<a href="#" onclick="javascript:showdiv();">展开全文</a></div>
<div class="content">${question.description}   <a href="#" class="btn" onclick="javascript:hidediv();">收起全文</a>
</div>"""
            tpl.replace("{content}", content)
        } else
            tpl.replace("{content}", question.description!!)

        // The page is loaded from a string, so any link clicked in it goes through
        // mClient.shouldOverrideUrlLoading.
        webView.loadDataWithBaseURL("about:blank", tpl, "text/html", "UTF-8", null)
    }

    /**
     * 处理外链
     */
    private val mClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // measure(0, 0) passes unspecified size specs, so measuredHeight is the height the
            // view wants for the freshly loaded, collapsed page.
            webView.measure(0, 0)
            collapseHeight = webView.measuredHeight
            LogUtils.d(TAG, "measuredHeight:" + collapseHeight.toString())
        }

        // Every navigation opens in WebViewActivity; returning true keeps this WebView on the
        // template page.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val intent = Intent(this@QuestionDetailActivity, WebViewActivity::class.java)
            intent.data = Uri.parse(url)
            startActivity(intent)
            return true
        }
    }

    override fun showAnswers(answers: List<Answer>, refresh: Boolean) {
        // A refresh replaces the list and resets the list's load-more state, while a later page is
        // appended.
        if (refresh) {
            mAdapter.setDatas(answers)
            rv_answers.reset()
        }
        else
            mAdapter.addDatas(answers)

        mAdapter.notifyDataSetChanged()
    }

    override fun showNoMore() {
        rv_answers.setEnd()
    }

    override fun showAnswerEmpty() {
        rv_answers.setEmpty()
    }

    override fun setFollowed(followed: Boolean) {
        if (followed) btn_follow.setImageResource(R.drawable.btn_followed)
        else btn_follow.setImageResource(R.drawable.btn_follow)
        btn_follow.tag = followed
    }

    override fun setFollowButtonEnabled(enabled: Boolean) {
        btn_follow.isEnabled = enabled
    }

    override fun markSuccess() {

    }

    override val context: Context get() {
        return this
    }

    /**
     * Reloads the question and the first page of answers without resubscribing.
     */
    fun refresh() {
        mPresenter.loadQuestion()
        mPresenter.loadAnswers(true)
    }

    inner class JsInterface{
        /**
         * Bridge methods are called from a thread other than the UI thread, so any view change is
         * posted through runOnUiThread.
         */
        @JavascriptInterface
        fun expandWebView() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                runOnUiThread {
                    // Expanding records the collapsed height if it is still unknown, and changes
                    // the height only once expandHeight has been measured by an earlier collapse.
                    if (collapseHeight == 0) {
                        webView.measure(0, 0)
                        collapseHeight = webView.measuredHeight
                    }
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
                runOnUiThread{
                    // When collapse is first called, the view still holds its expanded content, so
                    // it is measured for expandHeight before the height is set back to
                    // collapseHeight.
                    if (expandHeight == 0){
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
}
