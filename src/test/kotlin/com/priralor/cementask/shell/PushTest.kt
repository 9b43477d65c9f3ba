/*
 * Tests push handling through the app's push agent. On start the app binds a stored uid as the
 * push alias, and the notification click handler turns a message into a started intent. click
 * calls that handler directly and returns whatever the app started. custom builds messages that
 * carry a type and a document id in extra.
 */
package com.priralor.cementask.shell

import android.content.Intent
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.ui.WebViewActivity
import com.priralor.cementask.ui.expert.ExpertQuestionActivity
import com.priralor.cementask.ui.question.QuestionDetailActivity
import com.squareup.picasso.Picasso
import com.umeng.message.entity.UMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PushTest : ServiceTest() {
    private fun click(message: UMessage): Intent? {
        app.pushAgent.notificationClickHandler.handleMessage(app, message)
        // Null when the handler starts nothing, which the second test relies on.
        return shadowOf(app).nextStartedActivity
    }

    private fun custom(type: String?, docid: String) =
            click(UMessage().apply { if (type != null) extra["type"] = type; extra["docid"] = docid })

    @Test
    fun startBindsStoredUidAsAliasAndClicksOpenTheirScreens() {
        assertNull(app.pushAgent.alias)
        app.saveUid(5)
        // Picasso's singleton is cleared through reflection so that calling app.onCreate again
        // starts without one already set.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        app.onCreate()
        assertEquals("5", app.pushAgent.alias)

        val web = click(UMessage().apply { url = server.baseUrl() + "/notice.html" })!!
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(server.baseUrl() + "/notice.html", web.dataString)
        assertEquals("notification", web.getStringExtra("from"))
        // The handler starts the screen from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(web.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Types 2 and 4 both pass the document id as qid, but 4 leads to the expert question
        // screen.
        val question = custom("2", "3")!!
        assertEquals(QuestionDetailActivity::class.java.name, question.component!!.className)
        assertEquals(3, question.getIntExtra("qid", 0))
        val expert = custom("4", "7")!!
        assertEquals(ExpertQuestionActivity::class.java.name, expert.component!!.className)
        assertEquals(7, expert.getIntExtra("qid", 0))
    }

    @Test
    fun customTypesOneToThreeOpenTheQuestionOthersNothing() {
        assertEquals(QuestionDetailActivity::class.java.name, custom("1", "2")!!.component!!.className)
        assertEquals(QuestionDetailActivity::class.java.name, custom("3", "2")!!.component!!.className)
        // Type 0, type 5 and a message with no type at all start nothing.
        assertNull(custom("0", "2"))
        assertNull(custom("5", "2"))
        assertNull(custom(null, "2"))
    }
}
