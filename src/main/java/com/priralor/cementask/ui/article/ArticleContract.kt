/*
 * Defines the two sides of the article screen. The activity implements View to display results,
 * and it calls Presenter to load the article and its comments and to act on the author. subscribe
 * and unsubscribe come from BasePresenter and bracket the screen's lifetime.
 */
package com.priralor.cementask.ui.article

import com.priralor.cementask.base.BasePresenter
import com.priralor.cementask.bean.Article
import com.priralor.cementask.bean.Comment

interface ArticleContract {
    interface View {
        fun setLoadingIndicator(active: Boolean)

        fun showArticle(article: Article)
        //加载评论
        fun showComments(comments: List<Comment>, refresh: Boolean)

        fun showNoMore()

        fun showCommentsEmpty()

        fun setFollowed(followed: Boolean)

        fun setFollowButtonEnabled(enabled: Boolean)

        fun onCommentSuccess(comment: Comment)
    }

    interface Presenter : BasePresenter {
        fun loadArticle()

        fun loadComments(refresh: Boolean)

        fun checkFollow(uid: Int)

        fun followUser(uid: Int)

        fun unfollowUser(uid: Int)

        fun postComment(text: String)
    }
}
