/*
 * Pairs a question-list presenter, which loads pages with a refresh flag, with a view that shows
 * loading, results, an empty state or the end of the list.
 */
package com.priralor.cementask.ui.question

import com.priralor.cementask.base.BasePresenter
import com.priralor.cementask.bean.Question

interface QuestionsContract {
    interface Presenter:BasePresenter {
        fun loadQuestions(refresh:Boolean)
    }
    
    interface View{
        fun setLoadingIndicator(active:Boolean)
        
        fun showQuestions(questions:List<Question>,refresh:Boolean)
        
        fun showEmpty()
        
        fun showNoMore()
    }
}
