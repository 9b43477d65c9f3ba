/*
 * Follows the first-launch flow. SplashActivity hands off to WelcomeActivity and finishes. Each of
 * the welcome pager's three pages lights its own dot, and both the last page's button and the skip
 * button open MainActivity and finish. A splash started after that goes straight to MainActivity,
 * so the first run leaves state that later launches read.
 */
package com.priralor.cementask.shell

import android.app.Activity
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.ui.MainActivity
import com.priralor.cementask.ui.SplashActivity
import com.priralor.cementask.ui.WelcomeActivity
import kotlinx.android.synthetic.main.activity_welcome.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LaunchTest : ServiceTest() {
    /**
     * Class of the next queued started intent; it fails on the non-null assertion if nothing was
     * started.
     */
    private fun opened(activity: Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    @Test
    fun firstRunShowsWelcomePagesAndLaterRunsOpenMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val welcomeIntent = shadowOf(splash).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, welcomeIntent.component!!.className)
        assertTrue(splash.isFinishing)

        // Reusing the splash's intent starts the welcome screen exactly as the splash asked for
        // it.
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, welcomeIntent).setup().get()
        // Each dot's enabled flag marks the current page, so exactly one true is expected, at the
        // page index.
        fun dots() = (0 until welcome.dotContainer.childCount).map { welcome.dotContainer.getChildAt(it).isEnabled }
        // current picks the drawable for the view's present state, so a selector background yields
        // the colour actually shown; it must be a single-colour GradientDrawable.
        fun color(d: Drawable) = (d.current as GradientDrawable).color!!.defaultColor
        // The current dot stands apart from its page's background and from the other dots.
        fun currentDotShows(page: Int) {
            val dot = color(welcome.dotContainer.getChildAt(page).background)
            assertNotEquals(color(app.getDrawable(listOf(R.drawable.welcome_1, R.drawable.welcome_2, R.drawable.welcome_3)[page])!!), dot)
            // (page + 1) % 3 wraps, so on page 2 the dot is compared with dot 0.
            assertNotEquals(color(welcome.dotContainer.getChildAt((page + 1) % 3).background), dot)
        }
        assertEquals(3, welcome.viewPager.adapter!!.count)
        assertEquals(listOf(true, false, false), dots())
        currentDotShows(0)
        welcome.viewPager.currentItem = 1
        assertEquals(listOf(false, true, false), dots())
        currentDotShows(1)
        welcome.viewPager.currentItem = 2
        assertEquals(listOf(false, false, true), dots())
        currentDotShows(2)
        // The go button sits on the last page and exists only once that page has been built.
        waitUntil { welcome.findViewById<View>(R.id.btnGoto) != null }
        welcome.findViewById<View>(R.id.btnGoto).performClick()
        assertEquals(MainActivity::class.java.name, opened(welcome))
        assertTrue(welcome.isFinishing)

        // A second welcome screen covers the skip path, since the first one is already finishing.
        val skipped = Robolectric.buildActivity(WelcomeActivity::class.java, welcomeIntent).setup().get()
        skipped.btnSkip.performClick()
        assertEquals(MainActivity::class.java.name, opened(skipped))
        assertTrue(skipped.isFinishing)

        // Launched after the welcome screen was passed, the splash no longer shows it.
        val later = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, opened(later))
        assertTrue(later.isFinishing)
    }
}
