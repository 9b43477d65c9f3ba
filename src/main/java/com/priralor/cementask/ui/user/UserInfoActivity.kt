/*
 * Shows another user's profile. onCreate decides whether the screen opens at all, loadData fetches
 * the profile through UserService, and showUserInfo fills the views and links to that user's
 * questions, answers, followings and expert detail, and to the invite and consult flows. The
 * pending request is held in mCompositeDisposable until onDestroy clears it.
 */
package com.priralor.cementask.ui.user

import android.os.Bundle
import android.view.View
import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.api.UserService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.bean.User
import com.priralor.cementask.ui.ask.AskQuestionActivity
import com.priralor.cementask.ui.expert.ConsultExpertActivity
import com.priralor.cementask.ui.expert.ExpertDetailActivity
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.util.LogUtils
import com.squareup.picasso.Picasso
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_user_info.*
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity

class UserInfoActivity : BaseActivity() {

    /**
     * Holds the profile request so onDestroy can clear it, which stops a late response from
     * writing to the views of a finished activity.
     */
    private val mCompositeDisposable = CompositeDisposable()
    private var uid: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra gives 0, and a non-positive id or the signed-in user's own id (App.uid)
        // makes the screen finish at once. For example, uid 7 with App.uid 7 finishes, while uid 7
        // with App.uid 3 loads.
        uid = intent.getIntExtra("uid", 0)
        val userId: Int = (application as App).uid

        if (uid > 0 && userId != uid) {
            setContentView(R.layout.activity_user_info)
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowTitleEnabled(false)

            loadData()
        } else {
            finish()
        }
    }

    private fun loadData() {
        if (uid <= 0) {
            tvUsername.text = "匿名用户"
        } else {
            //数据请求
            val progressDialog = indeterminateProgressDialog("数据加载中...")
            // The dialog is shown when the request is subscribed, and doFinally dismisses it after
            // success or error alike. Results are observed on the main thread because the
            // callbacks write to views.
            val request = UserService.IMPL.getUserInfo(uid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe { progressDialog.show() }
                    .doFinally{ progressDialog.dismiss() }
                    .subscribe(
                            {
                                // Only a response code of 200 fills the screen. Any other code
                                // leaves the layout as inflated, and an error is only logged.
                                if (it.code == 200) {
                                    val user = it.data!!
                                    showUserInfo(user)
                                }
                            },{
                                LogUtils.e(TAG, it.message?: "", it)
                            }
                    )
            mCompositeDisposable.add(request)
        }
    }

    private fun showUserInfo(user: User) {

        toolbarTitle.text = user.username

        Picasso.with(this).load(user.avatar).into(ivAvatar)

        tvUsername.text = user.username
        tvCompany.text = user.company
        tvCategory.text = "擅长领域：${user.category}"
        tvCredit.text = "${user.credit}积分"

        tvQuestions.text = user.questions.toString()
        tvAnswers.text = user.answers.toString()
        tvFollowings.text = user.attentions.toString()
        tvAsks.text = user.asks.toString()

        // The expert entry and the consult button change only for experts. For other users they
        // keep the visibility the layout gives them.
        if (user.isExpert) {
            expertView.visibility = View.VISIBLE
            btnAsk.visibility = View.VISIBLE
        }

        tvIntro.text = user.introduction

        questionsView.setOnClickListener {
            startActivity<UserQuestionsActivity>("uid" to uid)
        }

        answersView.setOnClickListener {
            startActivity<UserAnswersActivity>("uid" to uid)
        }

        followingsView.setOnClickListener {
            startActivity<UserFollowingsActivity>("uid" to uid)
        }

        expertView.setOnClickListener {
            startActivity<ExpertDetailActivity>("expert" to user)
        }


        btnInvite.visibility = View.VISIBLE
        val app = application as App
        // App.uid is read at click time, so a user who signed in after this screen opened goes
        // straight to the question flow. A non-positive id sends them to LoginActivity instead.
        btnInvite.setOnClickListener {
            if (app.uid > 0) {
                startActivity<AskQuestionActivity>("inviteUser" to user)
            } else {
                startActivity<LoginActivity>()
            }
        }
        
        btnAsk.setOnClickListener { 
            if (app.uid > 0) {
                startActivity<ConsultExpertActivity>("expertId" to uid, "expert" to user)
            } else {
                startActivity<LoginActivity>()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable.clear()
    }
}
