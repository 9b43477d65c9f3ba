/*
 * Shows a list of questions, each row with the author's avatar, name, title, excerpt, time and
 * view count. RecyclerView calls onCreateViewHolder to inflate a row and build a ViewHolder, which
 * looks up its child views once. It then calls onBindViewHolder, which hands the question at that
 * position to bind. Tapping the row opens ExpertQuestionActivity with the question's id, while
 * tapping the avatar or name opens UserInfoActivity for the author.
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
import com.priralor.cementask.bean.Question
import com.priralor.cementask.ui.user.UserInfoActivity
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.startActivity

/**
 * A [RecyclerView.Adapter] for [Question] entities.
 *
 * @property mContext a context to start subordinate activities.
 */
class ExpertQuestionsAdapter(private val mContext: Context) : BaseAdapter<Question, ExpertQuestionsAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(mDatas[position])
        // Set on every bind, replacing the listener left from the previous item, because holders
        // are recycled across positions.
        holder?.itemView?.setOnClickListener {
            mContext.startActivity<ExpertQuestionActivity>("qid" to mDatas[position].id)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // attachToRoot is false so the parent supplies layout params while RecyclerView itself
        // adds the view.
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_expert_question, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * A [RecyclerView.ViewHolder] for a [Question].
     *
     * @property ivAvatar the author's avatar
     * @property tvUsername the author's name
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: CircleImageView = itemView.findViewById(R.id.ivAvatar)
        private val tvUsername: TextView = itemView.findViewById(R.id.tvUsername)
        private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        private val tvExcerpt: TextView = itemView.findViewById(R.id.tvExcerpt)
        private val tvTime: TextView = itemView.findViewById(R.id.tvTime)
        private val tvViews: TextView = itemView.findViewById(R.id.tvViews)

        // bind data to views
        fun bind(question: Question) {
            Picasso.with(mContext).load(question.author.avatar).into(ivAvatar)
            tvUsername.text = question.author.name
            tvTitle.text = question.title
            tvExcerpt.text = question.excerpt
            tvTime.text = question.time
            // The count gets a fixed text suffix, so 42 views shows as "42浏览".
            tvViews.text = question.views.toString() + "浏览"

            // The avatar and name are clickable, so they take their own taps and open the author's
            // profile instead of the question.
            ivAvatar.setOnClickListener {
                mContext.startActivity<UserInfoActivity>("uid" to question.author.uid)
            }

            tvUsername.setOnClickListener {
                mContext.startActivity<UserInfoActivity>("uid" to question.author.uid)
            }
        }
    }
}
