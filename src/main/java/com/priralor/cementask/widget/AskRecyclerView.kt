/*
 * Wraps any adapter set on it in a FooterAdapter that appends one footer row, and raises load-more
 * from a scroll listener. onLoadMore fires once the last visible position is the footer, the state
 * is loading, the inner list has rows and no earlier call is pending. mLoadingMore blocks repeats
 * until the inner adapter reports a change or a state is set. setLoading, setEnd, setEmpty and
 * reset switch the footer between spinner and text, then rebind the last footer holder so the
 * change shows at once.
 */
package com.priralor.cementask.widget

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A vertical RecyclerView whose adapter gets one footer row showing loading / end / empty, and
 * which calls [OnLoadMoreListener.onLoadMore] when the footer scrolls into view.
 */
class AskRecyclerView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    private var mListener: OnLoadMoreListener? = null
    private var mWrapper: FooterAdapter? = null
    /**
     * Starts in loading, so a fresh list shows a spinner in its footer and can ask for more.
     */
    private var mState = STATE_LOADING
    private var mFooterText = ""
    // Set when onLoadMore fires, cleared when the inner adapter's data changes or the state is set.
    private var mLoadingMore = false
    /**
     * The last footer holder bound, kept so state changes update it in place; null until the
     * footer is first bound.
     */
    private var mFooterHolder: FooterHolder? = null

    init {
        setVerticalLinearLayout()
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val lm = layoutManager as? LinearLayoutManager ?: return
                val wrapper = mWrapper ?: return
                if (mListener == null || mState != STATE_LOADING || mLoadingMore) return
                // An empty inner list shows only the footer, which would otherwise trigger a load
                // right away.
                if (wrapper.inner.itemCount == 0) return
                // Example: 20 inner rows make 21 wrapped rows, so seeing position 20 fires
                // load-more.
                if (lm.findLastVisibleItemPosition() == wrapper.itemCount - 1) {
                    mLoadingMore = true
                    mListener?.onLoadMore()
                }
            }
        })
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) {
        mListener = listener
    }

    fun setVerticalLinearLayout() {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // Detaches from the previous inner adapter so its later changes no longer clear
        // mLoadingMore.
        mWrapper?.let { it.inner.unregisterAdapterDataObserver(it.observer) }
        // A null adapter leaves no wrapper, so the list has no footer and load-more never fires.
        mWrapper = adapter?.let { FooterAdapter(it) }
        super.setAdapter(mWrapper)
    }

    fun setLoading() = setState(STATE_LOADING, "")

    fun setEnd() = setEnd("没有更多了")

    fun setEnd(text: String) = setState(STATE_END, text)

    fun setEmpty() = setEmpty("暂无内容")

    fun setEmpty(text: String) = setState(STATE_EMPTY, text)

    /** Back to the loading state, where load-more can fire again. */
    fun reset() {
        mLoadingMore = false
        setState(STATE_LOADING, "")
    }

    private fun setState(state: Int, text: String) {
        // Any non-loading state clears the pending flag; setLoading keeps it, so a request already
        // in flight is not asked for twice.
        if (state != STATE_LOADING) mLoadingMore = false
        mState = state
        mFooterText = text
        mFooterHolder?.let { bindFooter(it) }
    }

    private fun bindFooter(holder: FooterHolder) {
        mFooterHolder = holder
        holder.progressBar.visibility = if (mState == STATE_LOADING) View.VISIBLE else View.GONE
        holder.tvFooter.text = mFooterText
        // Empty text hides the label: loading shows only the spinner, while end and empty show
        // only the text.
        holder.tvFooter.visibility = if (mFooterText.isEmpty()) View.GONE else View.VISIBLE
    }

    private class FooterHolder(view: View, val progressBar: ProgressBar, val tvFooter: TextView) :
        ViewHolder(view)

    private inner class FooterAdapter(adapter: Adapter<*>) : Adapter<ViewHolder>() {

        /**
         * The cast lets the wrapper hand its ViewHolders to the inner adapter; an inner view type
         * equal to TYPE_FOOTER would be taken for the footer.
         */
        @Suppress("UNCHECKED_CAST")
        val inner = adapter as Adapter<ViewHolder>

        val observer = object : AdapterDataObserver() {
            override fun onChanged() = changed()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = changed()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = changed()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = changed()
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = changed()
        }

        init {
            inner.registerAdapterDataObserver(observer)
        }

        private fun changed() {
            // Any change in the inner data means the pending load has answered, so load-more may
            // fire again, and the whole wrapper is redrawn.
            mLoadingMore = false
            notifyDataSetChanged()
        }

        override fun getItemCount() = inner.itemCount + 1

        /**
         * The footer sits at the position equal to the inner count, the last slot.
         */
        override fun getItemViewType(position: Int) =
            if (position == inner.itemCount) TYPE_FOOTER else inner.getItemViewType(position)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            if (viewType != TYPE_FOOTER) return inner.onCreateViewHolder(parent, viewType)
            val ctx = parent.context
            // 12dp in pixels: at density 3.0 that is 36 px.
            val pad = (12 * ctx.resources.displayMetrics.density).toInt()
            val layout = LinearLayout(ctx)
            layout.orientation = LinearLayout.HORIZONTAL
            layout.gravity = Gravity.CENTER
            layout.setPadding(pad, pad, pad, pad)
            layout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            val progressBar = ProgressBar(ctx, null, android.R.attr.progressBarStyleSmall)
            val tvFooter = TextView(ctx)
            tvFooter.setPadding(pad, 0, pad, 0)
            layout.addView(progressBar)
            layout.addView(tvFooter)
            return FooterHolder(layout, progressBar, tvFooter)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Binding the footer also records its holder for later in-place updates.
            if (holder is FooterHolder) bindFooter(holder) else inner.onBindViewHolder(holder, position)
        }
    }

    companion object {
        private const val TYPE_FOOTER = Int.MAX_VALUE
        private const val STATE_LOADING = 0
        private const val STATE_END = 1
        private const val STATE_EMPTY = 2
    }
}
