/*
 * Shows categories as a single-choice list. Tapping a row stores its item in checkedItem and
 * rebinds all rows, so only that row is drawn with the highlight colours. The activity reads
 * checkedItem when the user submits.
 */
package com.priralor.cementask.ui.ask

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseAdapter
import com.priralor.cementask.bean.Category

class QuestionCategoryAdapter(private val mContext: Context) : BaseAdapter<Category, QuestionCategoryAdapter.ViewHolder>() {
    /**
     * Null until the first tap. While binding, it is compared with == against each item to decide
     * which row is highlighted.
     */
    var checkedItem: Category? = null

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_question_category, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder!!.tvName.text = mDatas[position].name
        // Both branches set the text colour and the background, because a recycled holder keeps
        // the colours from the row it showed before.
        if (mDatas[position] == checkedItem) {
            holder.tvName.setTextColor(Color.parseColor("#ffffff"))
            holder.itemView.setBackgroundColor(Color.parseColor("#adadad"))
        } else {
            holder.tvName.setTextColor(Color.parseColor("#2f2f2f"))
            holder.itemView.setBackgroundColor(Color.parseColor("#ffffff"))
        }
        holder.itemView.setOnClickListener {
            checkedItem = mDatas[position]
            // A full rebind is needed so the previously chosen row loses its highlight.
            notifyDataSetChanged()
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName = itemView.findViewById<TextView>(R.id.tvName)!!
    }
}
