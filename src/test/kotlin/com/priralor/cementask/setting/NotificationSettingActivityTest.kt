/*
 * Checks that the two notification switches default on, are stored in the default
 * SharedPreferences, are applied to the app's push agent, and are read back both by a reopened
 * screen and by a freshly started App. Turning them off disables the agent and sets its sound
 * value to 2, and turning them on enables it with 1.
 */
package com.priralor.cementask.setting

import android.content.Context
import android.preference.PreferenceManager
import com.priralor.cementask.App
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.ui.setting.NotificationSettingActivity
import com.squareup.picasso.Picasso
import com.umeng.message.IUmengCallback
import kotlinx.android.synthetic.main.activity_notification_setting.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class NotificationSettingActivityTest : ServiceTest() {

    private fun open() = Robolectric.buildActivity(NotificationSettingActivity::class.java).setup().get()

    @Test
    fun switchesAreStoredHandedToPushAndReadAtStart() {
        val sp = PreferenceManager.getDefaultSharedPreferences(app)
        val first = open()
        assertTrue(first.notifySwitch.isChecked && first.soundSwitch.isChecked)
        first.notifySwitch.performClick()
        first.soundSwitch.performClick()
        assertFalse(sp.getBoolean("notify_on", true) || sp.getBoolean("sound_on", true))
        assertFalse(app.pushAgent.isEnabled)
        assertEquals(2, app.pushAgent.notificationPlaySound)

        val again = open()
        assertFalse(again.notifySwitch.isChecked || again.soundSwitch.isChecked)

        // The agent is put back to enabled with sound 1 directly, so the new App must apply the
        // stored off state itself.
        app.pushAgent.enable(object : IUmengCallback {
            override fun onSuccess() {}
            override fun onFailure(errorCode: String, errorMessage: String) {}
        })
        app.pushAgent.notificationPlaySound = 1
        // Clearing Picasso's static singleton lets start-up code that installs one run a second
        // time.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        val restarted = App()
        // attachBaseContext is protected, so it is called by reflection to give the new App a base
        // context before onCreate.
        ReflectionHelpers.callInstanceMethod<Any>(restarted, "attachBaseContext",
                ClassParameter.from(Context::class.java, app.baseContext))
        restarted.onCreate()
        assertFalse(restarted.pushAgent.isEnabled)
        assertEquals(2, restarted.pushAgent.notificationPlaySound)

        again.notifySwitch.performClick()
        again.soundSwitch.performClick()
        assertTrue(sp.getBoolean("notify_on", false) && sp.getBoolean("sound_on", false))
        assertTrue(app.pushAgent.isEnabled)
        assertEquals(1, app.pushAgent.notificationPlaySound)
    }
}
