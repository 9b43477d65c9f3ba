/*
 * Checks that empty feedback is not sent, that filled-in feedback reaches the server, and that the
 * thank-you dialog closes the screen. The stored feedback is read from the AskService server's
 * private "feedback" field by reflection.
 */
package com.priralor.cementask.setting

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.askservice.AskService
import com.priralor.cementask.ui.setting.FeedbackActivity
import kotlinx.android.synthetic.main.activity_feedback.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class FeedbackActivityTest : ServiceTest() {

    @Test
    fun emptyContentNotSentThenFeedbackSavedAndThanksCloses() {
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        feedback.btnSubmit.performClick()
        // No dialog of any kind appears for empty content.
        assertNull(ShadowDialog.getLatestDialog())

        feedback.etContent.setText("希望增加夜间模式")
        feedback.etContact.setText("13900000009")
        feedback.btnSubmit.performClick()
        // ProgressDialog is an AlertDialog subclass, so the busy dialog is excluded and only the
        // result dialog counts.
        waitUntil { ShadowDialog.getLatestDialog().let { it is AlertDialog && it !is ProgressDialog } }
        @Suppress("UNCHECKED_CAST")
        val held = AskService::class.java.getDeclaredField("feedback").apply { isAccessible = true }
                .get(server) as List<Array<String>>
        // Only the first two fields of the stored entry, content and contact, are compared.
        assertEquals(listOf(listOf("希望增加夜间模式", "13900000009")), held.map { it.take(2) })

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { feedback.isFinishing }
    }
}
