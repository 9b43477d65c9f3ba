/*
 * Pairs the expert screen's view and presenter: the presenter requests categories and top users,
 * and the view shows them and toggles a loading indicator.
 */
package com.priralor.cementask.ui.expert

import com.priralor.cementask.base.BasePresenter
import com.priralor.cementask.bean.Category
import com.priralor.cementask.bean.User

/**
 * @title: MVP接口
 */
interface ExpertContract {

    interface View {

        fun setLoadingIndicator(active: Boolean)

        /* 展示领域数据 */
        fun showCategories(categories: List<Category>)

        /* 展示大咖数据 */
        fun showTopUsers(users: List<User>)

    }

    interface Presenter : BasePresenter {

        /* 请求领域数据 */
        fun loadCategories()

        /* 请求大咖数据 */
        fun loadTopUsers()

    }

}
