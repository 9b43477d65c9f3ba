/*
 * Lists a user's questions in two tabs, public questions and expert consultations. Each tab is a
 * UserQuestionsFragment that the inner pager adapter builds for the uid resolved in onCreate.
 */
package com.priralor.cementask.ui.user

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseActivity
import kotlinx.android.synthetic.main.activity_user_questions.*

class UserQuestionsActivity : BaseActivity() {

    private var uid: Int = 0
    private val titles = listOf("公开提问", "专家咨询")
    private val mAdapter = QuestionsPagerAdapter(supportFragmentManager)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_questions)

        // With no uid extra (0), the screen shows the signed-in user's own questions, so App.uid
        // is used instead. uid must be set before the adapter first builds a page, because getItem
        // reads it at that point.
        uid = intent.getIntExtra("uid", 0)
        if (uid == 0) {
            uid = (application as App).uid
            toolbarTitle.text = "我的提问"
        } else {
            toolbarTitle.text = "他的提问"
        }

        viewPager.adapter = mAdapter
        // With two pages and a limit of 1, the fragment of the other tab is also kept alive, so
        // switching tabs does not recreate it.
        viewPager.offscreenPageLimit = 1
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.tabMode = TabLayout.MODE_FIXED

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    inner class QuestionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // Position 0 is the public tab and every other position is the expert tab, which
            // matches the order of titles.
            return UserQuestionsFragment.newInstance(uid,
                    if(position == 0) UserQuestionsFragment.TYPE_PUBLIC
                    else UserQuestionsFragment.TYPE_EXPERT)
        }

        override fun getCount() = titles.size

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }
    }
}
