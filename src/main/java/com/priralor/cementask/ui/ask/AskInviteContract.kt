/*
 * Defines the calls between the invite screen and its presenter: the view shows loading, category
 * tabs as name-to-tag pairs, pages of users and end states, and the presenter loads them.
 */
package com.priralor.cementask.ui.ask

import com.priralor.cementask.base.BasePresenter
import com.priralor.cementask.bean.User
import kotlin.Pair

interface AskInviteContract {

    interface View {
        fun setLoadingIndicator(active: Boolean)
        fun showCategories(categories: List<Pair<String, String>>)
        fun showExperts(experts: List<User>, refresh: Boolean)
        fun showNoMore()
        fun showEmpty()
    }

    interface Presenter : BasePresenter {
        fun loadCategories()
        fun loadExperts(cid: String, refresh: Boolean)
    }
}
