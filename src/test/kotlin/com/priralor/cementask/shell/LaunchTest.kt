package com.priralor.cementask.shell

import android.app.Activity
import android.view.View
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.ui.MainActivity
import com.priralor.cementask.ui.SplashActivity
import com.priralor.cementask.ui.WelcomeActivity
import kotlinx.android.synthetic.main.activity_welcome.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchTest : ServiceTest() {
    private fun opened(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    @Test
    fun firstRunShowsWelcomePagesAndLaterRunsOpenMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val welcomeIntent = shadowOf(splash).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, welcomeIntent.component!!.className)
        assertTrue(splash.isFinishing)

        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, welcomeIntent).setup().get()
        fun dots() = (0 until welcome.dotContainer.childCount).map { welcome.dotContainer.getChildAt(it).isEnabled }
        assertEquals(3, welcome.viewPager.adapter!!.count)
        assertEquals(listOf(true, false, false), dots())
        welcome.viewPager.currentItem = 1
        assertEquals(listOf(false, true, false), dots())
        welcome.viewPager.currentItem = 2
        assertEquals(listOf(false, false, true), dots())
        waitUntil { welcome.findViewById<View>(R.id.btnGoto) != null }
        welcome.findViewById<View>(R.id.btnGoto).performClick()
        assertEquals(MainActivity::class.java.name, opened(welcome))
        assertTrue(welcome.isFinishing)

        val skipped = Robolectric.buildActivity(WelcomeActivity::class.java, welcomeIntent).setup().get()
        skipped.btnSkip.performClick()
        assertEquals(MainActivity::class.java.name, opened(skipped))
        assertTrue(skipped.isFinishing)

        val later = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, opened(later))
        assertTrue(later.isFinishing)
    }
}
