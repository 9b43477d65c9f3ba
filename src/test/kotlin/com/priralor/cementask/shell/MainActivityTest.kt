/*
 * Checks MainActivity's bottom navigation. The four tab fragments, found by tag, are switched by
 * hiding and showing. They survive a rotation without the activity being rebuilt and are not
 * duplicated after recreate. The ask item is not a tab: it needs a login and leaves the selection
 * on home. Back sends the user to the launcher instead of finishing. A new MainActivity with the
 * cookie cleared resets the stored uid.
 */
package com.priralor.cementask.shell

import android.content.Intent
import android.content.res.Configuration
import android.view.View
import com.priralor.cementask.R
import com.priralor.cementask.ServiceTest
import com.priralor.cementask.api.AskApi
import com.priralor.cementask.ui.MainActivity
import com.priralor.cementask.ui.ask.AskQuestionActivity
import com.priralor.cementask.ui.login.LoginActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : ServiceTest() {
    @Test
    fun tabsSwitchByHideShowAskNeedsLoginAndBackGoesHome() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val fm = main.supportFragmentManager
        val tags = listOf("homeFragment", "questionsFragment", "expertFragment", "memberFragment")
        // Lists the tags whose fragments exist and are not hidden; it reads through
        // controller.get() so it keeps working after recreate swaps the activity.
        fun shown() = tags.filter { controller.get().supportFragmentManager.findFragmentByTag(it)?.isHidden == false }
        waitUntil { shown() == listOf("homeFragment") }
        val home = fm.findFragmentByTag("homeFragment")

        main.navigation.selectedItemId = R.id.navigation_question
        waitUntil { shown() == listOf("questionsFragment") }
        main.findViewById<View>(R.id.navigation_expert).performClick()
        waitUntil { shown() == listOf("expertFragment") }
        main.navigation.selectedItemId = R.id.navigation_me
        waitUntil { shown() == listOf("memberFragment") }
        main.navigation.selectedItemId = R.id.navigation_home
        waitUntil { shown() == listOf("homeFragment") }
        // The same instance after a full tab cycle shows home was hidden and shown again, not
        // rebuilt.
        assertSame(home, fm.findFragmentByTag("homeFragment"))

        main.navigation.selectedItemId = R.id.navigation_question
        waitUntil { shown() == listOf("questionsFragment") }
        val turned = Configuration(main.resources.configuration)
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE
        // Swapping width and height makes the new configuration describe the same screen turned
        // sideways.
        turned.screenWidthDp = main.resources.configuration.screenHeightDp
        turned.screenHeightDp = main.resources.configuration.screenWidthDp
        controller.configurationChange(turned)
        // The controller still holding the same activity shows the rotation was handled in place
        // instead of by recreation.
        assertSame(main, controller.get())
        main.findViewById<View>(R.id.navigation_expert).performClick()
        waitUntil { shown() == listOf("expertFragment") }
        main.navigation.selectedItemId = R.id.navigation_home
        waitUntil { shown() == listOf("homeFragment") }

        // Logged out, the ask item opens login; after login() the same click opens the question
        // form.
        main.findViewById<View>(R.id.navigation_ask).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        login()
        main.findViewById<View>(R.id.navigation_ask).performClick()
        assertEquals(AskQuestionActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals(R.id.navigation_home, main.navigation.selectedItemId)

        // Back starts the home launcher intent while the activity stays alive.
        main.onBackPressed()
        val launcher = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, launcher.action)
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(main.isFinishing)

        val again = controller.recreate().get()
        // After recreate the fragment manager restores saved fragments; exactly one match shows no
        // second home fragment was added.
        assertEquals(1, again.supportFragmentManager.fragments.count { it.tag == "homeFragment" })
        again.navigation.selectedItemId = R.id.navigation_expert
        waitUntil { shown() == listOf("expertFragment") }

        // With the session cookie gone, a freshly started main screen is expected to drop the
        // saved uid to 0.
        AskApi.clearCookie()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { app.uid == 0 }
    }
}
