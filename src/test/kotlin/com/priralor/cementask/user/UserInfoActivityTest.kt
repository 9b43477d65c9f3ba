/*
 * Drives the user profile screen under Robolectric after logging in. A missing uid or the
 * signed-in user's own uid makes the screen close itself, while another user's uid loads that
 * user's profile. The test waits for the username to arrive, then checks which buttons show for a
 * user whose ask button is hidden and for one whose ask button shows. For the second user it
 * clicks each entry and reads the intent recorded by the activity's shadow to check the target
 * screen and its extras. It then feeds the invite intent back into AskQuestionActivity to check
 * that the invited user is listed there.
 */
package com.priralor.cementask.user

import android.content.Intent
import android.view.View
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.bean.User
import com.priralor.cementask.ui.ask.AskQuestionActivity
import com.priralor.cementask.ui.expert.ConsultExpertActivity
import com.priralor.cementask.ui.expert.ExpertDetailActivity
import com.priralor.cementask.ui.user.UserAnswersActivity
import com.priralor.cementask.ui.user.UserFollowingsActivity
import com.priralor.cementask.ui.user.UserInfoActivity
import com.priralor.cementask.ui.user.UserQuestionsActivity
import kotlinx.android.synthetic.main.activity_ask_question.rvExperts
import kotlinx.android.synthetic.main.activity_ask_question.tvInvite
import kotlinx.android.synthetic.main.activity_user_info.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UserInfoActivityTest : ServiceTest() {
    /**
     * Builds the activity and runs it through create, start and resume. The uid extra is put only
     * when it is non-null, so open(null) gives an intent with no uid at all.
     */
    private fun open(uid: Int?) = Robolectric.buildActivity(UserInfoActivity::class.java,
            Intent(app, UserInfoActivity::class.java).apply { uid?.let { putExtra("uid", it) } }).setup().get()

    @Test
    fun showsAnotherUserWithEntriesInviteAndConsult() {
        val myUid = login("13900000005")
        // Both cases are asserted right after setup returns, so the activity must finish itself
        // during setup, not after some later load.
        assertTrue(open(null).isFinishing)
        assertTrue(open(myUid).isFinishing)

        val plain = open(6)
        // The profile fields fill in asynchronously, so the test waits for the name before it
        // reads any other field.
        waitUntil { plain.tvUsername.text.toString() == "赵师傅" }
        assertEquals(View.GONE, plain.btnAsk.visibility)
        assertEquals(View.VISIBLE, plain.btnInvite.visibility)

        val info = open(2)
        waitUntil { info.tvUsername.text.toString() == "李教授" }
        assertEquals("擅长领域：混凝土、施工", info.tvCategory.text.toString())
        assertEquals("640积分", info.tvCredit.text.toString())
        assertEquals(listOf("0", "1"), listOf(info.tvQuestions, info.tvAnswers).map { it.text.toString() })
        assertEquals(View.VISIBLE, info.btnAsk.visibility)

        // nextStartedActivity removes and returns the oldest recorded intent. Each click must
        // therefore be read before the next click, or a later assertion would see an earlier
        // intent.
        for ((entry, screen) in listOf(info.questionsView to UserQuestionsActivity::class.java,
                info.answersView to UserAnswersActivity::class.java, info.followingsView to UserFollowingsActivity::class.java)) {
            entry.performClick()
            val started = shadowOf(info).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            assertEquals(2, started.getIntExtra("uid", 0))
        }
        info.expertView.performClick()
        val expert = shadowOf(info).nextStartedActivity
        assertEquals(ExpertDetailActivity::class.java.name, expert.component!!.className)
        assertEquals(2, expert.getParcelableExtra<User>("expert").uid)

        info.btnInvite.performClick()
        val invite = shadowOf(info).nextStartedActivity
        assertEquals(AskQuestionActivity::class.java.name, invite.component!!.className)
        assertEquals(2, invite.getParcelableExtra<User>("inviteUser").uid)
        // Starts the ask screen with the exact intent the invite click produced. The inviteUser
        // extra it carries should make the invite label visible and leave exactly one row in the
        // expert list.
        val ask = Robolectric.buildActivity(AskQuestionActivity::class.java, invite).setup().get()
        assertEquals(View.VISIBLE, ask.tvInvite.visibility)
        assertEquals(1, ask.rvExperts.adapter!!.itemCount)

        info.btnAsk.performClick()
        val consult = shadowOf(info).nextStartedActivity
        assertEquals(ConsultExpertActivity::class.java.name, consult.component!!.className)
        assertEquals(2, consult.getIntExtra("expertId", 0))
    }
}
