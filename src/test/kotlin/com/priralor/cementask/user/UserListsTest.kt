/*
 * Checks the paged lists of a user's questions, answers and followings against data saved through
 * the service classes in each test. Each test logs in, saves more items than fit on one page,
 * builds the screen under Robolectric and waits on adapter counts, because loads arrive
 * asynchronously. More pages are requested by scrolling to the end or by dragging the list up. The
 * followings test also opens a row's swipe menu, confirms the unfollow dialog and checks the
 * result through a raw call.
 */
package com.priralor.cementask.user

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.api.AnswerService
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.api.UserService
import com.priralor.cementask.ui.answer.AnswerActivity
import com.priralor.cementask.ui.user.UserAnswersActivity
import com.priralor.cementask.ui.user.UserFollowingsActivity
import com.priralor.cementask.ui.user.UserQuestionsActivity
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class UserListsTest : ServiceTest() {

    /** Loads a list of 11 rows (10 a page) to its end: each row once, plus the footer. */
    private fun pageThrough(rv: RecyclerView) {
        // A count of 11 here is the first page of 10 rows plus the footer. Scrolling to index 10
        // brings the footer into view and asks for page two.
        waitUntil { rv.adapter!!.itemCount == 11 }
        rv.scrollToPosition(10)
        waitUntil { rv.adapter!!.itemCount > 11 }
        // Idling the main looper runs any queued callbacks first. A second load or a duplicated
        // row would then show up before the exact count of 12 is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(12, rv.adapter!!.itemCount)
    }

    @Test
    fun userQuestionsPublicAndExpertTabsPaged() {
        login()
        // Eleven public questions fill one page and spill one row onto the next. The two saves
        // marked private are expected only on the second tab, where a count of 3 means these two
        // plus the footer.
        repeat(11) { QuestionService.IMPL.saveQuestion("公开问题$it", "说明", 0, 0, "", 1).blockingFirst() }
        listOf(1, 2).forEach { QuestionService.IMPL.saveQuestion("咨询$it", "说明", 0, 0, "", 0, it, "private").blockingFirst() }
        val a = Robolectric.buildActivity(UserQuestionsActivity::class.java).setup().get()
        val pager = a.findViewById<ViewPager>(R.id.viewPager)
        // FragmentPagerAdapter tags each page's fragment as android:switcher:<pager
        // id>:<position>. That tag is how this helper reaches a page's list.
        fun list(i: Int) = a.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$i")!!
                .view!!.findViewById<RecyclerView>(R.id.rvQuestions)
        assertEquals("公开提问", pager.adapter!!.getPageTitle(0))
        assertEquals("专家咨询", pager.adapter!!.getPageTitle(1))
        pageThrough(list(0))
        pager.currentItem = 1
        waitUntil { list(1).adapter!!.itemCount == 3 }
    }

    @Test
    fun userAnswersPagedAndRowOpensAnswer() {
        login()
        // 1 + it % 3 spreads the answers over questions 2, 3 and 1 (it=1 gives 2, it=3 gives 1).
        // The returned ids are kept so the opened row can be matched.
        val ids = (1..11).map { AnswerService.IMPL.saveTextAnswer(1 + it % 3, "回答$it").blockingFirst().data!! }
        val a = Robolectric.buildActivity(UserAnswersActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvAnswers)
        pageThrough(rv)
        rv.scrollToPosition(0)
        waitUntil { rv.findViewHolderForAdapterPosition(0) != null }
        // Row 0 is expected to be the newest answer, so clicking it must open the id of the last
        // answer saved.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(AnswerActivity::class.java.name, opened.component!!.className)
        assertEquals(ids.last(), opened.getIntExtra("id", 0))
    }

    /**
     * Depth-first, in child order: returns the first TextView whose whole text equals the target,
     * or null if none matches.
     */
    private fun findText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { findText(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /**
     * Fakes a finger drag from y 2000 to y 0 in 20 moves of 100 pixels, with every event stamped
     * with the same time. The test relies on this drag to request the next page.
     */
    private fun dragUp(rv: View) {
        val t = SystemClock.uptimeMillis()
        val x = rv.width / 2f
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 2000f, 0))
        (1..20).forEach { rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 2000f - it * 100, 0)) }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 0f, 0))
    }

    @Test
    fun ownFollowingsPagedAndUnfollowedThroughSwipeMenu() {
        (1..4).forEach { login("1370000000$it") }
        login()
        (1..11).forEach { UserService.IMPL.followUser(it).blockingFirst() }
        val a = Robolectric.buildActivity(UserFollowingsActivity::class.java).setup().get()
        val rv = a.findViewById<SwipeMenuRecyclerView>(R.id.swipeRecyclerView)
        // Waits until the first page is bound and row 0 is laid out, since the drag needs a
        // measured list. The row count is then taken from whatever the first page delivered.
        waitUntil { rv.adapter!!.itemCount >= 10 && rv.findViewHolderForAdapterPosition(0) != null }
        val rows = rv.adapter!!.itemCount
        dragUp(rv)
        waitUntil { rv.adapter!!.itemCount == rows + 1 }
        // Once every item is loaded, a further drag must add nothing. The sleep and the looper
        // idle give any stray load time to land before the count is checked again.
        dragUp(rv)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(rows + 1, rv.adapter!!.itemCount)

        rv.scrollToPosition(0)
        waitUntil { rv.findViewHolderForAdapterPosition(0) != null }
        // computeScroll on the row steps the menu's opening scroll forward before the label is
        // looked up.
        rv.smoothOpenRightMenu(0, 0)
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        row.computeScroll()
        (findText(row, "取消关注")!!.parent as View).performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The dialog names the row's user. Confirming with the positive button should remove one
        // row, and the raw checkFollowed reply with data 0 shows uid 1 is no longer followed.
        assertEquals("确定要取消关注王工吗？", shadowOf(confirm).message.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { rv.adapter!!.itemCount == rows }
        assertTrue(call("act=user&op=checkFollowed&uid=1").contains("\"data\":0"))
        offline("UserFollowingsActivity") { Robolectric.buildActivity(UserFollowingsActivity::class.java).setup() }
    }
}
