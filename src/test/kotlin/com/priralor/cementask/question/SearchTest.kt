/*
 * Checks question search: SearchActivity saving words and opening results, SearchResultActivity's
 * results, empty view and paging, and SearchWordDataSource's history rules. The search() extension
 * types into the etSearch view and fires the search action, so it works on either activity. A
 * search made in the result screen also lands in the search screen's history list.
 */
package com.priralor.cementask.question

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.db.SearchWordDataSource
import com.priralor.cementask.ui.MainActivity
import com.priralor.cementask.ui.search.SearchActivity
import com.priralor.cementask.ui.search.SearchResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SearchTest : ServiceTest() {

    private fun Activity.search(word: String) = findViewById<EditText>(R.id.etSearch).run {
        setText(word)
        onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun searchSavesWordsAndShowsResults() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.navigation_question).performClick()
        waitUntil { main.supportFragmentManager.findFragmentByTag("questionsFragment") != null }
        main.findViewById<View>(R.id.btnSearch).performClick()
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val history = search.findViewById<RecyclerView>(R.id.rvHistory)

        // An empty word starts nothing.
        search.search("")
        assertNull(shadowOf(search).nextStartedActivity)
        search.search("水泥")
        search.search("混凝土")
        // The history lists the newest word first.
        waitUntil { history.adapter!!.itemCount == 2 }
        assertEquals(listOf("混凝土", "水泥"), (0..1).map { rowText(history, it, R.id.tvKeyword) })
        // Each non-empty search started a result screen carrying its word.
        val opened = shadowOf(search).nextStartedActivity
        assertEquals(SearchResultActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf("混凝土", "水泥"), listOf(opened, shadowOf(search).nextStartedActivity).map { it.getStringExtra("keyword") })

        val result = Robolectric.buildActivity(SearchResultActivity::class.java, opened).setup().get()
        val rv = result.findViewById<RecyclerView>(R.id.rvResult)
        // Four items: the three matching titles checked below plus one more.
        waitUntil { rv.adapter!!.itemCount == 4 }
        assertEquals(listOf("加气砖墙面开裂怎么处理？", "冬季施工混凝土如何防冻？", "C30混凝土配合比怎么设计？"),
                (0..2).map { rowText(rv, it, R.id.tv_title) })

        result.search("钢化玻璃")
        waitUntil { result.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        assertEquals(View.GONE, rv.visibility)
        // The result screen's search also went into the history, raising it to three words.
        waitUntil { history.adapter!!.itemCount == 3 }

        // Clearing empties both the list and the stored words.
        search.findViewById<View>(R.id.btnClear).performClick()
        waitUntil { history.adapter!!.itemCount == 0 }
        assertEquals(emptyList<String>(), SearchWordDataSource.getInstance(app).getSearchWords().blockingFirst())
        offline("SearchResultActivity") { result.search("水泥") }
    }

    @Test
    fun searchWordsKeepOneRowPerWordNewest20First() {
        val words = SearchWordDataSource.getInstance(app)
        for (i in 1..22) words.saveSearchWord("词$i")
        words.saveSearchWord("词2")
        // Twenty-two saves plus re-saving 词2 give 20 entries: 词2 moves to the front without a
        // duplicate, and the two oldest left, 词1 and 词3, drop out.
        assertEquals(listOf("词2") + (22 downTo 4).map { "词$it" }, words.getSearchWords().blockingFirst())
        words.deleteAll()
        assertEquals(emptyList<String>(), words.getSearchWords().blockingFirst())
    }

    @Test
    fun loadMoreAfterNewSearchPagesTheNewKeyword() {
        login()
        for (i in 1..12) ask("钢筋锈蚀$i", 1)
        for (i in 1..8) ask("水泥怎么存放$i", 5)
        val result = Robolectric.buildActivity(SearchResultActivity::class.java,
                Intent(app, SearchResultActivity::class.java).putExtra("keyword", "怎么")).setup().get()
        val rv = result.findViewById<RecyclerView>(R.id.rvResult)
        // Under "怎么" the first page fills, giving 11 items.
        waitUntil { rv.adapter!!.itemCount == 11 }
        result.search("钢筋")
        // Loading more must use the new keyword: 13 items are the twelve 钢筋 questions plus one,
        // with the oldest at position 11.
        waitUntil { rowText(rv, 0, R.id.tv_title) == "钢筋锈蚀12" }
        rv.scrollToPosition(10)
        waitUntil { rv.adapter!!.itemCount > 11 }
        assertEquals(13, rv.adapter!!.itemCount)
        assertEquals("钢筋锈蚀1", rowText(rv, 11, R.id.tv_title))
    }
}
