/*
 * Checks the "me" tab of MainActivity. While logged out, the member fragment shows a placeholder
 * name and its entries open login. After logging in and following two users, pausing and resuming
 * reloads the profile, counts and expert row. Each entry then opens its screen, passing the user
 * along where a user extra is used.
 */
package com.priralor.cementask.user

import android.view.View
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.bean.User
import com.priralor.cementask.ui.MainActivity
import com.priralor.cementask.ui.expert.ExpertDetailActivity
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.ui.setting.SettingActivity
import com.priralor.cementask.ui.user.MyInfoActivity
import com.priralor.cementask.ui.user.UserAnswersActivity
import com.priralor.cementask.ui.user.UserFollowingsActivity
import com.priralor.cementask.ui.user.UserQuestionsActivity
import kotlinx.android.synthetic.main.fragment_member.view.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MemberFragmentTest : ServiceTest() {
    @Test
    fun meTabPromptsLoginThenShowsProfileAndEntries() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<View>(R.id.navigation_me).performClick()
        var v: View? = null
        // The fragment's view exists only after the tab switch has been committed, so the lookup
        // is retried inside the wait.
        waitUntil { v = main.supportFragmentManager.findFragmentByTag("memberFragment")?.view; v != null }
        val me = v!!
        assertEquals("未登录", me.tvUsername.text.toString())
        for (entry in listOf(me.avatarView, me.questionsView, me.followingsView)) {
            entry.performClick()
            assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }

        // login returns the uid, checked to be 1 for this account.
        assertEquals(1, login("13900000001"))
        call("act=user&op=follow&uid=5")
        call("act=user&op=follow&uid=6")
        // Pausing then resuming makes the fragment reload, picking up the login and the two
        // follows.
        controller.pause().resume()
        waitUntil { me.tvUsername.text.toString() == "王工" }
        assertEquals("860积分", me.tvCredit.text.toString())
        // The followings count of 2 comes from the two follow calls above.
        assertEquals(listOf("0", "1", "2"), listOf(me.tvQuestions, me.tvAnswers, me.tvFollowings).map { it.text.toString() })
        assertEquals(View.VISIBLE, me.expertView.visibility)

        for ((entry, screen) in listOf(me.avatarView to MyInfoActivity::class.java,
                me.questionsView to UserQuestionsActivity::class.java, me.answersView to UserAnswersActivity::class.java,
                me.followingsView to UserFollowingsActivity::class.java, me.expertView to ExpertDetailActivity::class.java,
                me.btnSetting to SettingActivity::class.java)) {
            entry.performClick()
            // Each started intent is consumed here; when it carries a parcelled User under "user"
            // or "expert", that user must have the logged-in name.
            val started = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            (started.getParcelableExtra<User>("user") ?: started.getParcelableExtra<User>("expert"))
                    ?.let { assertEquals("王工", it.username) }
        }
    }
}
