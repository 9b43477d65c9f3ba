/*
 * Hosts a tabbed pager of question lists, with one SubQuestionsFragment for each category key. Two
 * fixed tabs come first. Categories fetched from QuestionService are appended when the request
 * succeeds, and then the pager is told to refresh. The categories list is read by getItem,
 * getCount and getPageTitle, so each tab's title and key stay at the same index. The pending fetch
 * is held in a CompositeDisposable that is cleared in onDestroy.
 */
package com.priralor.cementask.ui.question

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.priralor.cementask.R
import com.priralor.cementask.api.QuestionService
import com.priralor.cementask.base.BaseFragment
import com.priralor.cementask.bean.Category
import com.priralor.cementask.ui.search.SearchActivity
import com.priralor.cementask.util.LogUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.jetbrains.anko.startActivity

class QuestionsFragment : BaseFragment() {
    
    /**
     * Each pair is (tab title, key passed to SubQuestionsFragment); a fetched category uses its id
     * as the key, so id 3 becomes "3".
     */
    private var categories = mutableListOf<Pair<String, String>>(Pair("最新", "newest"), Pair("悬赏", "reward"))
    private lateinit var mAdapter: QuestionsPagerAdapter
    private val mCompositeDisposable = CompositeDisposable()
    
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        mAdapter = QuestionsPagerAdapter(childFragmentManager)
        val view = inflater!!.inflate(R.layout.fragment_questions, container, false)
        view.findViewById<ViewPager>(R.id.view_pager).adapter = mAdapter
        // Keeps one page on each side of the current tab alive, so moving to a neighbouring tab
        // doesn't rebuild its list.
        view.findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit = 1
        view.findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(view.findViewById<ViewPager>(R.id.view_pager))
        view.findViewById<ImageButton>(R.id.btnSearch).setOnClickListener { context.startActivity<SearchActivity>() }
        // mAdapter is assigned before this call because showCategories calls notifyDataSetChanged
        // on it.
        loadCategories()
        return view
    }
    
    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable.clear()
    }
    
    private fun loadCategories() {
        val disposable = QuestionService.IMPL
                .getCategories()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    if (result.code == 200) {
                        // Only a code of 200 gets here; any other code, or an error, leaves just
                        // the two fixed tabs.
                        showCategories(result.data!!)
                    }
                }, { e ->
                    LogUtils.e("QuestionsFragment", e.message?:"",e)
                })
        mCompositeDisposable.add(disposable)
    }
    
    private fun showCategories(list: List<Category>) {
        list.forEach { categories.add(Pair(it.name, it.id.toString())) }
        mAdapter.notifyDataSetChanged()
    }
    
    inner class QuestionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment = SubQuestionsFragment.newInstance(categories[position].second)
        
        override fun getCount(): Int = categories.size
        
        override fun getPageTitle(position: Int): CharSequence = categories[position].first
    }
}
