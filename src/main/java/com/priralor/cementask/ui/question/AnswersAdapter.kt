/*
 * Displays a list of Answer items in a RecyclerView. Each row is inflated from item_answer and
 * filled by ViewHolder.bind with the author's avatar (loaded through Picasso), name, an adopted
 * badge, the content, the time and the view count. A tap on a row calls the callback given to
 * setOnItemClickListener with that row's position. A tap on the avatar or the name opens
 * UserInfoActivity for the author's uid.
 */
package com.priralor.cementask.ui.question

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.priralor.cementask.R
import com.priralor.cementask.base.BaseAdapter
import com.priralor.cementask.bean.Answer
import com.priralor.cementask.ui.user.UserInfoActivity
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.startActivity

class AnswersAdapter(val mContext: Context) : BaseAdapter<Answer, AnswersAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        holder?.bind(mDatas[position])
        holder?.itemView?.setOnClickListener {
            // mListener is read at click time, so a callback set after binding still works. The
            // position reported is the one captured when the row was bound.
            mListener?.invoke(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // Passing false for attachToRoot lets RecyclerView attach the row itself.
        return ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_answer, parent, false))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val ivAvatar = itemView.findViewById<CircleImageView>(R.id.iv_avatar)
        private val tvUsername = itemView.findViewById<TextView>(R.id.tv_username)
        private val ivAdopted = itemView.findViewById<ImageView>(R.id.iv_adopted)
        private val tvContent = itemView.findViewById<TextView>(R.id.tv_content)
        private val tvTime = itemView.findViewById<TextView>(R.id.tv_time)
        private val tvViews = itemView.findViewById<TextView>(R.id.tv_views)

        fun bind(answer: Answer) {
            with(answer) {
                Picasso.with(mContext).load(author.avatar).into(ivAvatar)
                tvUsername.text = author.name
                // Both branches set the visibility so that a recycled holder never keeps a badge
                // from an earlier answer.
                if (isAdopted) {
                    ivAdopted.visibility = View.VISIBLE
                } else {
                    ivAdopted.visibility = View.GONE
                }
                tvContent.text = content
                tvTime.text = time
                tvViews.text = "${views}浏览"

                // The avatar and the name handle their own taps, so a tap on them does not reach
                // the row listener.
                ivAvatar.setOnClickListener {
                    mContext.startActivity<UserInfoActivity>("uid" to answer.author.uid)
                }
                tvUsername.setOnClickListener {
                    mContext.startActivity<UserInfoActivity>("uid" to answer.author.uid)
                }
            }
        }
    }

    /**
     * Stays null until setOnItemClickListener is called, and until then a row tap does nothing.
     */
    private var mListener: ((Int) -> Unit)? = null

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        mListener = listener
    }
}
