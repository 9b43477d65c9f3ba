/*
 * Shows a paged list of one user's questions, either public or expert, inside a swipe-to-refresh
 * list that loads lazily once the fragment is both visible and has its views. onAttach reads the
 * arguments set by newInstance and picks the adapter; onCreateView wires pull-to-refresh and
 * load-more to loadQuestions. Both setUserVisibleHint and onCreateView check isPrepared and
 * isLoaded, so the first load runs once, whichever of the two happens last. loadQuestions fetches
 * one page, replaces or appends adapter data, then advances page or marks the list empty or ended;
 * onDestroyView cancels pending requests.
 */
package com.priralor.cementask.ui.user

import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.priralor.cementask.R
import com.priralor.cementask.api.UserService
import com.priralor.cementask.base.BaseFragment
import com.priralor.cementask.bean.Question
import com.priralor.cementask.bean.Result
import com.priralor.cementask.ui.expert.ExpertQuestionsAdapter
import com.priralor.cementask.ui.question.QuestionsAdapter
import com.priralor.cementask.util.LogUtils
import com.priralor.cementask.widget.AskRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class UserQuestionsFragment : BaseFragment() {

    companion object {
        val TYPE_PUBLIC = 1
        val TYPE_EXPERT = 2

        /**
         * The bundle keys written here are the ones onAttach reads back.
         */
        fun newInstance(uid: Int, type: Int): UserQuestionsFragment {
            val instance = UserQuestionsFragment()
            val bundle = Bundle()
            bundle.putInt("uid", uid)
            bundle.putInt("type", type)
            instance.arguments = bundle
            return instance
        }
    }

    private var uid: Int = 0
    private var type: Int = 0

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var rvQuestions: AskRecyclerView

    // Either a QuestionsAdapter or an ExpertQuestionsAdapter, depending on type
    private lateinit var mAdapter: Any

    private val mCompositeDisposable = CompositeDisposable()

    private var page: Int = 0

    /**
     * isPrepared is true only while views exist; isLoaded is never reset here, so the automatic
     * first load happens once per fragment instance.
     */
    private var isPrepared: Boolean = false
    private var isLoaded: Boolean = false

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        uid = arguments!!.getInt("uid")
        type = arguments!!.getInt("type")

        // Any type other than TYPE_PUBLIC, including 0 when the argument is absent, gets the
        // expert adapter.
        mAdapter = when (type) {
            TYPE_PUBLIC -> QuestionsAdapter(context!!)
            else -> ExpertQuestionsAdapter(context!!)
        }
    }

    /**
     * Visibility can change before onCreateView has run, and isPrepared holds the load back until
     * the views exist.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && isPrepared && !isLoaded) {
            loadQuestions(true)
            isLoaded = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater!!.inflate(R.layout.fragment_user_questions, container, false)
        swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        rvQuestions = view.findViewById<AskRecyclerView>(R.id.rvQuestions)
        // mAdapter is typed Any, so it is cast back to a RecyclerView adapter for the list.
        rvQuestions.setAdapter(mAdapter as RecyclerView.Adapter<*>)

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadQuestions(true)
                rvQuestions.reset()
            }
        })

        rvQuestions.setOnLoadMoreListener(object : AskRecyclerView.OnLoadMoreListener {
            override fun onLoadMore() {
                loadQuestions(false)
            }
        })

        isPrepared = true
        if (userVisibleHint && !isLoaded) {
            loadQuestions(true)
            isLoaded = true
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isPrepared = false
        // Clearing disposes in-flight requests so their callbacks do not touch the old views, and
        // the container stays usable for the next view.
        mCompositeDisposable.clear()
    }

    private fun loadQuestions(refresh: Boolean) {
        // A refresh restarts at page 1; load-more reuses the current page, which the previous
        // response already advanced when hasmore was true.
        if (refresh) {
            page = 1
        }
        val category: String = when (type) {
            TYPE_PUBLIC -> "public"
            else -> "private"
        }
        val disposable = UserService.IMPL.getQuestionList(uid, category, page)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { swipeRefresh.isRefreshing = refresh }
                .doFinally {
                    swipeRefresh.isRefreshing = false
                }
                .subscribe(object : Consumer<Result<List<Question>>> {
                    override fun accept(result: Result<List<Question>>) {
                        if (result.code == 200) {
                            when (mAdapter) {
                                is QuestionsAdapter -> {
                                    if (refresh)
                                        (mAdapter as QuestionsAdapter).setDatas(result.data!!)
                                    else
                                        (mAdapter as QuestionsAdapter).addDatas(result.data!!)
                                    (mAdapter as QuestionsAdapter).notifyDataSetChanged()
                                }
                                is ExpertQuestionsAdapter -> {
                                    if (refresh)
                                        (mAdapter as ExpertQuestionsAdapter).setDatas(result.data!!)
                                    else
                                        (mAdapter as ExpertQuestionsAdapter).addDatas(result.data!!)
                                    (mAdapter as ExpertQuestionsAdapter).notifyDataSetChanged()
                                }
                            }

                            // toBoolean gives true only for "true" in any case, so any other value
                            // means no more pages; a missing extras map or key throws.
                            val hasmore: Boolean = result.extras!!["hasmore"]!!.toBoolean()
                            // For example, a refresh returning page 1 with hasmore true sets page
                            // to 2 for the next load-more; a refresh with no data and no more
                            // marks the list empty, and otherwise the list is marked ended.
                            if (hasmore) {
                                page++
                            } else if (refresh && result.data!!.isEmpty()) {
                                rvQuestions.setEmpty()
                            } else {
                                rvQuestions.setEnd()
                            }
                        }
                    }
                }, Consumer {
                    // Errors are only logged, so the adapter data and page stay as they were.
                    LogUtils.e(TAG, it.message ?: "", it)
                })
        // Tracked so onDestroyView can cancel the request.
        mCompositeDisposable.add(disposable)
    }
}
