/*
 * Binds Message items into item_message rows and forwards taps and long presses to listeners that
 * the activity registers, passing the bound position and the tapped view. ViewHolder looks up its
 * four text views once at creation, and onBindViewHolder fills them and reattaches both listeners
 * for the current position.
 */
package com.priralor.cementask.ui.user

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.priralor.cementask.R
import com.priralor.cementask.base.BaseAdapter
import com.priralor.cementask.bean.Message

/**
 * 消息列表适配器
 */
class MessagesAdapter(private val mContext: Context) :
    BaseAdapter<Message, MessagesAdapter.ViewHolder>() {

  // 单击事件
  private var mItemClickListener: ((Int, View) -> Unit)? = null

  // 长按事件
  private var mItemLongClickListener: ((Int, View) -> Boolean)? = null

  /**
   * Replaces any earlier listener; until one is set, taps are ignored.
   */
  fun setOnItemClickListener(listener: (Int,
                                        View) -> Unit) {
    mItemClickListener = listener
  }

  fun setOnItemLongClickListener(listener: (Int,
                                            View) -> Boolean) {
    mItemLongClickListener = listener
  }

  override fun onBindViewHolder(holder: ViewHolder?,
                                position: Int) {
    holder?.bind(mDatas[position])
    holder?.itemView?.setOnClickListener {
      mItemClickListener?.invoke(position, it)
    }
    // With no long-click listener this returns false, so the long press is not consumed and the
    // view's default handling goes on.
    holder?.itemView?.setOnLongClickListener {
      if (mItemLongClickListener != null) {
        mItemLongClickListener!!.invoke(position, it)
      } else {
        false
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup?,
                                  viewType: Int): ViewHolder {
    // Passing parent with attachToRoot false gives the row its layout params from the RecyclerView
    // and leaves adding the view to the RecyclerView.
    val itemView = LayoutInflater.from(mContext)
        .inflate(R.layout.item_message, parent, false)
    return ViewHolder(itemView)
  }

  inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val tvMark = itemView.findViewById<TextView>(R.id.tvMark)
    private val tvTitle = itemView.findViewById<TextView>(R.id.tvTitle)
    private val tvTime = itemView.findViewById<TextView>(R.id.tvTime)
    private val tvContent = itemView.findViewById<TextView>(R.id.tvContent)

    fun bind(message: Message) {
      // Both branches set visibility because recycled holders keep the last bound state. Status 1
      // (unread) shows tvMark.
      if (message.status == 1) {
        tvMark.visibility = View.VISIBLE
      } else {
        tvMark.visibility = View.GONE
      }
      tvTitle.text = message.title
      tvTime.text = message.time
      tvContent.text = message.content
    }
  }
}
