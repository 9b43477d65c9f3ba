/*
 * Turns a list of Question items into RecyclerView rows: onCreateViewHolder inflates an
 * item_question row for each holder, and onBindViewHolder fills it from mDatas and wires up taps.
 * A tap on the row opens QuestionDetailActivity with the question id under "qid", while a tap on
 * the avatar or username opens UserInfoActivity with the author's uid under "uid".
 */
package com.priralor.cementask.ui.question

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseAdapter
import com.priralor.cementask.bean.Question
import com.priralor.cementask.ui.user.UserInfoActivity
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

class QuestionsAdapter(val mContext: Context) :
    BaseAdapter<Question, QuestionsAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder!!.bind(mDatas[position])

        holder.itemView.setOnClickListener {
            mContext.startActivity(mContext.intentFor<QuestionDetailActivity>("qid" to mDatas[position].id))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // Passing parent with attachToRoot false gives the row layout params from the RecyclerView
        // and leaves attaching it to the RecyclerView.
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_question, parent, false)
        return ViewHolder(itemView)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: CircleImageView = itemView.findViewById(R.id.iv_avatar)
        private val tvUsername: TextView = itemView.findViewById(R.id.tv_username)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        private val tvExcerpt: TextView = itemView.findViewById(R.id.tv_excerpt)
        private val tvCategory: TextView = itemView.findViewById(R.id.tv_category)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        private val tvCount: TextView = itemView.findViewById(R.id.tv_count)
        private val tvReward: TextView = itemView.findViewById(R.id.tv_reward)

        /**
         * Every view is set on each bind, including the reward badge's visibility, because holders
         * are reused for other questions and would otherwise keep an earlier row's values.
         */
        fun bind(data: Question) {
            Picasso.with(mContext).load(data.author.avatar).into(ivAvatar)
            tvUsername.text = data.author.name
            // Title and excerpt go through Html.fromHtml, so any markup in them is shown as styled
            // text rather than as raw tags.
            tvTitle.text = Html.fromHtml(data.title)
            tvExcerpt.text = Html.fromHtml(data.excerpt)
            tvCategory.text = data.category
            tvTime.text = data.time
            tvCount.text = "${data.answers}回答/${data.views}浏览"
            // A reward of 0 or less hides the badge with GONE so it takes no space; a reward of 5
            // shows the text "5".
            if (data.reward > 0) {
                tvReward.visibility = View.VISIBLE
                tvReward.text = data.reward.toString()
            } else {
                tvReward.visibility = View.GONE
            }

            ivAvatar.setOnClickListener { mContext.startActivity<UserInfoActivity>("uid" to data.author.uid) }
            tvUsername.setOnClickListener { mContext.startActivity<UserInfoActivity>("uid" to data.author.uid) }
        }
    }
}
