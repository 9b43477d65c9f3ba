/*
 * Hosts four tab fragments in one container and switches between them from a bottom navigation
 * bar, and at startup checks whether a stored login has expired. Each tab tap runs one fragment
 * transaction: it hides the other three fragments, adds the chosen one under its tag if the
 * manager doesn't hold it yet, and shows it. Fragments are therefore kept alive and only hidden,
 * never replaced, so each keeps its state between tab switches. The ask item opens an activity
 * instead of a tab, picking the login screen when uid is 0. The login check's subscription is held
 * in a CompositeDisposable that is cleared in onDestroy.
 */
package com.priralor.cementask.ui

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.view.MenuItem

import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.api.UserService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.disableShiftMode
import com.priralor.cementask.ui.ask.AskQuestionActivity
import com.priralor.cementask.ui.expert.ExpertFragment
import com.priralor.cementask.ui.home.HomeFragment
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.ui.question.QuestionsFragment
import com.priralor.cementask.ui.user.MemberFragment
import com.priralor.cementask.util.LogUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.startActivity

class MainActivity : BaseActivity() {
    /**
     * Read once when the activity object is built; the lazy fragment lookups and every tab
     * transaction go through this same manager.
     */
    private val fm = supportFragmentManager
    // A recreated activity takes back the fragments the manager restored under their tags.
    private val homeFragment by lazy { fm.findFragmentByTag("homeFragment") ?: HomeFragment() } //首页
    private val questionsFragment by lazy { fm.findFragmentByTag("questionsFragment") ?: QuestionsFragment() } //问答
    private val expertFragment by lazy { fm.findFragmentByTag("expertFragment") ?: ExpertFragment() } //专家
    private val memberFragment by lazy { fm.findFragmentByTag("memberFragment") ?: MemberFragment() } //会员

    /**
     * Collects the network subscriptions started by this activity so they can be disposed together
     * when it is destroyed.
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * Returning true makes the bar mark the tapped item as selected. The ask branch falls through
     * to return false, so the previously selected tab stays highlighted while the login or ask
     * screen opens.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {

        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            var fragment: Fragment?
            var transaction: FragmentTransaction
            when (item.itemId) {
                R.id.navigation_home -> {
                    fragment = fm.findFragmentByTag("homeFragment")
                    transaction = fm.beginTransaction()
                    transaction.hide(questionsFragment)
                    transaction.hide(expertFragment)
                    transaction.hide(memberFragment)
                    // A null lookup means the fragment was neither added earlier nor restored, so
                    // it is added before being shown. Adding it when it already exists would put a
                    // second copy in the container.
                    if (fragment == null) {
                        transaction.add(R.id.fragment_container, homeFragment, "homeFragment")
                    }
                    transaction.show(homeFragment).commit()
                    return true
                }
                R.id.navigation_question -> {
                    fragment = fm.findFragmentByTag("questionsFragment")
                    transaction = fm.beginTransaction()
                    transaction.hide(homeFragment)
                    transaction.hide(expertFragment)
                    transaction.hide(memberFragment)
                    if (fragment == null) {
                        transaction.add(R.id.fragment_container, questionsFragment, "questionsFragment")
                    }
                    transaction.show(questionsFragment).commit()
                    return true
                }
                R.id.navigation_expert -> {
                    fragment = fm.findFragmentByTag("expertFragment")
                    transaction = fm.beginTransaction()
                    transaction.hide(homeFragment)
                    transaction.hide(questionsFragment)
                    transaction.hide(memberFragment)
                    if (fragment == null) {
                        transaction.add(R.id.fragment_container, expertFragment, "expertFragment")
                    }
                    transaction.show(expertFragment).commit()
                    return true
                }
                R.id.navigation_me -> {
                    fragment = fm.findFragmentByTag("memberFragment")
                    transaction = fm.beginTransaction()
                    transaction.hide(homeFragment)
                    transaction.hide(questionsFragment)
                    transaction.hide(expertFragment)
                    if (fragment == null) {
                        transaction.add(R.id.fragment_container, memberFragment, "memberFragment")
                    }
                    transaction.show(memberFragment).commit()
                    return true
                }
                R.id.navigation_ask ->
                    if ((application as App).uid == 0)
                        startActivity<LoginActivity>()
                    else
                        startActivity<AskQuestionActivity>()
            }
            return false
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Home is added eagerly under the "homeFragment" tag so the first screen has content,
        // unless the activity is recreated and the manager restored it. Selecting home later then
        // finds it by tag and does not add it twice.
        if (savedInstanceState == null) fm.beginTransaction().add(R.id.fragment_container, homeFragment, "homeFragment").commit()
        navigation.disableShiftMode() //禁用shiftMode,避免每个图标向上移
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        //检查是否已登陆过期了
        checkLogin()
    }

    /**
     * Super is never called, so the activity is not finished. Back sends the user to the home
     * screen and the task stays as it is.
     */
    override fun onBackPressed() {
        // 返回桌面而不是关闭页面
        val intent = Intent()
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes a login check still in flight, so its callback cannot run against a destroyed
        // activity.
        mCompositeDisposable.clear()
    }

    /**
     * Runs only when a uid above 0 is stored. Results are observed on the main thread. Any
     * response code other than 200 resets the uid to 0; for example, a response with code 401
     * makes the next ask tap open the login screen. A failed request, such as a network error, is
     * only logged and leaves the uid unchanged.
     */
    private fun checkLogin() {
        val app: App = application as App
        if (app.uid > 0) {
            UserService.IMPL.checkLogin()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it.code != 200) {
                            app.saveUid(0)
                        }
                    }, {
                        // The throwable's message may be null, so an empty string is logged in its
                        // place.
                        LogUtils.e(TAG, it.message ?: "", it)
                    })
                    .also { mCompositeDisposable.add(it) }
        }
    }
}
