/*
 * Shows one expert's profile from the "expert" User extra and a paged list of questions put to
 * that expert, acting as the view for ExpertDetailPresenter. onCreate fills the header and wires
 * the listeners, then builds the presenter last; its subscribe call checks the follow state and
 * loads page one, answering through the View callbacks below. The follow button's tag holds the
 * follow state that setFollowed writes and the click handler reads.
 */
package com.priralor.cementask.ui.expert

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.bean.Question
import com.priralor.cementask.bean.User
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.ui.user.UserInfoActivity
import com.priralor.cementask.widget.AskRecyclerView
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_expert_detail.*
import org.jetbrains.anko.startActivity

class ExpertDetailActivity : BaseActivity(), ExpertDetailContract.View {

    override val context: Context
        get() = this

    /**
     * Assigned at the end of onCreate; the listeners above only read it when fired, and by then it
     * is set.
     */
    private lateinit var mPresenter: ExpertDetailPresenter

    private lateinit var mAdapter: ExpertQuestionsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expert_detail)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        swipeRefresh.setOnRefreshListener { mPresenter.loadQuestions(true) }

        // The launching intent has to carry a User under "expert"; the header, the click targets
        // and the presenter's expert id all come from it.
        val expert = intent.getParcelableExtra<User>("expert")

        Picasso.with(this).load(expert.avatar).into(ivAvatar)
        tvUsername.text = expert.username
        tvCompany.text = expert.company
        tvIntro.text = expert.introduction

        // A uid above zero means a signed-in user. The Ask handler reads it again when tapped.
        val uid = (application as App).uid
        //自己不能关注自己，也不能向自己咨询
        if (uid == expert.uid) {
            btnFollow.visibility = View.GONE
            btnAsk.visibility = View.GONE
        }

        ivAvatar.setOnClickListener {
            startActivity<UserInfoActivity>("uid" to expert.uid)
        }

        tvUsername.setOnClickListener {
            startActivity<UserInfoActivity>("uid" to expert.uid)
        }

        // The adapter is set up before the presenter so that the first showQuestions from
        // subscribe has rows to fill.
        mAdapter = ExpertQuestionsAdapter(this)
        rvQuestions.adapter = mAdapter
        rvQuestions.setOnLoadMoreListener(object : AskRecyclerView.OnLoadMoreListener {
            override fun onLoadMore() {
                mPresenter.loadQuestions(false)
            }
        })

        // The tag starts false and only setFollowed rewrites it, so a tap unfollows only after the
        // server has confirmed a follow.
        btnFollow.tag = false
        btnFollow.setOnClickListener {
            val followed = btnFollow.tag as Boolean
            if (followed) {
                mPresenter.unfollowExpert()
            } else {
                mPresenter.followExpert()
            }
        }

        btnAsk.setOnClickListener {
            if ((application as App).uid > 0) {
                startActivity<ConsultExpertActivity>("expertId" to expert.uid)
            } else {
                startActivity<LoginActivity>()
            }
        }

        // Built last because subscribe at once calls back into setFollowed, setLoadingIndicator
        // and showQuestions, which need the views and adapter ready.
        mPresenter = ExpertDetailPresenter(expert.uid, this)
        mPresenter.subscribe()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Reloads from the first page; the new intent's extras are not read, so the same expert
        // stays shown.
        mPresenter.loadQuestions(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the presenter's requests keeps late callbacks from touching this finished
        // screen's views.
        mPresenter.unsubscribe()
    }

    override fun setLoadingIndicator(active: Boolean) {
        swipeRefresh.isRefreshing = active
    }

    override fun setFollowButtonEnabled(enabled: Boolean) {
        btnFollow.isEnabled = enabled
    }

    override fun setFollowed(followed: Boolean) {
        if (followed) {
            btnFollow.setImageResource(R.drawable.btn_followed)
        } else {
            btnFollow.setImageResource(R.drawable.btn_follow)
        }
        btnFollow.tag = followed
    }

    override fun showTotalNum(num: Int) {
        // For example, 12 shows as "咨询12条".
        tvQuestions.text = "咨询${num}条"
    }

    override fun showQuestions(questions: List<Question>, refresh: Boolean) {
        if (refresh) {
            // A refresh replaces every row and calls reset on the list; a load-more appends the
            // next page to the rows already held.
            mAdapter.setDatas(questions)
            rvQuestions.reset()
        } else {
            mAdapter.addDatas(questions)
        }
        mAdapter.notifyDataSetChanged()
    }

    override fun showEmpty() {
        rvQuestions.setEmpty()
    }

    override fun showNoMore() {
        rvQuestions.setEnd()
    }
}
