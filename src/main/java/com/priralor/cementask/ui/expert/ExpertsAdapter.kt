/*
 * Shows experts as rows with avatar, username, answer count, follower count and category.
 * onCreateViewHolder inflates item_expert, and the ViewHolder finds its views once.
 * onBindViewHolder then fills them from the User at each position and sets a row click that opens
 * ExpertDetailActivity.
 */
package com.priralor.cementask.ui.expert

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.priralor.cementask.R
import com.priralor.cementask.base.BaseAdapter
import com.priralor.cementask.bean.User
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.startActivity

/**
 * A [BaseAdapter] for [User]
 *
 * @property mContext used to start subordinate activities
 */
class ExpertsAdapter(private val mContext: Context) : BaseAdapter<User, ExpertsAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(mDatas[position])
        holder?.itemView?.setOnClickListener {
            // The whole User goes into the intent as the extra named expert, which Anko accepts
            // only if the object is Serializable or Parcelable.
            mContext.startActivity<ExpertDetailActivity>("expert" to mDatas[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_expert, parent, false)
        return ViewHolder(itemView)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: CircleImageView = itemView.findViewById(R.id.ivAvatar)
        private val tvUsername: TextView = itemView.findViewById(R.id.tvUsername)
        private val tvAnswers: TextView = itemView.findViewById(R.id.tvAnswers)
        private val tvFollowers: TextView = itemView.findViewById(R.id.tvFollowers)
        private val tvCategory: TextView = itemView.findViewById(R.id.tvCategory)

        fun bind(expert: User) {
            Picasso.with(mContext).load(expert.avatar).into(ivAvatar)
            tvUsername.text = expert.username
            // Counts get fixed text suffixes, so 7 answers shows as "7回答" and 30 followers as
            // "30关注".
            tvAnswers.text = expert.answers.toString() + "回答"
            tvFollowers.text = expert.followers.toString() + "关注"
            tvCategory.text = expert.category
        }
    }
}
