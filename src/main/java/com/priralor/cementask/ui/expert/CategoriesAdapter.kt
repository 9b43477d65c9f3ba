/*
 * Lists expert categories, each with an image and a name. Tapping a row starts ExpertListActivity
 * and passes the category name as "title" and a string cid. The cid string is taken from the
 * category id, and one special id is mapped to a keyword.
 */
package com.priralor.cementask.ui.expert

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseAdapter
import com.priralor.cementask.bean.Category
import com.squareup.picasso.Picasso
import org.jetbrains.anko.startActivity

class CategoriesAdapter(private val mContext: Context) : BaseAdapter<Category, CategoriesAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(mDatas[position])
        holder?.itemView?.setOnClickListener {
            // An id of -1 is sent as "following". Any other id is sent as its decimal text, so 12
            // becomes "12". Either way the receiving screen always gets the cid as a String.
            val cid = if (mDatas[position].id == -1) "following" else "${mDatas[position].id}"
            mContext.startActivity<ExpertListActivity>("title" to mDatas[position].name, "cid" to cid)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_expert_category, parent, false)
        return ViewHolder(itemView)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per holder, so bind only sets content on views that are
         * already found.
         */
        private val ivImage = itemView.findViewById<ImageView>(R.id.ivImage)
        private val tvName = itemView.findViewById<TextView>(R.id.tvName)

        fun bind(category: Category) {
            // Picasso fetches category.image and puts it into ivImage when it has loaded. The name
            // is set at once.
            Picasso.with(mContext).load(category.image).into(ivImage)
            tvName.text = category.name
        }
    }
}
