/*
 * Exercises the home tab of MainActivity end to end. One account posts a question, then a second
 * account opens the home screen. Home wraps the home fragment's feed list and banner so the test
 * can wait for rows, ads and titles. The test opens a feed, an ad and the message box, pulls to
 * refresh and scrolls to load more. Finally it rebuilds the screen against an unreachable server
 * to see the saved feed come back. The steps share one backend state, so their order matters.
 */
package com.priralor.cementask.shell

import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jude.rollviewpager.RollPagerView
import com.jude.rollviewpager.adapter.LoopPagerAdapter
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.api.AskApi
import com.priralor.cementask.ui.MainActivity
import com.priralor.cementask.ui.WebViewActivity
import com.priralor.cementask.ui.answer.AnswerActivity
import com.priralor.cementask.ui.article.ArticleActivity
import com.priralor.cementask.ui.question.QuestionDetailActivity
import com.priralor.cementask.ui.user.MessageBoxActivity
import com.priralor.cementask.widget.AskRecyclerView
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * findViewHolderForAdapterPosition only returns rows that are laid out, and a tall screen fits
 * more of the feed at once.
 */
@Config(qualifiers = "w360dp-h1280dp")
class HomeTest : ServiceTest() {
    /**
     * The title is URL-encoded because it goes straight into the query string of a raw call.
     */
    private fun ask(title: String, invite: String) = call("act=question&op=save&title=" + URLEncoder.encode(title, "UTF-8") +
            "&description=d&hidden=0&reward=0&invite=$invite&cid=1&expertid=0&qtype=public")

    private class Home(val main: MainActivity) {
        val root = main.supportFragmentManager.findFragmentByTag("homeFragment")!!.view!!
        val rv = root.findViewById<AskRecyclerView>(R.id.rvFeeds)!!
        // The RollPagerView's first child is its ViewPager, whose own children are the clickable
        // banner pages.
        val banner = root.findViewById<RollPagerView>(R.id.rollPagerView).getChildAt(0) as ViewPager
        // realCount is the number of ads, not the looped page count the adapter reports.
        fun ads() = (banner.adapter as LoopPagerAdapter).realCount
        // Null until the row at pos has been laid out, which is why callers wait on it after
        // scrolling.
        fun row(pos: Int): View? = rv.findViewHolderForAdapterPosition(pos)?.itemView
        fun title(pos: Int) = row(pos)?.findViewById<TextView>(R.id.tv_title)?.text?.toString()
    }

    @Test
    fun homeShowsAdsFeedsAndUnreadRefreshesLoadsMoreAndFallsBackToCache() {
        login("13900000005")
        ask("新问题之一：水泥标号怎么选", "3")
        login("13900000003")
        val home = Home(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        // Scrolls, waits for the row to bind, clicks it and compares the started class and int
        // extra as one pair, so a failure shows both.
        fun opens(pos: Int, screen: Class<*>, key: String, id: Int) {
            home.rv.scrollToPosition(pos)
            waitUntil { home.row(pos) != null }
            home.row(pos)!!.performClick()
            val intent = shadowOf(home.main).nextStartedActivity
            assertEquals(screen.name to id, intent.component!!.className to intent.getIntExtra(key, 0))
        }
        // The list, the two banner ads and the first title arrive separately and asynchronously,
        // so all three are awaited together.
        waitUntil { home.rv.adapter!!.itemCount == 12 && home.ads() == 2 && home.title(1) != null }
        assertEquals("为你推荐了10条新内容", ShadowToast.getTextOfLatestToast())
        assertEquals("新问题之一：水泥标号怎么选", home.title(1))

        // Banner pages appear only after the pager is populated, so the click waits for a child.
        waitUntil { home.banner.childCount > 0 }
        home.banner.getChildAt(0).performClick()
        val ad = shadowOf(home.main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, ad.component!!.className)
        assertTrue(ad.dataString!!.startsWith(server.baseUrl()))

        opens(1, QuestionDetailActivity::class.java, "qid", 6)
        opens(2, ArticleActivity::class.java, "articleId", 2)
        opens(4, AnswerActivity::class.java, "id", 4)

        val tvUnread = home.root.findViewById<TextView>(R.id.tvUnread)
        waitUntil { tvUnread.visibility == View.VISIBLE }
        assertEquals("1", tvUnread.text.toString())
        home.root.findViewById<View>(R.id.btnMessage).performClick()
        assertEquals(MessageBoxActivity::class.java.name, shadowOf(home.main).nextStartedActivity.component!!.className)

        // The second question is asked without an invite; after a pull to refresh it must be on
        // top, with a one-item toast.
        ask("新问题之二：冬季养护", "")
        pull(home.root.findViewById(R.id.swipeRefresh))
        waitUntil { ShadowToast.getTextOfLatestToast() == "为你推荐了1条新内容" && home.title(1) == "新问题之二：冬季养护" }

        // Scrolling to position 11 triggers a load of more items; the count then reaches 15, and
        // the last row's second child shows the no-more text.
        home.rv.scrollToPosition(11)
        waitUntil { home.rv.adapter!!.itemCount == 15 }
        home.rv.scrollToPosition(14)
        waitUntil { home.row(14) != null }
        assertEquals("没有更多了", ((home.row(14) as ViewGroup).getChildAt(1) as TextView).text.toString())

        // Port 1 on loopback refuses connections, so the new screen can only fill from what
        // earlier loads saved, still with the second question first.
        AskApi.baseUrl = "http://127.0.0.1:1/ask"
        val offline = Home(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        waitUntil { offline.rv.adapter!!.itemCount == 12 && offline.ads() == 2 && offline.title(1) != null }
        assertEquals("新问题之二：冬季养护", offline.title(1))
    }
}
