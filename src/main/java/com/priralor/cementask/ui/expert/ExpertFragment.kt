/*
 * Shows the expert home screen: a three-column grid of categories and a list of top users, both
 * fed by ExpertPresenter through the ExpertContract.View callbacks. The adapters are built in
 * onAttach so they exist before onCreateView wires them to the RecyclerViews. The view then starts
 * the presenter, whose results arrive in showCategories and showTopUsers. Pull-to-refresh asks the
 * presenter for both lists again, and onDestroy stops any pending requests.
 */
package com.priralor.cementask.ui.expert

import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseFragment
import com.priralor.cementask.bean.Category
import com.priralor.cementask.bean.User
import android.support.v7.widget.DividerItemDecoration

import kotlinx.android.synthetic.main.fragment_expert.view.*
import org.jetbrains.anko.startActivity

class ExpertFragment : BaseFragment(), ExpertContract.View {

    private lateinit var mCategoriesAdapter: CategoriesAdapter
    private lateinit var mTopUsersAdapter: TopUsersAdapter
    private lateinit var swipeRefresh: SwipeRefreshLayout

    /**
     * Built with this fragment as its view, so every presenter callback comes straight back into
     * the override methods below.
     */
    private val mPresenter = ExpertPresenter(this)


    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The context is forced non-null here, and the adapters are fields, so they are created
        // before any view exists and are kept if the view is recreated.
        mCategoriesAdapter = CategoriesAdapter(context!!)
        mTopUsersAdapter = TopUsersAdapter(context)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater!!.inflate(R.layout.fragment_expert, container, false)
        root.rvCategories.layoutManager = GridLayoutManager(context, 3)
        root.rvCategories.adapter = mCategoriesAdapter
        root.rvTops.layoutManager = LinearLayoutManager(context)
        root.rvTops.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        root.rvTops.adapter = mTopUsersAdapter
        swipeRefresh = root.swipeRefresh.apply {
            setColorSchemeResources(R.color.colorPrimary)
            // Pull-to-refresh reloads the categories and the top users.
            setOnRefreshListener { mPresenter.loadCategories(); mPresenter.loadTopUsers() }
        }
        root.toolbar.title = ""
        (activity as AppCompatActivity).setSupportActionBar(root.toolbar)
        root.btnSearch.setOnClickListener {
            context.startActivity<ExpertSearchActivity>()
        }
        // This must come after the swipeRefresh assignment above, because subscribing at once
        // calls setLoadingIndicator(true), which reads that lateinit field.
        mPresenter.subscribe()
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        mPresenter.unsubscribe()
    }

    override fun setLoadingIndicator(active: Boolean) {
        swipeRefresh.isRefreshing = active
    }

    override fun showCategories(categories: List<Category>) {
        mCategoriesAdapter.setDatas(categories)
        val app = activity.application as App
        // Logged-in users get an extra "my follows" category
        if (app.uid > 0) {
            // The extra tile has id -1 and a resource URI for its icon; with, say, 6 server
            // categories it becomes the 7th item and starts a third grid row.
            mCategoriesAdapter.addData(Category(-1, "我的关注", "android.resource://com.priralor.cementask/${R.drawable.ic_my_follows}"))
        }
        mCategoriesAdapter.notifyDataSetChanged()
    }

    override fun showTopUsers(users: List<User>) {
        mTopUsersAdapter.setDatas(users)
        mTopUsersAdapter.notifyDataSetChanged()
    }
}
