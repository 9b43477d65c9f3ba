/*
 * Drives the expert tab and its three screens under Robolectric: the tab's category and top-user
 * lists, a category's expert list with paging and refresh, and expert search with its empty view.
 * Each test seeds data through the service APIs or login calls, builds the activity, then polls
 * with waitUntil until the loads reach the adapters. Started screens are read from the activity
 * shadow's queue of intents, so each read of nextStartedActivity consumes one.
 */
package com.priralor.cementask.expert

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.api.UserService
import com.priralor.cementask.bean.User
import com.priralor.cementask.ui.MainActivity
import com.priralor.cementask.ui.expert.CategoriesAdapter
import com.priralor.cementask.ui.expert.ExpertDetailActivity
import com.priralor.cementask.ui.expert.ExpertListActivity
import com.priralor.cementask.ui.expert.ExpertSearchActivity
import kotlinx.android.synthetic.main.activity_expert_list.*
import kotlinx.android.synthetic.main.activity_expert_search.*
import kotlinx.android.synthetic.main.fragment_expert.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Texts of [id] in the rows a list has laid out. */
fun texts(rv: RecyclerView, id: Int) =
        (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

/**
 * The tall screen lets every row of these short lists be laid out at once, which the childCount
 * checks and texts rely on.
 */
@Config(qualifiers = "w360dp-h1280dp")
class ExpertTabTest : ServiceTest() {

    @Test
    fun expertsTabShowsCategoriesAndTopUsers() {
        // Another account posts a question first; login() then switches back to the default
        // account that views the tab.
        login("13900000001")
        QuestionService.IMPL.saveQuestion("王工的悬赏问题", "说明", 0, 400, "", 1).blockingFirst()
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navigation_expert).performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag("expertFragment") != null }
        val root = main.supportFragmentManager.findFragmentByTag("expertFragment")!!.view!!
        // Six categories are the follows entry plus five others; the wait also needs four top
        // users laid out before texts can read them.
        waitUntil { root.rvCategories.adapter!!.itemCount == 6 && root.rvTops.childCount == 4 }
        assertEquals(listOf("我的关注", "水泥", "混凝土", "建材", "施工", "其他"), texts(root.rvCategories, R.id.tvName))
        val follows = (root.rvCategories.adapter as CategoriesAdapter).getItem(0)
        // The follows image is a resource URI whose last path segment is a numeric resource id, so
        // it is mapped back to its entry name.
        assertEquals("ic_my_follows", main.resources.getResourceEntryName(Uri.parse(follows.image).lastPathSegment!!.toInt()))
        assertEquals(listOf("李教授", "张总工", "王工", "陈工"), texts(root.rvTops, R.id.tvUsername))

        // Earlier starts are dropped so the intent read next is the one caused by this click.
        shadowOf(main).clearNextStartedActivities()
        root.rvCategories.getChildAt(0).performClick()
        val list = shadowOf(main).nextStartedActivity
        assertEquals(ExpertListActivity::class.java.name, list.component!!.className)
        assertEquals("following", list.getStringExtra("cid"))

        // After a second account posts and the list is pulled, 张总工 must head the top list, so
        // refresh fetches the ranking again.
        login("13900000002")
        QuestionService.IMPL.saveQuestion("李教授的悬赏问题", "说明", 0, 600, "", 2).blockingFirst()
        pull(root.swipeRefresh)
        waitUntil { texts(root.rvTops, R.id.tvUsername).first() == "张总工" }
        // Logged out (uid 0), a refresh leaves five categories, one fewer than the six shown while
        // logged in.
        app.saveUid(0)
        pull(root.swipeRefresh)
        waitUntil { root.rvCategories.adapter!!.itemCount == 5 }

        root.btnSearch.performClick()
        assertEquals(ExpertSearchActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun categoryListsItsExperts() {
        val intent = Intent(app, ExpertListActivity::class.java).putExtra("title", "混凝土").putExtra("cid", "2")
        val list = Robolectric.buildActivity(ExpertListActivity::class.java, intent).setup().get()
        // Three items but two names: one item has no tvUsername and texts skips it.
        waitUntil { list.rvExperts.adapter!!.itemCount == 3 && list.rvExperts.childCount == 3 }
        assertEquals("混凝土", list.toolbarTitle.text.toString())
        assertEquals(listOf("王工", "李教授"), texts(list.rvExperts, R.id.tvUsername))

        // Refresh must replace the rows, so the same two names return without duplicates.
        pull(list.swipeRefresh)
        waitUntil { !list.swipeRefresh.isRefreshing }
        assertEquals(listOf("王工", "李教授"), texts(list.rvExperts, R.id.tvUsername))

        list.rvExperts.getChildAt(1).performClick()
        val detail = shadowOf(list).nextStartedActivity
        assertEquals(ExpertDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(2, detail.getParcelableExtra<User>("expert")!!.uid)
    }

    @Test
    fun twoPagesShowEachUserOnce() {
        // Followed ids are 1 through 7 plus the ids returned by four fresh logins, eleven in all;
        // login() afterwards switches back to the follower.
        val ids = (1..7) + (0..3).map { login("1370000000$it") }
        login()
        ids.forEach { UserService.IMPL.followUser(it).blockingFirst() }
        val intent = Intent(app, ExpertListActivity::class.java).putExtra("title", "我的关注").putExtra("cid", "following")
        val list = Robolectric.buildActivity(ExpertListActivity::class.java, intent).setup().get()
        // Eleven items, then exactly twelve after loading more: the eleven users plus one extra
        // item, so the second page repeats none of the first.
        waitUntil { list.rvExperts.adapter!!.itemCount == 11 }
        list.rvExperts.scrollToPosition(10)
        waitUntil { list.rvExperts.adapter!!.itemCount > 11 }
        assertEquals(12, list.rvExperts.adapter!!.itemCount)
    }

    @Test
    fun searchShowsExpertsOrTheEmptyView() {
        val search = Robolectric.buildActivity(ExpertSearchActivity::class.java).setup().get()
        // Searching with no text leaves the result list hidden.
        search.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(View.GONE, search.rvResult.visibility)

        search.etSearch.setText("水泥")
        search.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { search.rvResult.adapter!!.itemCount == 3 && search.rvResult.childCount == 3 }
        assertEquals(listOf("王工", "陈工"), texts(search.rvResult, R.id.tvUsername))
        assertEquals(View.GONE, search.emptyView.visibility)

        search.etSearch.setText("钢结构")
        search.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { search.emptyView.visibility == View.VISIBLE }
        assertFalse(search.rvResult.isShown)
        // The search is repeated inside offline(...) keyed by this activity's name; the test
        // asserts nothing after it.
        offline("ExpertSearchActivity") { search.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
    }
}
