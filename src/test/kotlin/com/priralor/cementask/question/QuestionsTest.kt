/*
 * Tests the questions tab, its per-category lists and QuestionsPresenter's paging, and defines the
 * RecyclerView helpers the other question tests share. row() forces a layout so the view holder at
 * a position exists, and rowText and footerText read text out of it. The presenter test records
 * each View callback as a short token so the whole call sequence is checked at once.
 */
package com.priralor.cementask.question

import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.bean.Question
import com.priralor.cementask.ui.MainActivity
import com.priralor.cementask.ui.question.QuestionsContract
import com.priralor.cementask.ui.question.QuestionsFragment
import com.priralor.cementask.ui.question.QuestionsPresenter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/**
 * scrollToPosition only requests the row; measure and layout bind it now, and the !! fails if it
 * still is not there. measure(0, 0) passes unspecified specs and layout keeps the current size.
 */
internal fun row(rv: RecyclerView, pos: Int): View {
    rv.scrollToPosition(pos)
    rv.measure(0, 0)
    rv.layout(0, 0, rv.width, rv.height)
    return rv.findViewHolderForAdapterPosition(pos)!!.itemView
}

internal fun rowText(rv: RecyclerView, pos: Int, id: Int) = row(rv, pos).findViewById<TextView>(id).text.toString()

/**
 * The last item is the footer; its second child holds the status text.
 */
internal fun footerText(rv: RecyclerView) =
        ((row(rv, rv.adapter!!.itemCount - 1) as ViewGroup).getChildAt(1) as TextView).text.toString()

/**
 * The description is built from the title, both numeric arguments are 0, and the saved data is
 * returned.
 */
internal fun ask(title: String, cid: Int) =
        QuestionService.IMPL.saveQuestion(title, "$title 的详细描述", 0, 0, "", cid).blockingFirst().data!!

class QuestionsTest : ServiceTest() {

    @Test
    fun questionsTabPagesRefreshesAndFilters() {
        login()
        for (i in 1..11) ask("钢筋问题$i", 1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navigation_question).performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag("questionsFragment") != null }
        val qf = main.supportFragmentManager.findFragmentByTag("questionsFragment") as QuestionsFragment
        val tabs = qf.view!!.findViewById<TabLayout>(R.id.tab_layout)
        // Seven tabs: two fixed lists followed by five categories.
        waitUntil { tabs.tabCount == 7 }
        assertEquals(listOf("最新", "悬赏", "水泥", "混凝土", "建材", "施工", "其他"),
                (0 until 7).map { tabs.getTabAt(it)!!.text.toString() })

        // Child pages are found by their "cid" argument, not by tab position.
        fun list(cid: String) = qf.childFragmentManager.fragments
                .first { it.arguments.getString("cid") == cid }.view!!

        val newest = list("newest").findViewById<RecyclerView>(R.id.rv_questions)
        // 11 items are a first page of ten plus the footer; after scrolling, 17 are 16 questions
        // plus the footer, matching the 10 then 6 in the presenter test.
        waitUntil { newest.adapter!!.itemCount == 11 }
        assertEquals("钢筋问题11", rowText(newest, 0, R.id.tv_title))
        newest.scrollToPosition(10)
        waitUntil { newest.adapter!!.itemCount == 17 }
        assertEquals("没有更多了", footerText(newest))

        ask("钢筋新问题", 1)
        pull(list("newest").findViewById(R.id.swipe_refresh))
        // Refresh replaces the list rather than appending: back to 11 items with the new question
        // first.
        waitUntil { newest.adapter!!.itemCount == 11 && rowText(newest, 0, R.id.tv_title) == "钢筋新问题" }

        val pager = qf.view!!.findViewById<ViewPager>(R.id.view_pager)
        for ((pos, cid, title) in listOf(Triple(1, "reward", "C30混凝土配合比怎么设计？"),
                Triple(5, "4", "冬季施工混凝土如何防冻？"))) {
            // Selecting a page lets its list load; two items are one question and the footer.
            pager.currentItem = pos
            val rv = list(cid).findViewById<RecyclerView>(R.id.rv_questions)
            waitUntil { rv.adapter!!.itemCount == 2 }
            assertEquals(title, rowText(rv, 0, R.id.tv_title))
        }
    }

    @Test
    fun pagingRuleAdvancesOnlyOnMoreAndTellsEmptyFromEnd() {
        login()
        for (i in 1..11) ask("钢筋问题$i", 1)
        val seen = mutableListOf<String>()
        val view = object : QuestionsContract.View {
            override fun setLoadingIndicator(active: Boolean) {}
            override fun showQuestions(questions: List<Question>, refresh: Boolean) {
                seen += "${questions.size}${if (refresh) "r" else "+"}"
            }
            override fun showEmpty() { seen += "empty" }
            override fun showNoMore() { seen += "end" }
        }
        val newest = QuestionsPresenter("newest", view)
        newest.subscribe()
        waitUntil { seen.size >= 1 }
        newest.loadQuestions(false)
        waitUntil { seen.size >= 3 }
        newest.loadQuestions(true)
        waitUntil { seen.size >= 4 }
        QuestionsPresenter("9", view).subscribe()
        waitUntil { seen.size >= 6 }
        // subscribe loads 10 as a refresh; loadQuestions(false) appends 6 and then reports the
        // end, since that page was short; loadQuestions(true) reloads the first 10; category 9 has
        // no questions, so an empty refresh is followed by showEmpty rather than showNoMore.
        assertEquals(listOf("10r", "6+", "end", "10r", "0r", "empty"), seen)
    }
}
