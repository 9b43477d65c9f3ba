package com.priralor.cementask.ask

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.api.ArticleService
import com.priralor.cementask.ui.article.ArticleActivity
import kotlinx.android.synthetic.main.activity_article.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ArticleTest : ServiceTest() {

    /**
     * Returns null until the list has laid out a holder for pos, so callers wait on it instead of
     * asserting at once.
     */
    private fun RecyclerView.text(pos: Int) =
            findViewHolderForAdapterPosition(pos)?.itemView?.findViewById<TextView>(R.id.tvContent)?.text?.toString()

    @Test
    fun articleWithPagedCommentsPostAndFollow() {
        login()
        repeat(9) { ArticleService.IMPL.postComment(1, "评论$it").blockingFirst() }
        val a = Robolectric.buildActivity(ArticleActivity::class.java,
                Intent(app, ArticleActivity::class.java).putExtra("articleId", 1)).setup().get()
        // The count of 12 includes the nine comments just posted. Waiting on the count as well as
        // the title makes sure the comments have arrived, not only the article.
        waitUntil { a.tvTitle.text == "水泥进场检验要点" && a.rvComments.adapter!!.itemCount == 12 }
        assertEquals("王工", a.tvUsername.text.toString())
        waitUntil { a.rvComments.text(10) != null }
        // The list is newest first: the last posted comment, 评论8, sits at position 0, while
        // position 10 holds a comment this test did not post.
        assertEquals("评论8", a.rvComments.text(0))
        assertEquals("很实用，谢谢王工！", a.rvComments.text(10))

        // Submit stays disabled while the comment field is empty.
        assertFalse(a.btnSubmit.isEnabled)
        a.etComment.setText("新的评论")
        a.btnSubmit.performClick()
        waitUntil { a.rvComments.adapter!!.itemCount == 13 && a.rvComments.text(0) == "新的评论" }
        assertEquals("", a.etComment.text.toString())
        assertTrue(call("act=article&op=getComments&id=1&page=1").contains("新的评论"))

        a.btnFollow.performClick()
        // The follow button keeps its state in its tag, which becomes true once the follow call
        // has returned.
        waitUntil { a.btnFollow.tag == true }
        assertTrue(call("act=user&op=checkFollowed&uid=1").contains("\"data\":1"))
    }
}
