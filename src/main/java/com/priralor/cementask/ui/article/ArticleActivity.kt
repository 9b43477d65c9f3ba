/*
 * Shows one article with its author and comments, and lets the user follow the author and post a
 * comment. onCreate reads the article id, builds the presenter with it, wires the web view,
 * comment list and input box, and then calls subscribe. The presenter answers through the View
 * callbacks below, and unsubscribe runs in onDestroy. The follow button's tag holds the followed
 * state written by setFollowed, and its click handler reads that tag back to choose between follow
 * and unfollow.
 */
package com.priralor.cementask.ui.article

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.blankj.utilcode.util.KeyboardUtils
import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.bean.Article
import com.priralor.cementask.bean.Comment
import com.priralor.cementask.ui.WebViewActivity
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.ui.user.UserInfoActivity
import com.priralor.cementask.widget.AskRecyclerView
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_article.*

import org.jetbrains.anko.startActivity

class ArticleActivity : BaseActivity(), ArticleContract.View {
    private lateinit var mPresenter: ArticleContract.Presenter
    private var mAdapter = CommentsAdapter(this)
    private var articleId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article)
        // A missing extra yields 0. The presenter is created only after this id is read, because
        // it is built with it.
        articleId = intent.getIntExtra("articleId", 0)
        mPresenter = ArticlePresenter(articleId, this)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // JavaScript must be on for adjustImgSize, which runs a script through a javascript: URL.
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // This runs after the page has loaded, so the img elements exist when the script
                // looks them up.
                adjustImgSize()
            }

            // Links inside the article open in a separate web view screen
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                startActivity(Intent(this@ArticleActivity, WebViewActivity::class.java).setData(Uri.parse(url)))
                // Returning true stops this web view from loading the URL itself.
                return true
            }
        }

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        // The refresh view serves only as a spinner driven by setLoadingIndicator, so the pull
        // gesture is turned off.
        swipeRefresh.isEnabled = false

        rvComments.setVerticalLinearLayout()
        rvComments.setAdapter(mAdapter)
        rvComments.setOnLoadMoreListener(object : AskRecyclerView.OnLoadMoreListener {
            override fun onLoadMore() {
                // false asks for the next page of comments, which showComments then appends.
                mPresenter.loadComments(false)
            }
        })

        etComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Submit stays disabled while the box is empty; any non-empty text, even spaces,
                // enables it.
                btnSubmit.isEnabled = !TextUtils.isEmpty(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        btnSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mPresenter.postComment(etComment.text.toString())
            }
        })
        // This is called last, after every view and listener is set, because the presenter's
        // callbacks touch them.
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
        if (active)
            swipeRefresh.isRefreshing = true
        else
            swipeRefresh.isRefreshing = false
    }

    override fun showArticle(article: Article) {
        Picasso.with(this).load(article.author.avatar).into(ivAvatar)
        tvUsername.text = article.author.name
        tvTitle.text = article.title
        tvTime.text = article.time
        // For example, 120 views and 5 comments give "120浏览/5评论".
        tvViews.text = article.views.toString() + "浏览/" + article.comments + "评论"

        // The article body is wrapped in a page whose viewport matches the device width, with
        // margins and padding reset and images stretched to full width.
        val content = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                "<style>*{margin:0;padding:0;}img{width:100%}body{font-size:12pt;line-height:18pt;}</style>" +
                "</head><body>" + article.content + "</body></html>"
        webView.loadDataWithBaseURL("about:blank", content, "text/html", "UTF-8", null)

        // Listeners are set on each showArticle call, so they capture this article's author uid.
        ivAvatar.setOnClickListener {
            startActivity<UserInfoActivity>("uid" to article.author.uid)
        }
        tvUsername.setOnClickListener {
            startActivity<UserInfoActivity>("uid" to article.author.uid)
        }
        setFollowed(article.author.isFollowed)
        btnFollow.setOnClickListener {
            val app = application as App
            // A uid above 0 marks a logged-in user; otherwise the login screen opens and no
            // presenter call is made.
            if (app.uid > 0) {
                var followed = false
                // A tag that was never set counts as not followed.
                if (btnFollow.tag != null) followed = btnFollow.tag as Boolean
                if (followed)
                    mPresenter.unfollowUser(article.author.uid)
                else
                    mPresenter.followUser(article.author.uid)
            } else
                startActivity<LoginActivity>()
        }
    }

    private fun adjustImgSize() {
        // Each image is capped at the page width, and its height scales with it so the aspect
        // ratio is kept.
        webView.loadUrl("javascript:(function(){" +
                "var imgs = document.getElementsByTagName('img'); " +
                "for(var i=0;i<imgs.length;i++) " +
                " {var img = imgs[i];" +
                "       img.style.maxWidth = '100%'; " +
                "img.style.height = 'auto';" +
                "  }})()")
    }

    override fun showComments(comments: List<Comment>, refresh: Boolean) {
        // When refresh is true the list is replaced; otherwise the new page is appended to what is
        // shown.
        if (refresh)
            mAdapter.setDatas(comments)
        else
            mAdapter.addDatas(comments)
        mAdapter.notifyDataSetChanged()
    }

    override fun showNoMore() {
        // This marks the list as ended, so no further pages are expected.
        rvComments.setEnd("没有更多评论了")
    }

    override fun showCommentsEmpty() {
        rvComments.setEmpty("暂时没有评论")
    }

    override fun setFollowed(followed: Boolean) {
        if (followed)
            btnFollow.setImageResource(R.drawable.btn_followed)
        else
            btnFollow.setImageResource(R.drawable.btn_follow)
        // The tag is the only record of follow state, and the follow click handler reads it.
        btnFollow.tag = followed

    }

    override fun setFollowButtonEnabled(enabled: Boolean) {
        // While the button is disabled, its click handler cannot start another follow or unfollow
        // call.
        btnFollow.isEnabled = enabled
    }

    override fun onCommentSuccess(comment: Comment) {
        KeyboardUtils.hideSoftInput(this)
        // Clearing the text also fires afterTextChanged, which disables submit as well.
        etComment.setText("")
        btnSubmit.isEnabled = false
        // The new comment goes to the end of the current list without reloading the comments.
        mAdapter.addData(comment)
        mAdapter.notifyDataSetChanged()
    }

}
