/*
 * Lets the user pick users to invite from category tabs and returns the picks to the caller. The
 * activity renders what AskInvitePresenter delivers through the View callbacks, and sends it
 * refresh and load-more requests for the current tab id in cid. ExpertsAdapter keeps the checked
 * set, which is seeded from the invitedExperts extra and handed back as an array under
 * INVITE_RESULT when the confirm button is pressed.
 */
package com.priralor.cementask.ui.ask

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.bean.User
import com.priralor.cementask.widget.AskRecyclerView
import kotlinx.android.synthetic.main.activity_ask_invite.*
import kotlin.Pair

class AskInviteActivity : BaseActivity(), AskInviteContract.View {
    private val mPresenter = AskInvitePresenter(this)
    /**
     * Tab tag of the list shown. It starts as following, the tag of the first tab the presenter
     * creates, and every load request passes it so that load-more stays on the current tab.
     */
    private var cid = "following"
    private lateinit var mAdapter: ExpertsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_invite)
        rvExperts.setVerticalLinearLayout()

        val checked = mutableListOf<User>()
        // Users already invited by the caller start out checked; a missing extra leaves the list
        // empty.
        intent.getParcelableArrayExtra("invitedExperts")?.let {
            checked.addAll(it.map { it as User })
        }

        mAdapter = ExpertsAdapter(this, checked)
        rvExperts.setAdapter(mAdapter)
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        swipeRefresh.setOnRefreshListener {
            mPresenter.loadExperts(cid, true)
        }
        // Load-more asks for the next page; the presenter tracks the page number, so the activity
        // only passes the tab.
        rvExperts.setOnLoadMoreListener(object : AskRecyclerView.OnLoadMoreListener {
            override fun onLoadMore() {
                mPresenter.loadExperts(cid, false)
            }
        })

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        btnYes.setOnClickListener {
            val intent = Intent()
            intent.putExtra("INVITE_RESULT", mAdapter.getCheckedItems().toTypedArray())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // Starts the category load, which also fills the first list.
        mPresenter.subscribe()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the presenter's pending requests so that no callback reaches this finished
        // activity.
        mPresenter.unsubscribe()
    }

    override fun setLoadingIndicator(active: Boolean) {
        swipeRefresh.isRefreshing = active
    }

    override fun showCategories(categories: List<Pair<String, String>>) {
        categories.forEach {
            tabLayout.addTab(tabLayout.newTab().setText(it.first).setTag(it.second))
        }

        // The listener is attached only after the tabs are added, so the automatic selection of
        // the first tab starts no load; the first list comes from the presenter's category load
        // instead.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                cid = tab!!.tag.toString()
                mPresenter.loadExperts(cid, true)
            }
        })

    }

    /**
     * refresh replaces the list and resets the load-more state; otherwise the page is appended.
     */
    override fun showExperts(experts: List<User>, refresh: Boolean) {
        if (refresh) {
            mAdapter.setDatas(experts)
            rvExperts.reset()
            mAdapter.notifyDataSetChanged()
        } else {
            mAdapter.addDatas(experts)
            mAdapter.notifyDataSetChanged()
        }
    }

    override fun showNoMore() {
        rvExperts.setEnd()
    }

    override fun showEmpty() {
        rvExperts.setEmpty()
    }
}
