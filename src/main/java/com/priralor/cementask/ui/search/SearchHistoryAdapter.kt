/*
 * Shows saved search keywords as a list and opens a search for the tapped one. Each row's text
 * view holds one keyword, and tapping the row starts SearchResultActivity with that keyword under
 * the "keyword" extra, the key that screen reads when it is created.
 */
package com.priralor.cementask.ui.search

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.priralor.cementask.R
import com.priralor.cementask.base.BaseAdapter

import org.jetbrains.anko.find
import org.jetbrains.anko.startActivity

class SearchHistoryAdapter(private var mContext:Context) : BaseAdapter<String,SearchHistoryAdapter.ViewHolder>(){

    override fun onBindViewHolder(holder: SearchHistoryAdapter.ViewHolder?, position: Int) {
        holder?.bind(mDatas[position])

        holder?.itemView?.setOnClickListener {
            mContext.startActivity<SearchResultActivity>("keyword" to mDatas[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): SearchHistoryAdapter.ViewHolder {
        // Passing the parent with attachToRoot false gives the row the RecyclerView's layout
        // params while leaving it to the RecyclerView to attach the row.
        return ViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.item_search_history,parent,false))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private val tvKeyword:TextView = itemView.find(R.id.tvKeyword)
        fun bind(data:String){
            tvKeyword.text = data
        }
    }
}
