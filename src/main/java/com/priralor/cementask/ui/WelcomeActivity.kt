/*
 * Shows three full-screen intro pages in a ViewPager with a row of dot indicators. Pressing skip,
 * or the button on the last page, leaves for MainActivity. The pages are inflated once into the
 * views array, and the inner adapter adds and removes those same views. A page listener enables
 * only the dot that matches the selected page.
 */
package com.priralor.cementask.ui

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton

import com.priralor.cementask.R
import com.priralor.cementask.base.BaseActivity

import kotlinx.android.synthetic.main.activity_welcome.*

import org.jetbrains.anko.startActivity

class WelcomeActivity : BaseActivity() {

    /**
     * Filled in initView before the adapter is attached. Its size of 3 is the adapter's page
     * count.
     */
    private val views = arrayOfNulls<View>(3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        @Suppress("DEPRECATION")
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_welcome)

        initView()
    }

    private fun initView() {
        //将dot默认状态切换为第一个
        dotContainer.getChildAt(0).isEnabled = true
        dotContainer.getChildAt(1).isEnabled = false
        dotContainer.getChildAt(2).isEnabled = false

        btnSkip.setOnClickListener {
            startActivity<MainActivity>()
            // Finishing here means pressing back in MainActivity does not return to the intro.
            finish()
        }

        views[0] = LayoutInflater.from(this@WelcomeActivity).inflate(R.layout.layout_welcome_1, null)
        views[1] = LayoutInflater.from(this@WelcomeActivity).inflate(R.layout.layout_welcome_2, null)
        views[2] = LayoutInflater.from(this@WelcomeActivity).inflate(R.layout.layout_welcome_3, null)
        // Only the third page has the goto button. Its array slot was set on the line above, so
        // the non-null assertion holds.
        views[2]!!.findViewById<ImageButton>(R.id.btnGoto).setOnClickListener {
            startActivity<MainActivity>()
            finish()
        }
        //处理ViewPager的适配
        viewPager.adapter = MyPagerAdapter()

        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                for ( i in 0 until dotContainer.childCount){
                    dotContainer.getChildAt(i).isEnabled = (i == position)
                }
            }
        })
    }

    inner class MyPagerAdapter : PagerAdapter() {
        override fun isViewFromObject(view: View?, `object`: Any?): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return views.size
        }

        override fun instantiateItem(container: ViewGroup?, position: Int): Any {
            container?.addView(views[position], position)
            // The view itself is the page key, and isViewFromObject matches it by equality.
            return views[position]!!
        }

        override fun destroyItem(container: ViewGroup?, position: Int, `object`: Any?) {
            container?.removeViewAt(position)
        }
    }
}
