/*
 * Shows the member screen from the login state kept in App.uid, where zero means logged out.
 * onResume either fills the views with logged-out defaults whose taps open LoginActivity, or calls
 * loadUserInfo, which requests the user through UserService and hands a successful result to
 * showUserInfo. onHiddenChanged repeats the request when the fragment is shown again. Each
 * request's subscription goes into one CompositeDisposable that is cleared in onDestroy.
 */
package com.priralor.cementask.ui.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.priralor.cementask.App
import com.priralor.cementask.R
import com.priralor.cementask.api.UserService
import com.priralor.cementask.base.BaseFragment
import com.priralor.cementask.bean.User
import com.priralor.cementask.ui.expert.ExpertDetailActivity
import com.priralor.cementask.ui.login.LoginActivity
import com.priralor.cementask.ui.setting.SettingActivity
import com.priralor.cementask.util.LogUtils
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_member.view.*

import org.jetbrains.anko.startActivity

class MemberFragment : BaseFragment() {

    /**
     * Assigned only in onCreateView, so reading it before then throws because it is lateinit.
     */
    private lateinit var mView: View
    private val mCompositeDisposable = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflate the layout for this fragment
        mView = layoutInflater.inflate(R.layout.fragment_member, container, false)

        // The settings button is wired here once, so it works whether or not a user is logged in.
        mView.btnSetting.setOnClickListener { context.startActivity<SettingActivity>() }
        return mView
    }

    override fun onResume() {
        super.onResume()

        val app = activity.application as App
        // Any nonzero uid triggers a load here, while onHiddenChanged loads only for uid greater
        // than zero.
        if (app.uid == 0) {
            initNotLoginView()
        } else {
            loadUserInfo()
        }
    }

    private fun initNotLoginView() {
        view.ivAvatar.setImageResource(R.drawable.ic_face)
        mView.tvUsername.text = "未登录"
        mView.tvCredit.text = ""
        mView.tvTip.text = "登录水泥问吧，体验更多功能"
        mView.tvQuestions.text = "0"
        mView.tvAnswers.text = "0"
        mView.tvFollowings.text = "0"
        // showUserInfo only ever sets expertView to VISIBLE, so this is the only place it is
        // hidden again.
        mView.expertView.visibility = View.GONE

        view.avatarView.setOnClickListener { activity.startActivity<LoginActivity>() }
        view.questionsView.setOnClickListener { activity.startActivity<LoginActivity>() }
        view.answersView.setOnClickListener { activity.startActivity<LoginActivity>() }
        view.followingsView.setOnClickListener { activity.startActivity<LoginActivity>() }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Showing a fragment that was hidden does not call onResume, so the profile is refreshed
        // here instead.
        if (!hidden) {
            val app = activity.application as App
            if (app.uid > 0) {
                loadUserInfo()
            }
        }
    }

    private fun loadUserInfo() {
        // Results are observed on the main thread so the callbacks can touch views.
        val disposable = UserService.IMPL.getUserInfo()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Any other response code leaves the views as they were. A null data field with
                // code 200 throws at the !! assertion.
                if (it.code == 200) {
                    showUserInfo(it.data!!)
                }

            }, {
                // A null message is logged as an empty string, together with the throwable.
                LogUtils.e(TAG, it.message ?: "", it)
            })

        mCompositeDisposable.add(disposable)
    }

    private fun showUserInfo(user: User) {
        Picasso.with(context).load(user.avatar).into(mView.ivAvatar)
        mView.tvUsername.text = user.username
        // The number is joined to the suffix with no space, so a credit of 35 shows as "35"
        // followed by the suffix.
        mView.tvCredit.text = user.credit.toString() + "积分"
        mView.tvTip.text = "点击查看或编辑个人资料"
        mView.tvQuestions.text = user.questions.toString()
        mView.tvAnswers.text = user.answers.toString()
        mView.tvFollowings.text = user.attentions.toString()
        mView.tvAsks.text = user.asks.toString()
        if (user.isExpert) {
            mView.expertView.visibility = View.VISIBLE
        }

        val app = activity.application as App
        // app.uid is read when the view is tapped, so a logout after binding sends these taps to
        // LoginActivity.
        view.avatarView.setOnClickListener {
            if (app.uid == 0)activity.startActivity<LoginActivity>() else
                activity.startActivity<MyInfoActivity>("user" to user)
        }

        view.questionsView.setOnClickListener {
            if (app.uid == 0)activity.startActivity<LoginActivity>() else
                activity.startActivity<UserQuestionsActivity>()
        }

        view.answersView.setOnClickListener {
            if (app.uid == 0)activity.startActivity<LoginActivity>() else
                activity.startActivity<UserAnswersActivity>()
        }

        view.followingsView.setOnClickListener {
            if (app.uid == 0)activity.startActivity<LoginActivity>() else
                activity.startActivity<UserFollowingsActivity>()
        }

        // No uid check is made here; the bound user is passed under the key "expert".
        view.expertView.setOnClickListener {
            activity.startActivity<ExpertDetailActivity>("expert" to user)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes every pending request, so no callback updates the views after the fragment is
        // destroyed.
        mCompositeDisposable.clear()
    }
}
