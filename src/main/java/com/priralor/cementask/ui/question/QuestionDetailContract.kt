/*
 * Pairs the question-detail screen's view callbacks with the presenter actions that drive them:
 * loading the question and paged answers, follow state and marking solved.
 */
package com.priralor.cementask.ui.question

import android.content.Context
import com.priralor.cementask.base.BasePresenter
import com.priralor.cementask.bean.Answer
import com.priralor.cementask.bean.Question
import java.io.IOException

/**
 * 问题详情contract
 */

interface QuestionDetailContract{

    interface View{

        /**
         * The presenter uses this context for toasts and its progress dialog.
         */
        val context: Context

        @Throws(IOException::class)
        fun showQuestion(question: Question)

        fun setLoadingIndicator(active: Boolean)

        /**
         * The presenter passes true for the first page and false for later pages.
         */
        fun showAnswers(answers: List<Answer>, refresh: Boolean)

        fun showAnswerEmpty()

        fun showNoMore()

        fun setFollowed(followed: Boolean)

        fun setFollowButtonEnabled(enabled: Boolean)

        fun markSuccess()

    }

    interface Presenter : BasePresenter {

        fun loadQuestion()

        fun loadAnswers(refresh: Boolean)

        fun checkFollow(uid: Int)

        fun followUser(uid: Int)

        fun unfollowUser(uid: Int)

        fun markSolved()
    }

}
