/*
 * Builds a message box from real backend activity. The default account posts a public and a
 * private question, a second account answers both, and the default account opens
 * MessageBoxActivity. The test checks the unread marks and that each row opens the screen for its
 * question type. It also checks that a refresh clears the marks, that long-press delete removes
 * messages on the server, and that an empty list shows the empty view.
 */
package com.priralor.cementask.user

import android.support.v7.widget.RecyclerView
import android.view.View
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.api.AnswerService
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.ui.expert.ExpertQuestionActivity
import com.priralor.cementask.ui.question.QuestionDetailActivity
import com.priralor.cementask.ui.user.MessageBoxActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessageBoxTest : ServiceTest() {

    @Test
    fun messagesMarkedOpenByTypeDeleteRefreshAndEmpty() {
        login()
        // data is the new question id, later matched against the qid each message row opens.
        val qa = QuestionService.IMPL.saveQuestion("公开的问题", "说明", 0, 0, "", 1).blockingFirst().data!!
        val qp = QuestionService.IMPL.saveQuestion("咨询王工", "说明", 0, 0, "", 0, 1, "private").blockingFirst().data!!
        // The answers come from another account so that the asker receives messages.
        login("13900000001")
        AnswerService.IMPL.saveTextAnswer(qa, "公开回答").blockingFirst()
        AnswerService.IMPL.saveTextAnswer(qp, "专家回答").blockingFirst()
        login()

        val a = Robolectric.buildActivity(MessageBoxActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvMessages)
        fun row(i: Int) = rv.findViewHolderForAdapterPosition(i)?.itemView
        fun mark(i: Int) = row(i)?.findViewById<View>(R.id.tvMark)?.visibility
        // Waiting for row 1 ensures both messages are bound before counting.
        waitUntil { row(1) != null }
        assertEquals(2, rv.adapter!!.itemCount)
        // The private question's message, answered last, sits at position 0 ahead of the public
        // one.
        assertEquals(View.VISIBLE, mark(0))
        assertEquals(View.VISIBLE, mark(1))

        row(0)!!.performClick()
        var opened = shadowOf(a).nextStartedActivity
        assertEquals(ExpertQuestionActivity::class.java.name, opened.component!!.className)
        assertEquals(qp, opened.getIntExtra("qid", 0))
        row(1)!!.performClick()
        opened = shadowOf(a).nextStartedActivity
        assertEquals(QuestionDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(qa, opened.getIntExtra("qid", 0))

        pull(a.findViewById(R.id.swipeRefresh))
        // Opening a row does not hide its mark at once; only a reload shows both as read.
        waitUntil { mark(0) == View.GONE && mark(1) == View.GONE }

        row(0)!!.performLongClick()
        // The delete action lives in a popup window tracked by the application shadow, not the
        // activity.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.tvDelete).performClick()
        waitUntil { rv.adapter!!.itemCount == 1 }
        // The raw list call confirms the delete also reached the server.
        assertFalse(call("act=message&op=list").contains("咨询王工"))
        row(0)!!.performLongClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.tvDelete).performClick()
        waitUntil { rv.adapter!!.itemCount == 0 }
        pull(a.findViewById(R.id.swipeRefresh))
        waitUntil { a.findViewById<View>(R.id.emptyView).visibility == View.VISIBLE }
        // With nothing left, the empty view replaces the refresh layout.
        assertEquals(View.GONE, a.findViewById<View>(R.id.swipeRefresh).visibility)
    }
}
