/*
 * Shows the paged list of users that one user follows, loaded through UserService into
 * UserFollowingsAdapter, with pull-to-refresh and automatic load-more. onCreate picks the target
 * uid and turns on a right swipe menu only for the logged-in user's own list; a confirmed swipe
 * click calls unfollowUser. loadData and unfollowUser both deliver results on the main thread and
 * add their disposables to mCompositeDisposable, which onDestroy clears. loadData resets the
 * shared page counter on refresh and advances it only when the server reports more data.
 */
package com.priralor.cementask.ui.user

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.ViewGroup
import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.api.UserService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.util.LogUtils
import com.yanzhenjie.recyclerview.swipe.SwipeMenu
import com.yanzhenjie.recyclerview.swipe.SwipeMenuBridge
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_user_followings.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip

/**
 * @desc:显示关注列表，点击用户可以进入用户信息界面，本用户，可以点左滑删除来取消关注
 */
class UserFollowingsActivity : BaseActivity() {
    //用于优化生命周期的，避免内存泄露
    private val mCompositeDisposable = CompositeDisposable()
    /**
     * Assigned in onCreate before the first loadData, and read by every later list, swipe and
     * network callback.
     */
    private lateinit var mAdapter: UserFollowingsAdapter
    /**
     * Set only when the own list is shown, and decides whether the swipe menu and its click
     * listener are installed at all.
     */
    private var deleteEnable: Boolean = false
    /**
     * Page index sent to getFollowingList, starting at 1.
     */
    private var page = 1
    private var uid = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_followings)

        //获取用户ID，当ID为0时，取自己的信息，否则取其他用户的
        uid = intent.getIntExtra("uid", 0)
        // A missing extra and an explicit 0 both give 0, so both show the logged-in user's
        // editable list; any other uid gives a read-only list of that user.
        if (uid == 0) {
            uid = (application as App).uid
            //自己的关注列表允许取消关注
            toolbarTitle.text = "我的关注"
            deleteEnable = true
        } else {
            toolbarTitle.text = "他的关注"
        }

        //设置返回键
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        //下拉刷新
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        swipeRefresh.setOnRefreshListener { loadData(true) }

        //只有本人时，可以取消关注用户
        if (deleteEnable) {
            //设置左滑取消关注功能，左滑即可取消关注
            swipeRecyclerView.setSwipeMenuCreator(object : SwipeMenuCreator {
                // Only the right menu gets an item, and exactly one, so that menu's position 0 in
                // the click listener is always this unfollow item.
                override fun onCreateMenu(swipeLeftMenu: SwipeMenu?, swipeRightMenu: SwipeMenu, viewType: Int) {
                    //创建右侧的菜单
                    val menuItem = SwipeMenuItem(this@UserFollowingsActivity)
                    menuItem.width = dip(80)
                    menuItem.height = ViewGroup.LayoutParams.MATCH_PARENT
                    menuItem.setBackgroundColor(Color.RED)
                    menuItem.textSize = 16
                    menuItem.setTextColor(Color.WHITE)
                    menuItem.setText("取消关注")
                    swipeRightMenu.addMenuItem(menuItem)
                }
            })
            //设置左滑点击事件，确认取消关注
            swipeRecyclerView.setSwipeMenuItemClickListener(object : SwipeMenuItemClickListener {
                override fun onItemClick(menuBridge: SwipeMenuBridge) {
                    //关闭左滑菜单
                    menuBridge.closeMenu()
                    // Here position is the index inside the swipe menu, not the row; the row is
                    // adapterPosition.
                    if (menuBridge.position == 0) {
                        //若是要取消关注，则弹出提示以供确认
                        val user = mAdapter.getItem(menuBridge.adapterPosition)
                        alert("确定要取消关注${user.username}吗？") {
                            positiveButton(android.R.string.yes) { unfollowUser(menuBridge.adapterPosition, user.uid) }
                            negativeButton(android.R.string.no) {}
                        }.show()
                    }
                }
            })
        }
        //初始化适配器
        mAdapter = UserFollowingsAdapter(this@UserFollowingsActivity)
        //设置适配器
        swipeRecyclerView.adapter = mAdapter
        swipeRecyclerView.layoutManager = LinearLayoutManager(this@UserFollowingsActivity)
        //自动加载更多
        swipeRecyclerView.useDefaultLoadMore()
        swipeRecyclerView.setLoadMoreListener(object : SwipeMenuRecyclerView.LoadMoreListener {
            // Passes false so the current page is fetched and appended instead of replacing the
            // list.
            override fun onLoadMore() = loadData(false)
        })
        //首次加载数据
        loadData(true)
    }

    /**
     * Up only finishes the activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    /**
     * Clearing disposes any pending list or unfollow request, so their callbacks never touch this
     * activity's views after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        //优化内存，防止内存泄露
        mCompositeDisposable.clear()
    }

    /**
     * @desc:执行请求，请求用户关注的列表
     * @param refresh  是否为刷新，否则为加载更多
     */
    private fun loadData(refresh: Boolean) {
        // Load-more keeps the page that the last hasmore result advanced. Example: a refresh
        // fetches page 1 with hasmore true, page becomes 2, and the next load-more fetches page 2.
        if (refresh) page = 1
        val disposable = UserService.IMPL.getFollowingList(uid, page)
                //主线程回调
                .observeOn(AndroidSchedulers.mainThread())
                //开始显示加载
                .doOnSubscribe { swipeRefresh.setRefreshing(refresh) }
                //结束取消加载框
                .doFinally { swipeRefresh.isRefreshing = false }
                //添加监听事件
                .subscribe({ result ->
                    //请求成功，显示数据
                    if (result.code == 200) {
                        // A refresh replaces the rows with setDatas, while load-more passes the
                        // page to addDatas.
                        if (refresh) mAdapter.setDatas(result.data)
                        else mAdapter.addDatas(result.data)
                        mAdapter.notifyDataSetChanged()
                    }
                    //根据是否有更多，决定flag
                    when {
                        // page advances only when "hasmore" is true, and the list is told more can
                        // load. Otherwise it is told loading is done, the first flag set when a
                        // refresh came back empty.
                        result.extras!!["hasmore"]!!.toBoolean() -> { page++; swipeRecyclerView.loadMoreFinish(false, true) }
                        refresh && result.data!!.isEmpty() -> swipeRecyclerView.loadMoreFinish(true, false)
                        else -> swipeRecyclerView.loadMoreFinish(false, false)
                    }
                }, { LogUtils.e(TAG, it.message ?: "", it) })
        // Registered so onDestroy can cancel the request.
        mCompositeDisposable.add(disposable)
    }

    /**
     * @desc:取消关注用户的api
     * @param pos   要删除项的位置
     * @param uid   要删除的用户id
     */
    private fun unfollowUser(pos: Int, uid: Int) {
        // The row is removed only when the server answers 200; any other code or an error leaves
        // the list unchanged, and errors are only logged.
        val disposable = UserService.IMPL.unfollowUser(uid)
                //主线程回调
                .observeOn(AndroidSchedulers.mainThread())
                //添加监听事件
                .subscribe({ result ->
                    //请求成功，移除该项
                    if (result.code == 200) mAdapter.removeItem(pos)

                }
                        , { LogUtils.e(TAG, it.message ?: "", it) })
        mCompositeDisposable.add(disposable)
    }

}
