/*
 * Lists top users with avatar, username, category and credit. onCreateViewHolder inflates
 * item_top_user, the ViewHolder caches its child views, and onBindViewHolder fills them from the
 * User at a position. Tapping a row opens UserInfoActivity with that user's uid.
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
import com.priralor.cementask.ui.user.UserInfoActivity
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.startActivity

/**
 * A [RecyclerView.Adapter] for [User].
 *
 * @property mContext a context to start subordinate activities
 */
class TopUsersAdapter(private val mContext: Context) : BaseAdapter<User, TopUsersAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(mDatas[position])
        // Replaced on every bind, since a recycled holder would otherwise keep its previous item's
        // listener.
        holder?.itemView?.setOnClickListener {
            mContext.startActivity<UserInfoActivity>("uid" to mDatas[position].uid)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_top_user, parent, false)
        return ViewHolder(itemView)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder, so bind only writes into these views each time the holder is
         * reused.
         */
        private val ivAvatar: CircleImageView = itemView.findViewById(R.id.ivAvatar)
        private val tvUsername: TextView = itemView.findViewById(R.id.tvUsername)
        private val tvCategory: TextView = itemView.findViewById(R.id.tvCategory)
        private val tvCredit: TextView = itemView.findViewById(R.id.tvCredit)

        fun bind(user: User) {
            Picasso.with(mContext).load(user.avatar).into(ivAvatar)
            tvUsername.text = user.username
            tvCategory.text = user.category
            // The credit number gets a fixed text suffix, so 150 shows as "150积分".
            tvCredit.text = user.credit.toString() + "积分"
        }
    }
}
