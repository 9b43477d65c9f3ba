/*
 * Exercises asking a question end to end. The first test fills in the ask screen, rejects a short
 * title, adds a picked image, hides the author, sets a reward and injects an invite result. It
 * then picks a category on the next screen and reads the saved question, the remaining credit and
 * an invitee's messages back from the service. The second test drives the invite screen itself and
 * checks that checked experts survive tab switches and paging. It also checks that they come back,
 * in order, to the ask screen as a Parcelable array under INVITE_RESULT.
 */
package com.priralor.cementask.ask

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.TextView
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.api.UserService
import com.priralor.cementask.bean.User
import com.priralor.cementask.ui.ask.AskInviteActivity
import com.priralor.cementask.ui.ask.AskQuestionActivity
import com.priralor.cementask.ui.ask.QuestionCategoryActivity
import com.priralor.cementask.ui.question.QuestionDetailActivity
import kotlinx.android.synthetic.main.activity_ask_invite.*
import kotlinx.android.synthetic.main.activity_ask_question.btnAddImg
import kotlinx.android.synthetic.main.activity_ask_question.btnInvite
import kotlinx.android.synthetic.main.activity_ask_question.btnNext
import kotlinx.android.synthetic.main.activity_ask_question.btnReward
import kotlinx.android.synthetic.main.activity_ask_question.etDescription
import kotlinx.android.synthetic.main.activity_ask_question.etTitle
import kotlinx.android.synthetic.main.activity_ask_question.switchHide
import kotlinx.android.synthetic.main.activity_ask_question.tvCredit
import kotlinx.android.synthetic.main.activity_ask_question.tvInvite
import kotlinx.android.synthetic.main.activity_question_category.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class AskQuestionTest : ServiceTest() {

    /**
     * Returns null for rows not yet laid out, which is what the waits below poll on.
     */
    private fun RecyclerView.row(pos: Int) = findViewHolderForAdapterPosition(pos)?.itemView

    @Test
    fun askWithImageHiddenRewardAndInvitesThenPickCategory() {
        login()
        val ask = Robolectric.buildActivity(AskQuestionActivity::class.java).setup().get()
        ask.etTitle.setText("强度低")
        ask.etDescription.setText("新进水泥强度偏低")
        // "强度低" is too short a title, so the screen toasts and starts no activity, and the
        // category step stays closed.
        ask.btnNext.performClick()
        assertEquals("标题字数太少", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(ask).nextStartedActivity)
        ask.etTitle.setText("水泥强度不够怎么办")

        // The add-image button opens the system picker, which pickImage answers. The wait lasts
        // until the picked image shows as an img tag in the rich text; the saved description later
        // holds an http URL for it.
        ask.btnAddImg.performClick()
        pickImage(ask)
        waitUntil { ask.etDescription.richText.contains("<img src=") }
        // Hides the author: the saved question later reports author uid 0.
        ask.switchHide.isChecked = true

        ask.btnReward.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val etCredit = dialog.findViewById<EditText>(R.id.etCredit)!!
        // The tip fills in asynchronously with the available credit, 100. An entry of 500 exceeds
        // it, so the dialog toasts and clears the field, while 30 is accepted and shown on the ask
        // screen.
        waitUntil { dialog.findViewById<TextView>(R.id.tvTip)!!.text.contains("100") }
        etCredit.setText("500")
        assertEquals("可用积分不足", ShadowToast.getTextOfLatestToast())
        assertEquals("", etCredit.text.toString())
        etCredit.setText("30")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ask.tvCredit.text.toString() == "30" }

        ask.btnInvite.performClick()
        val invite = shadowOf(ask).nextStartedActivityForResult.intent
        // Fetches users 1 and 3 and hands them back as if chosen on the invite screen, so this
        // test never builds that screen.
        val experts = listOf(1, 3).map { UserService.IMPL.getUserInfo(it).blockingFirst().data!! }
        shadowOf(ask).receiveResult(invite, Activity.RESULT_OK, Intent().putExtra("INVITE_RESULT", experts.toTypedArray()))

        ask.btnNext.performClick()
        val cat = Robolectric.buildActivity(QuestionCategoryActivity::class.java, shadowOf(ask).nextStartedActivity).setup().get()
        waitUntil { cat.rvCategories.row(1) != null }
        cat.rvCategories.row(1)!!.performClick()
        cat.btnSubmit.performClick()
        // Submitting finishes both the category screen and the ask screen, then opens the new
        // question's detail with its id under qid.
        waitUntil { cat.isFinishing }
        assertTrue(ask.isFinishing)
        val opened = shadowOf(cat).nextStartedActivity
        assertEquals(QuestionDetailActivity::class.java.name, opened.component!!.className)
        val qid = opened.getIntExtra("qid", 0)

        // The first entry of the newest list is the question just saved.
        val q = JSONObject(call("act=question&op=list&cid=newest&page=1")).getJSONArray("data").getJSONObject(0)
        assertEquals(qid, q.getInt("id"))
        assertEquals("水泥强度不够怎么办", q.getString("title"))
        assertTrue(q.getString("description").contains("<img src=\"http"))
        assertEquals(30, q.getInt("reward"))
        assertEquals(0, q.getJSONObject("author").getInt("uid"))
        // The reward is taken from the credit: 100 − 30 leaves 70.
        assertEquals(70, JSONObject(call("act=user&op=credit")).getInt("data"))
        // Signs in with another phone and expects a message whose docid is the new question's id.
        login("13900000003")
        assertTrue(call("act=message&op=list").contains("\"docid\":$qid,"))
    }

    @Test
    fun inviteCheckedExpertsFromFollowingsAndCategoryBackToAsk() {
        (1..4).forEach { login("1370000000$it") }
        login()
        (1..11).forEach { UserService.IMPL.followUser(it).blockingFirst() }
        val ask = Robolectric.buildActivity(AskQuestionActivity::class.java).setup().get()
        ask.btnInvite.performClick()
        val request = shadowOf(ask).nextStartedActivityForResult
        val inv = Robolectric.buildActivity(AskInviteActivity::class.java, request.intent).setup().get()
        // There are six tabs: the first, "关注", lists the followed users and the second is "水泥".
        waitUntil { inv.tabLayout.tabCount == 6 && inv.rvExperts.adapter!!.itemCount == 11 && inv.rvExperts.row(0) != null }
        assertEquals("关注", inv.tabLayout.getTabAt(0)!!.text)
        assertEquals("水泥", inv.tabLayout.getTabAt(1)!!.text)
        inv.rvExperts.row(0)!!.performClick()
        // Scrolling to the last row makes the list grow from 11 to 12.
        inv.rvExperts.scrollToPosition(10)
        waitUntil { inv.rvExperts.adapter!!.itemCount == 12 }

        inv.tabLayout.getTabAt(1)!!.select()
        waitUntil { inv.rvExperts.adapter!!.itemCount == 3 && inv.rvExperts.row(1) != null }
        // Row 0 on this tab shows as checked without being tapped here, so the check made on the
        // first tab carries over.
        assertTrue(inv.rvExperts.row(0)!!.findViewById<CheckedTextView>(R.id.btnCheck).isChecked)
        inv.rvExperts.row(1)!!.performClick()
        // Flipping tabs back and forth and then paging the following list again must keep both
        // checks. The result then holds exactly the two checked users, 王工 then 陈工.
        inv.tabLayout.getTabAt(0)!!.select()
        inv.tabLayout.getTabAt(1)!!.select()
        inv.tabLayout.getTabAt(0)!!.select()
        waitUntil { inv.rvExperts.adapter!!.itemCount == 11 }
        inv.rvExperts.scrollToPosition(10)
        waitUntil { inv.rvExperts.adapter!!.itemCount == 12 }
        inv.btnYes.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(inv).resultCode)
        val result = shadowOf(inv).resultIntent
        assertEquals(listOf("王工", "陈工"), result.getParcelableArrayExtra("INVITE_RESULT").map { (it as User).username })

        // Feeding that result back makes the ask screen show the invite label and list the
        // invitees, with 陈工 second.
        shadowOf(ask).receiveResult(request.intent, Activity.RESULT_OK, result)
        assertEquals(View.VISIBLE, ask.tvInvite.visibility)
        val invited = ask.findViewById<RecyclerView>(R.id.rvExperts)
        waitUntil { invited.row(1) != null }
        assertEquals("陈工", invited.row(1)!!.findViewById<TextView>(R.id.tvUsername).text.toString())
    }
}
