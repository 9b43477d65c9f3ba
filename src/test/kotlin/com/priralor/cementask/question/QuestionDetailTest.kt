/*
 * Covers the question detail screen and the answer and reply screens opened from it: answer
 * loading, the folded question HTML, following, adopting, and posting a reply with an image.
 * detail() returns the Robolectric controller so a test can later deliver newIntent to the same
 * activity, and followed() checks follow state on the server, not just the button. Screen hops are
 * read from the queued started intents and then built by hand.
 */
package com.priralor.cementask.question

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.api.AnswerService
import com.priralor.cementask.ui.answer.AnswerActivity
import com.priralor.cementask.ui.answer.ReplyActivity
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.ui.question.QuestionDetailActivity
import kotlinx.android.synthetic.main.activity_answer.btnAdopt
import kotlinx.android.synthetic.main.activity_answer.btnFollow
import kotlinx.android.synthetic.main.activity_answer.tvTitle
import kotlinx.android.synthetic.main.activity_answer.tvUsername
import kotlinx.android.synthetic.main.activity_answer.webView as answerWeb
import kotlinx.android.synthetic.main.activity_question_detail.btn_follow
import kotlinx.android.synthetic.main.activity_question_detail.floatingActionButton
import kotlinx.android.synthetic.main.activity_question_detail.rv_answers
import kotlinx.android.synthetic.main.activity_question_detail.tv_title
import kotlinx.android.synthetic.main.activity_question_detail.tv_views
import kotlinx.android.synthetic.main.activity_question_detail.webView
import kotlinx.android.synthetic.main.activity_reply.btnAddImg
import kotlinx.android.synthetic.main.activity_reply.btnSubmit
import kotlinx.android.synthetic.main.activity_reply.etContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class QuestionDetailTest : ServiceTest() {

    /**
     * setup() runs the activity's full start-up with the qid extra.
     */
    private fun detail(qid: Int) = Robolectric.buildActivity(QuestionDetailActivity::class.java,
            Intent(app, QuestionDetailActivity::class.java).putExtra("qid", qid)).setup()

    /**
     * row() binds the row before the click; reading nextStartedActivity consumes that intent.
     */
    private fun openAnswer(detail: Activity, rv: RecyclerView, pos: Int): Intent {
        row(rv, pos).performClick()
        return shadowOf(detail).nextStartedActivity
    }

    /**
     * True when the server's checkFollowed reply for [uid] has data 1.
     */
    private fun followed(uid: Int) = call("act=user&op=checkFollowed&uid=$uid").contains("\"data\":1")

    @Test
    fun questionDetailFoldsPagesAnswersFollowsAndOpensScreens() {
        login()
        for (i in 1..11) AnswerService.IMPL.saveTextAnswer(3, "补充回答$i").blockingFirst()
        val detail = detail(3).get()
        val rv = detail.rv_answers
        // 13 items are the eleven new answers, the one answer question 3 already had and the
        // footer that footerText reads, all arriving without any scrolling.
        waitUntil { rv.adapter!!.itemCount == 13 }
        assertEquals("没有更多了", footerText(rv))
        assertEquals("冬季施工混凝土如何防冻？", detail.tv_title.text.toString())
        // The body is loaded as HTML holding a short excerpt with an expand link and the full
        // content.
        val html = shadowOf(detail.webView).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("<div class=\"excerpt\">北方工地"))
        assertTrue(html.contains("...<a href=\"#\" onclick=\"javascript:showdiv();\">展开全文</a>"))
        assertTrue(html.contains("<div class=\"content\">北方工地") && html.contains("防止出现冻害和强度不足。"))

        detail.btn_follow.performClick()
        // The button's tag holds the follow state; uid 7 is the account it follows and unfollows
        // here.
        waitUntil { detail.btn_follow.tag == true }
        assertTrue(followed(7))
        detail.btn_follow.performClick()
        waitUntil { detail.btn_follow.tag == false }
        assertFalse(followed(7))

        val answer = openAnswer(detail, rv, 0)
        assertEquals(AnswerActivity::class.java.name, answer.component!!.className)
        assertEquals(4, answer.getIntExtra("id", 0))
        // The default account did not ask question 3, so no adopt button is offered.
        assertFalse(answer.getBooleanExtra("showAdoptBtn", true))

        detail.floatingActionButton.performClick()
        val reply = shadowOf(detail).nextStartedActivity
        assertEquals(ReplyActivity::class.java.name, reply.component!!.className)
        assertEquals(3, reply.getIntExtra("qid", 0))
        // Once logged out, the same button opens the login screen instead of the reply screen.
        app.saveUid(0)
        detail.floatingActionButton.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
    }

    @Test
    fun askerAdoptsAnswerAndFollowsItsAuthor() {
        // This account opens question 2 and is offered the adopt button on its answer.
        login("13900000006")
        val detail = detail(2).get()
        val rv = detail.rv_answers
        waitUntil { rv.adapter!!.itemCount == 2 }
        val intent = openAnswer(detail, rv, 0)
        assertTrue(intent.getBooleanExtra("showAdoptBtn", false))
        val answer = Robolectric.buildActivity(AnswerActivity::class.java, intent).setup().get()
        waitUntil { answer.tvTitle.text.toString() == "C30混凝土配合比怎么设计？" }
        assertEquals("李教授", answer.tvUsername.text.toString())
        assertTrue(shadowOf(answer.answerWeb).lastLoadDataWithBaseURL.data.contains("参考：水泥360"))

        answer.btnFollow.performClick()
        waitUntil { answer.btnFollow.tag == true }
        assertTrue(followed(2))
        answer.btnFollow.performClick()
        waitUntil { answer.btnFollow.tag == false }
        assertFalse(followed(2))

        // Adopting hides the button and, on the server, marks the question solved and raises the
        // author's credit.
        answer.btnAdopt.performClick()
        waitUntil { answer.btnAdopt.visibility == View.GONE }
        assertEquals("已采纳", ShadowToast.getTextOfLatestToast())
        assertTrue(call("act=question&op=detail&id=2").contains("\"solved\":true"))
        assertTrue(call("act=user&op=userinfo&uid=2").contains("\"credit\":660"))
        // The detail screen behind refreshes: views read 2 and the first row shows the adopted
        // mark.
        waitUntil { detail.tv_views.text == "2浏览" && row(rv, 0).findViewById<View>(R.id.iv_adopted).visibility == View.VISIBLE }
        // Once solved, the answer no longer offers adoption.
        assertFalse(openAnswer(detail, rv, 0).getBooleanExtra("showAdoptBtn", true))

        answer.tvTitle.performClick()
        val question = shadowOf(answer).nextStartedActivity
        assertEquals(QuestionDetailActivity::class.java.name, question.component!!.className)
        assertEquals(2, question.getIntExtra("qid", 0))
        // A detail screen on question 3 gets the intent for question 2 through newIntent; it must
        // reload, and its reply button must then use the new qid.
        val other = detail(3)
        waitUntil { other.get().tv_title.text.toString() == "冬季施工混凝土如何防冻？" }
        other.newIntent(question)
        waitUntil { other.get().tv_title.text.toString() == "C30混凝土配合比怎么设计？" }
        other.get().floatingActionButton.performClick()
        assertEquals(2, shadowOf(other.get()).nextStartedActivity.getIntExtra("qid", 0))

        // A hidden question's asker is offered the adopt too.
        login("13900000001")
        // Another account answers question 4 before the viewing account logs in.
        AnswerService.IMPL.saveTextAnswer(4, "先铲除空鼓部位，挂网后重新抹灰").blockingFirst()
        login("13900000005")
        val hidden = detail(4).get()
        waitUntil { hidden.rv_answers.adapter!!.itemCount == 2 }
        assertTrue(openAnswer(hidden, hidden.rv_answers, 0).getBooleanExtra("showAdoptBtn", false))
    }

    @Test
    fun publicReplyWithImageShowsBackOnTheQuestion() {
        login()
        val controller = detail(1)
        val detail = controller.get()
        waitUntil { detail.rv_answers.adapter!!.itemCount == 3 }
        // showPublicReply starts ReplyActivity for question 1, and that intent builds the reply
        // screen.
        ReplyActivity.showPublicReply(detail, 1)
        val reply = Robolectric.buildActivity(ReplyActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        reply.btnSubmit.performClick()
        assertEquals("回答内容不能为空", ShadowToast.getTextOfLatestToast())

        reply.etContent.setText("先复检凝结时间&强度")
        // The text is 10 characters long, so the cursor sits at its end and the image goes after
        // it.
        reply.etContent.setSelection(10)
        reply.btnAddImg.performClick()
        pickImage(reply)
        waitUntil { reply.etContent.richText.contains("<img") }
        reply.btnSubmit.performClick()
        waitUntil { reply.isFinishing }

        val back = shadowOf(reply).nextStartedActivity
        // The reply reopens the detail screen with clear-top and single-top; the test hands that
        // intent to the existing activity through newIntent, as the platform does for a single-top
        // instance already on top.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, back.flags)
        controller.newIntent(back)
        // Four items now, and the third row is the new reply, shown without its image tag.
        waitUntil { detail.rv_answers.adapter!!.itemCount == 4 }
        assertEquals("先复检凝结时间&强度", rowText(detail.rv_answers, 2, R.id.tv_content))
        // The server keeps the reply as HTML with the ampersand escaped and the img tag appended;
        // id 5 is the new answer.
        assertTrue(call("act=answer&op=detail&id=5").contains("先复检凝结时间&amp;强度<img src="))
    }
}
