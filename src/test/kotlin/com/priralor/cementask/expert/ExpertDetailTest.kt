/*
 * Tests the expert detail page and the consult screen it leads to. Each detail page is built from
 * user info fetched through the API and put in the intent under "expert". The tests cover the ask
 * button for a guest and for a signed-in user, the profile fields and the paged consult questions.
 * They also cover a follow toggle that a fresh page reads back, a consult that saves a question
 * with an uploaded image and refreshes the page's count, and reaching a consult from a user
 * profile. Results are confirmed by calling the service.
 */
package com.priralor.cementask.expert

import android.content.Intent
import android.view.View
import com.google.gson.JsonParser
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.api.UserService
import com.priralor.cementask.ui.expert.ConsultExpertActivity
import com.priralor.cementask.ui.expert.ExpertDetailActivity
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.ui.user.UserInfoActivity
import kotlinx.android.synthetic.main.activity_consult_expert.*
import kotlinx.android.synthetic.main.activity_expert_detail.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@Config(qualifiers = "w360dp-h1280dp")
class ExpertDetailTest : ServiceTest() {

    /**
     * Returns the controller without setting it up, so a caller can keep it and later deliver a
     * new intent to the same activity.
     */
    private fun detail(uid: Int) = Robolectric.buildActivity(ExpertDetailActivity::class.java,
            Intent(app, ExpertDetailActivity::class.java)
                    .putExtra("expert", UserService.IMPL.getUserInfo(uid).blockingFirst().data))

    /**
     * Reads page 1 of the questions put to an expert straight from the service, as JSON objects.
     */
    private fun consults(expert: Int) = JsonParser.parseString(call("act=expert&op=questionlist&expertid=$expert&page=1"))
            .asJsonObject["data"].asJsonArray.map { it.asJsonObject }

    private fun checkFollowed(uid: Int) = UserService.IMPL.checkFollowed(uid).blockingFirst().data

    @Test
    fun expertPageFollowsPagesQuestionsAndConsults() {
        login()
        // Saves eleven private questions with the same arguments; the expert 1 page then counts 11
        // of them.
        for (n in 1..11) QuestionService.IMPL.saveQuestion("咨询王工第${n}个问题", "说明", 0, 0, "", 0, 1, "private").blockingFirst()
        val uid = app.uid
        // A uid of 0 means signed out, so the ask button sends the guest to login. After the uid
        // is restored, the same page opens the consult screen instead.
        app.saveUid(0)
        val guest = detail(1).setup().get()
        guest.btnAsk.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)

        app.saveUid(uid)
        guest.btnAsk.performClick()
        assertEquals(ConsultExpertActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)
        val page = detail(1).setup().get()
        assertEquals("王工", page.tvUsername.text.toString())
        assertEquals("华建水泥集团", page.tvCompany.text.toString())
        waitUntil { page.rvQuestions.adapter!!.itemCount == 11 }
        assertEquals("咨询11条", page.tvQuestions.text.toString())
        // Scrolling to the eleventh row makes the list grow from 11 to 12.
        page.rvQuestions.scrollToPosition(10)
        waitUntil { page.rvQuestions.adapter!!.itemCount == 12 }

        page.btnFollow.performClick()
        // The tag turns true once the follow call returns. A fresh page for the same expert reads
        // the followed state back as true, and tapping there unfollows.
        waitUntil { page.btnFollow.tag == true }
        assertEquals(1, checkFollowed(1))
        val again = detail(1).setup().get()
        waitUntil { again.btnFollow.tag == true }
        again.btnFollow.performClick()
        waitUntil { again.btnFollow.tag == false }
        assertEquals(0, checkFollowed(1))

        again.btnAsk.performClick()
        val consult = shadowOf(again).nextStartedActivity
        assertEquals(ConsultExpertActivity::class.java.name, consult.component!!.className)
        // The consult intent carries the expert's id under expertId.
        assertEquals(1, consult.getIntExtra("expertId", 0))
    }

    @Test
    fun consultSavesAPrivateQuestionWithImage() {
        login()
        val controller = detail(2).setup()
        val page = controller.get()
        // Expert 2 starts with no consult questions.
        waitUntil { page.tvQuestions.text == "咨询0条" }
        page.btnAsk.performClick()
        val consult = Robolectric.buildActivity(ConsultExpertActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        // An empty title is refused with a toast, and nothing finishes.
        consult.btnSubmit.performClick()
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast())

        consult.etTitle.setText("混凝土试块强度不够")
        consult.etDescription.setText("28天强度只有设计值的八成")
        consult.btnAddImg.performClick()
        pickImage(consult)
        waitUntil { consult.etDescription.richText.contains("<img src=") }
        consult.btnSubmit.performClick()
        waitUntil { consult.isFinishing }

        val back = shadowOf(consult).nextStartedActivity
        assertEquals(ExpertDetailActivity::class.java.name, back.component!!.className)
        val saved = consults(2).single()
        assertEquals("混凝土试块强度不够", saved["title"].asString)
        // The picked image is uploaded, and the description keeps its URL under the service's
        // /files/ path.
        assertTrue(saved["description"].asString.contains("<img src=\"${server.baseUrl()}/files/"))
        // Delivering the back intent to the page that is still open makes it reload, so its count
        // goes from 0 to 1.
        controller.newIntent(back)
        waitUntil { page.tvQuestions.text == "咨询1条" }
    }

    @Test
    fun consultFromAProfileEndsOnTheExpertsPage() {
        login()
        // The ask button on user 3's profile shows only once the profile has loaded. The consult
        // then finishes into the detail page of 张总工.
        val info = Robolectric.buildActivity(UserInfoActivity::class.java, Intent(app, UserInfoActivity::class.java).putExtra("uid", 3)).setup().get()
        val btnAsk = info.findViewById<View>(R.id.btnAsk)
        waitUntil { btnAsk.visibility == View.VISIBLE }
        btnAsk.performClick()
        val consult = Robolectric.buildActivity(ConsultExpertActivity::class.java, shadowOf(info).nextStartedActivity).setup().get()
        consult.etTitle.setText("施工缝怎么处理")
        consult.etDescription.setText("墙体浇筑中断了一天")
        consult.btnSubmit.performClick()
        waitUntil { consult.isFinishing }
        val page = Robolectric.buildActivity(ExpertDetailActivity::class.java, shadowOf(consult).nextStartedActivity).setup().get()
        assertEquals("张总工", page.tvUsername.text.toString())
        waitUntil { page.tvQuestions.text == "咨询1条" }
    }
}
