package com.priralor.cementask

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.priralor.cementask.api.AskApi
import com.priralor.cementask.askservice.AskService
import com.priralor.cementask.ui.MainActivity
import com.priralor.cementask.ui.SplashActivity
import com.priralor.cementask.ui.WelcomeActivity
import android.support.v4.view.ViewPager
import com.jude.rollviewpager.RollPagerView
import com.jude.rollviewpager.adapter.LoopPagerAdapter
import kotlinx.android.synthetic.main.activity_welcome.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's start (`mvn -B test -Dtest=Start`), not a test: starts the stand-in ask service on
 * 127.0.0.1, points the app at it, launches the launcher activity in Robolectric, the app's host
 * here, as Android would, and prints what the screens show on the way to the Home tab.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1280dp")
class Start {
    @Test
    fun start() {
        val server = AskService.start()
        AskApi.baseUrl = server.baseUrl()
        println("ask service: ${server.baseUrl()}")

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val welcomeIntent = shadowOf(splash).nextStartedActivity
        println("SplashActivity opens ${welcomeIntent.component!!.className}")

        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, welcomeIntent).setup().get()
        println("WelcomeActivity: ${welcome.viewPager.adapter!!.count} pages; tapping ${welcome.btnSkip.text}")
        welcome.btnSkip.performClick()
        val mainIntent = shadowOf(welcome).nextStartedActivity

        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        val end = System.currentTimeMillis() + 10000
        var titles = listOf<String>()
        while (titles.size < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            titles = texts(main.findViewById(R.id.fragment_container), R.id.tv_title)
        }
        println("MainActivity, Home tab:")
        texts(main.findViewById(R.id.navigation), 0).let { println("  tabs: $it") }
        val banner = main.findViewById<RollPagerView>(R.id.rollPagerView).getChildAt(0) as ViewPager
        println("  banner: ${(banner.adapter as LoopPagerAdapter).realCount} ads")
        titles.forEach { println("  feed: $it") }
        server.stop()
    }

    /** Texts of the shown TextViews under [view] with [id], or of all of them for id 0. */
    private fun texts(view: View, id: Int): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it), id) }
        view is TextView && (id == 0 || view.id == id) -> listOf(view.text.toString())
        else -> listOf()
    }
}
