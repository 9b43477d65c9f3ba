/*
 * Shows users as rows with avatar, name, category and a user-type label, each with a check mark
 * the user toggles. The checked list is the one the activity passed in, so toggles change it
 * directly and getCheckedItems returns that same list.
 */
package com.priralor.cementask.ui.ask

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseAdapter
import com.priralor.cementask.bean.User
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class ExpertsAdapter(private val mContext: Context, private val checkedItems: MutableList<User>) : BaseAdapter<User, ExpertsAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder!!.bind(mDatas[position])

        // Recycled holders may still show the previous item's check state
        holder.setCheck(false)
        // Membership is matched by uid rather than by object identity, so users from the intent
        // extra match rows loaded from the server.
        for (item in checkedItems) {
            if (item.uid == mDatas[position].uid) {
                holder.setCheck(true)
                break
            }
        }

        // Tapping flips the shown check, then updates the list from the state before the tap: a
        // checked row is removed and an unchecked one is added.
        holder.itemView.setOnClickListener {
            holder.setCheck(!getChecked(position))
            if (getChecked(position)) {
                checkedItems.remove(mDatas[position])
            } else {
                checkedItems.add(mDatas[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_expert_with_check, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * True when any checked user has the same uid as the row at position.
     */
    fun getChecked(position: Int) = checkedItems.any { it.uid == mDatas[position].uid }

    fun getCheckedItems(): MutableList<User> {
        return checkedItems
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar = itemView.findViewById<CircleImageView>(R.id.ivAvatar)
        private val tvUsername = itemView.findViewById<TextView>(R.id.tvUsername)
        private val tvCategory = itemView.findViewById<TextView>(R.id.tvCategory)
        private val tvExpert = itemView.findViewById<TextView>(R.id.tvExpert)
        private val btnCheck = itemView.findViewById<CheckedTextView>(R.id.btnCheck)

        fun bind(expert: User) {
            // Picasso loads the avatar URL asynchronously into the circular image view.
            Picasso.with(mContext)
                    .load(expert.avatar)
                    .into(ivAvatar)
            tvUsername.text = expert.username
            tvCategory.text = expert.category
            if (expert.isExpert) {
                tvExpert.setText("专家")
            } else {
                tvExpert.setText("普通用户")
            }
        }

        fun setCheck(isChecked: Boolean) {
            btnCheck.isChecked = isChecked
        }
    }
}
