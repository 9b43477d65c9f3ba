/*
 * Binds Answer items from the adapter's mDatas list to rows inflated from item_user_answer. Each
 * row shows the author avatar, loaded with Picasso, along with the name, title, content, time and
 * view count. Tapping a row opens AnswerActivity for that answer.
 */
package com.priralor.cementask.ui.question

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.priralor.cementask.R
import com.priralor.cementask.base.BaseAdapter
import com.priralor.cementask.bean.Answer
import com.priralor.cementask.ui.answer.AnswerActivity
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.startActivity

/**
 * Description: 用户回答列表适配器
 */
class UserAnswersAdapter(private val mContext: Context): BaseAdapter<Answer, UserAnswersAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: CircleImageView = itemView.findViewById(R.id.iv_avatar)
        private val tvUsername: TextView = itemView.findViewById(R.id.tv_username)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        private val tvContent: TextView = itemView.findViewById(R.id.tv_content)
        private val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        private val tvViews: TextView = itemView.findViewById(R.id.tv_views)

        fun bind(answer: Answer) {

            Picasso.with(mContext).load(answer.author.avatar).into(ivAvatar)
            tvUsername.text = answer.author.name
            tvTitle.text = answer.title
            tvContent.text = answer.content
            tvTime.text = answer.time
            // A view count of 12 shows as "12浏览".
            tvViews.text = "${answer.views}浏览"
        }

    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // A null holder is skipped through the safe calls, so nothing is bound or made clickable.
        holder?.bind(mDatas[position])

        // The listener reads mDatas at the bound position when tapped and passes that answer's id
        // under the key "id", which AnswerActivity receives as an intent extra.
        holder?.itemView?.setOnClickListener {
            // 跳转到 AnswerActivity，并传递该回答的 id
            mContext.startActivity<AnswerActivity>(
                    "id" to mDatas[position].id
            )
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_user_answer, parent, false)
        return ViewHolder(itemView)
    }
}
