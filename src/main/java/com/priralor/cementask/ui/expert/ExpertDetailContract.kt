/*
 * Defines both sides of the expert detail screen: the View the presenter drives to show follow
 * state, loading, totals and paged questions, and the Presenter the view calls on follow taps,
 * refresh and load-more.
 */
package com.priralor.cementask.ui.expert

import android.content.Context
import com.priralor.cementask.base.BasePresenter
import com.priralor.cementask.bean.Question

interface ExpertDetailContract {

    interface View {

        val context: Context

        fun setLoadingIndicator(active: Boolean)

        fun setFollowButtonEnabled(enabled: Boolean)

        fun setFollowed(followed: Boolean)

        fun showTotalNum(num: Int)

        fun showQuestions(questions: List<Question>, refresh: Boolean)

        fun showEmpty()

        fun showNoMore()

    }

    interface Presenter : BasePresenter {

        fun followExpert()

        fun unfollowExpert()

        fun loadQuestions(refresh: Boolean)

    }
}
