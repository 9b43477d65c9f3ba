/*
 * Tests the screen of a private question to an expert, and the reply screen. The questions are
 * seeded through the API, with the asker and the expert signed in by turns. Every MediaPlayer is
 * mocked to last 5000 ms, and the last created shadow is kept in player, so voice playback can be
 * checked state by state. The first test checks rows, append flags, play and stop of a voice
 * answer, follow for a guest and a signed-in user, the reply extra and marking the question
 * solved. The second test records, plays, deletes and submits a voice answer, then submits a text
 * answer, and reads both back from the service.
 */
package com.priralor.cementask.expert

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.google.gson.JsonParser
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.api.AnswerService
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.api.UserService
import com.priralor.cementask.ui.answer.ReplyActivity
import com.priralor.cementask.ui.expert.ExpertQuestionActivity
import com.priralor.cementask.ui.login.LoginActivity
import kotlinx.android.synthetic.main.activity_expert_question.*
import kotlinx.android.synthetic.main.activity_reply.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@Config(qualifiers = "w360dp-h1280dp")
class ExpertQuestionTest : ServiceTest() {
    /**
     * This is the shadow of the most recently created MediaPlayer, set by the create listener in
     * consultWangGong; the playback assertions read its state.
     */
    private var player: ShadowMediaPlayer? = null

    /** The asker (13800000000) puts a question to expert 1 privately; returns its id. */
    private fun consultWangGong(): Int {
        login()
        // Every media source reports a duration of 5000 ms and no preparation delay, so a voice
        // answer plays for five seconds of looper time.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        return QuestionService.IMPL.saveQuestion("水泥安定性不合格怎么办", "复检不合格", 0, 0, "", 0, 1, "private").blockingFirst().data!!
    }

    private fun open(qid: Int) = Robolectric.buildActivity(ExpertQuestionActivity::class.java,
            Intent(app, ExpertQuestionActivity::class.java).putExtra("qid", qid)).setup().get()

    private fun answers(qid: Int) = JsonParser.parseString(call("act=question&op=answerlist&qid=$qid&page=1"))
            .asJsonObject["data"].asJsonArray.map { it.asJsonObject }

    private fun shows(iv: ImageView, res: Int) = iv.drawable.constantState == app.getDrawable(res)!!.constantState

    @Test
    fun expertQuestionPlaysVoiceShowsFollowUpsAndIsSolved() {
        val qid = consultWangGong()
        login("13900000001")
        // Builds multipart text parts. The voice answer posts the question id, a length of 5 and a
        // small body named v.m4a.
        val part = { s: String -> RequestBody.create(MediaType.parse("multipart/form-data"), s) }
        AnswerService.IMPL.saveVoiceAnswer(part("$qid"), part("5"), MultipartBody.Part.createFormData("file", "v.m4a", part("voice"))).blockingFirst()
        login()
        AnswerService.IMPL.saveTextAnswer(qid, "还需要复检哪些指标？").blockingFirst()
        login("13900000001")
        AnswerService.IMPL.saveTextAnswer(qid, "再查凝结时间和强度。").blockingFirst()

        login()
        val asked = open(qid)
        // Rows 0 to 2 follow the order posted: the expert's voice answer, the asker's follow-up
        // and the expert's reply.
        waitUntil { asked.rvAnswers.childCount == 4 }
        assertEquals("水泥安定性不合格怎么办", asked.tvTitle.text.toString())
        assertEquals("王工", asked.tvUsername.text.toString())
        val rows = (0..2).map { asked.rvAnswers.getChildAt(it) }
        assertEquals("5″", texts(asked.rvAnswers, R.id.tvVoiceTime)[0])
        assertEquals("还需要复检哪些指标？", texts(asked.rvAnswers, R.id.tvContent)[1])
        // ic_ask_append marks the asker's follow-up, and ic_answer_append marks the expert's.
        assertTrue(shows(rows[1].findViewById(R.id.ivFlag), R.drawable.ic_ask_append))
        assertTrue(shows(rows[2].findViewById(R.id.ivFlag), R.drawable.ic_answer_append))
        val voice = rows[0].findViewById<ImageView>(R.id.ivVoice)
        // The first tap starts the player and shows the stop icon, and the second ends it. The
        // third restarts it, and 6 s of looper time, more than the 5000 ms duration, brings back
        // the play icon.
        voice.performClick()
        waitUntil { player?.state == State.STARTED }
        assertTrue(shows(voice, R.drawable.voice_stop))
        voice.performClick()
        assertEquals(State.END, player!!.state)
        assertTrue(shows(voice, R.drawable.voice_play))
        voice.performClick()
        waitUntil { shows(voice, R.drawable.voice_stop) }
        shadowOf(asked.mainLooper).idleFor(Duration.ofSeconds(6))
        assertTrue(shows(voice, R.drawable.voice_play))

        assertEquals(View.VISIBLE, asked.btnSolved.visibility)
        shadowOf(asked).clearNextStartedActivities()
        // Rebinds the follow-up row's holder to position 0 and taps it; no activity may start.
        val textRow = asked.rvAnswers.getChildViewHolder(rows[1])
        asked.rvAnswers.adapter!!.bindViewHolder(textRow, 0)
        textRow.itemView.performClick()
        assertNull(shadowOf(asked).nextStartedActivity)
        // As a guest, following sends the user to login. After signing in, the same page's follow
        // succeeds and the service reports expert 1 as followed.
        app.saveUid(0)
        val guest = open(qid)
        waitUntil { guest.btnFollow.tag == false }
        guest.btnFollow.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)
        login()
        guest.btnFollow.performClick()
        waitUntil { guest.btnFollow.tag == true }
        assertEquals(1, UserService.IMPL.checkFollowed(1).blockingFirst().data)
        asked.btnReply.performClick()
        val reply = shadowOf(asked).nextStartedActivity
        assertEquals(ReplyActivity::class.java.name, reply.component!!.className)
        // Replying from this screen opens ReplyActivity with the expert extra set to true.
        assertTrue(reply.getBooleanExtra("expert", false))

        login("13900000001")
        val expert = open(qid)
        // Signed in as the expert, the follow button is gone and the solved button shows. Tapping
        // solved toasts, hides reply, and the service then reports the question as solved.
        waitUntil { expert.btnSolved.visibility == View.VISIBLE }
        assertEquals(View.GONE, expert.btnFollow.visibility)
        expert.btnSolved.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "问题已解决" }
        assertEquals(View.GONE, expert.btnReply.visibility)
        assertTrue(JsonParser.parseString(call("act=question&op=detail&id=$qid")).asJsonObject["data"].asJsonObject["solved"].asBoolean)
    }

    @Test
    fun expertAnswersByVoiceOrText() {
        val qid = consultWangGong()
        login("13900000001")
        val question = open(qid)
        waitUntil { question.btnReply.visibility == View.VISIBLE }
        question.btnReply.performClick()
        val intent = shadowOf(question).nextStartedActivity
        // RECORD_AUDIO is granted before the reply screen is created.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val reply = Robolectric.buildActivity(ReplyActivity::class.java, intent).setup().get()
        // The test writes the recording file in the cache itself; deleting the voice is expected
        // to remove it.
        val file = File(app.cacheDir, "voice.m4a")
        fun record() {
            reply.btnRecord.performClick()
            file.writeText("voice")
            waitUntil { reply.pbRecord.progress >= 1000 }
            // The label must be a positive whole number without a leading zero followed by a
            // double quote, such as 2" but not 0".
            assertTrue(reply.tvRecordTime.text.toString().matches(Regex("[1-9]\\d*\"")))
            reply.btnRecord.performClick()
            assertEquals(View.VISIBLE, reply.btnSubmitVoice.visibility)
        }
        record()
        // Play and stop move the shadow player to STARTED and then to END.
        reply.btnPlay.performClick()
        assertEquals(State.STARTED, player!!.state)
        reply.btnPlay.performClick()
        assertEquals(State.END, player!!.state)
        reply.btnDeleteVoice.performClick()
        assertEquals(View.GONE, reply.btnSubmitVoice.visibility)
        waitUntil { !file.exists() }

        record()
        // Submitting the voice answer finishes the reply screen and opens the question screen. The
        // service then stores a voice URL under its base URL and a length of at least 1.
        reply.btnSubmitVoice.performClick()
        waitUntil { reply.isFinishing }
        assertEquals(ExpertQuestionActivity::class.java.name, shadowOf(reply).nextStartedActivity.component!!.className)
        val voice = answers(qid).single()
        assertTrue(voice["voice_url"].asString.startsWith(server.baseUrl()))
        assertTrue(voice["voice_time"].asInt >= 1)

        // A second reply screen built from the same intent posts text. Empty content is refused
        // with a toast, and the saved text becomes the second answer.
        val text = Robolectric.buildActivity(ReplyActivity::class.java, intent).setup().get()
        text.btnSubmit.performClick()
        assertEquals("回答内容不能为空", ShadowToast.getTextOfLatestToast())
        text.etContent.setText("可以掺适量矿粉改善")
        text.btnSubmit.performClick()
        waitUntil { text.isFinishing }
        assertEquals("可以掺适量矿粉改善", answers(qid)[1]["content"].asString)
    }
}
