/*
 * Shows Comment items held in BaseAdapter's mDatas as rows inflated from item_comment. Each row
 * loads the avatar with Picasso and shows the author, content and time. Tapping either the avatar
 * or the username opens UserInfoActivity, passing the comment's authorid under the key "uid". The
 * constructor's context serves for inflation, image loading and starting that activity.
 */
package com.priralor.cementask.ui.article

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.priralor.cementask.R
import com.priralor.cementask.base.BaseAdapter
import com.priralor.cementask.bean.Comment
import com.priralor.cementask.ui.user.UserInfoActivity
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.startActivity

class CommentsAdapter(private val mContext: Context): BaseAdapter<Comment, CommentsAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // The holder is nullable in this signature, and a null holder simply skips binding.
        holder?.bind(mDatas[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // Passing false for attachToRoot lets RecyclerView add the row itself while layout params
        // still come from the parent.
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_comment, parent, false)
        return ViewHolder(itemView)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder and reused on every bind.
         */
        private val ivAvatar = itemView.findViewById<CircleImageView>(R.id.ivAvatar)
        private val tvUsername = itemView.findViewById<TextView>(R.id.tvUsername)
        private val tvContent = itemView.findViewById<TextView>(R.id.tvContent)
        private val tvTime = itemView.findViewById<TextView>(R.id.tvTime)

        fun bind(comment: Comment) {
            Picasso.with(mContext).load(comment.avatar).into(ivAvatar)
            tvUsername.text = comment.author
            tvContent.text = comment.content
            tvTime.text = comment.time

            // Listeners are set again on each bind, so a recycled row opens the author of the
            // comment it currently shows.
            ivAvatar.setOnClickListener {
                mContext.startActivity<UserInfoActivity>("uid" to comment.authorid)
            }
            tvUsername.setOnClickListener {
                mContext.startActivity<UserInfoActivity>("uid" to comment.authorid)
            }
        }
    }

}
