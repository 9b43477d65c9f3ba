/*
 * Runs the home feed list: the first row is always a banner carousel and every later row is a feed
 * item from BaseAdapter's mDatas. The banner view and its BannerPagerAdapter are built once at
 * construction. Every banner holder reuses that view, and setBannerData pushes ads into it. Feed
 * rows are offset by one in both getItemCount and onBindViewHolder. Taps open question, answer,
 * article or author screens depending on the item's type.
 */
package com.priralor.cementask.ui.home

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.priralor.cementask.R
import com.priralor.cementask.base.BaseAdapter
import com.priralor.cementask.bean.BannerAd
import com.priralor.cementask.bean.Feed
import com.priralor.cementask.ui.answer.AnswerActivity
import com.priralor.cementask.ui.article.ArticleActivity
import com.priralor.cementask.ui.question.QuestionDetailActivity
import com.priralor.cementask.ui.user.UserInfoActivity
import com.jude.rollviewpager.RollPagerView
import com.jude.rollviewpager.hintview.ColorPointHintView
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.startActivity

class HomeAdapter(val mContext: Context) : BaseAdapter<Feed, RecyclerView.ViewHolder>() {

    companion object {
        private const val BANNER_VIEW_TYPE = 1
    }

    /**
     * The banner is inflated here rather than in onCreateViewHolder, so the pager and its adapter
     * exist before any banner data arrives and are shared by every banner holder.
     */
    private val bannerView = LayoutInflater.from(mContext).inflate(R.layout.item_index_banner, null, false)
    private val mPagerAdapter = BannerPagerAdapter(mContext, bannerView.findViewById(R.id.rollPagerView))

    init {
        bannerView.findViewById<RollPagerView>(R.id.rollPagerView).setAdapter(mPagerAdapter)
    }

    fun setBannerData(bannerAds: List<BannerAd>) {
        // A single ad gets a play delay of 0 and no dot hint view. Two or more ads get a 3000 ms
        // delay and yellow/white point hints.
        if (bannerAds.size == 1) {
            bannerView.findViewById<RollPagerView>(R.id.rollPagerView).setPlayDelay(0)
            bannerView.findViewById<RollPagerView>(R.id.rollPagerView).setHintView(null)
        } else {
            bannerView.findViewById<RollPagerView>(R.id.rollPagerView).setPlayDelay(3000)
            bannerView.findViewById<RollPagerView>(R.id.rollPagerView).setHintView(ColorPointHintView(mContext, Color.YELLOW, Color.WHITE))
        }
        mPagerAdapter.setDatas(bannerAds)
        // BannerPagerAdapter.setDatas does not notify, so this call is what makes the pager show
        // the new ads.
        mPagerAdapter.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == BANNER_VIEW_TYPE) {
            // Wraps the shared banner view in an anonymous holder. onBindViewHolder skips it
            // because it is not a HomeAdapter.ViewHolder.
            object : RecyclerView.ViewHolder(bannerView) {}
        } else {
            val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_feed, parent, false)
            ViewHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder is HomeAdapter.ViewHolder) {
            // Position 0 is the banner, so feed items are shifted by one
            val data = mDatas[position - 1]
            holder.bind(data)
            holder.itemView.setOnClickListener {
                // Each type opens its own screen under a different extra key. Any other type makes
                // the tap do nothing.
                if (data.type == "question") {
                    mContext.startActivity<QuestionDetailActivity>("qid" to data.docId)
                } else if (data.type == "answer") {
                    mContext.startActivity<AnswerActivity>("id" to data.docId)
                } else if (data.type == "article") {
                    mContext.startActivity<ArticleActivity>("articleId" to data.docId)
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the banner; every other position uses BaseAdapter's view type.
        return if (position == 0) BANNER_VIEW_TYPE else super.getItemViewType(position)
    }

    override fun getItemCount(): Int {
        // Adds one row for the banner. With 10 feeds the list reports 11 rows, and positions 1 to
        // 10 map to mDatas[0] to mDatas[9].
        return super.getItemCount() + 1
    }

    /**
     * The class is inner so that bind can reach the adapter's mContext for Picasso and for
     * starting activities.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: CircleImageView = itemView.findViewById(R.id.iv_avatar)
        private val tvUsername: TextView = itemView.findViewById(R.id.tv_username)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        private val tvExcerpt: TextView = itemView.findViewById(R.id.tv_excerpt)
        private val tvType: TextView = itemView.findViewById(R.id.tv_type)
        private val tvCount: TextView = itemView.findViewById(R.id.tv_count)
        private val ivImg: ImageView = itemView.findViewById(R.id.iv_img)

        fun bind(data: Feed) {
            Picasso.with(mContext).load(data.author.avatar).into(ivAvatar)
            tvUsername.text = data.author.name
            tvTitle.text = data.title
            // Rows are recycled, so visibility is set in both branches. Otherwise an image from an
            // earlier item would stay on a row with no image.
            if (!TextUtils.isEmpty(data.image)) {
                ivImg.visibility = View.VISIBLE
                Picasso.with(mContext).load(data.image).into(ivImg)
            } else {
                ivImg.visibility = View.GONE
            }
            tvExcerpt.text = data.excerpt
            // Questions and answers share one label and count format, and articles use another.
            // For example, an article with comments=5 and views=120 shows "5评论/120浏览".
            if (data.type == "question" || data.type == "answer") {
                tvType.text = "问答"
                tvCount.text = "${data.comments}回答/${data.views}浏览"
            } else if (data.type == "article") {
                tvType.text = "文章"
                tvCount.text = "${data.comments}评论/${data.views}浏览"
            } else {
                tvType.text = ""
                tvCount.text = ""
            }
            // The avatar and the username both open the author's profile, passing the author's
            // uid.
            ivAvatar.setOnClickListener {
                mContext.startActivity<UserInfoActivity>("uid" to data.author.uid)
            }
            tvUsername.setOnClickListener {
                mContext.startActivity<UserInfoActivity>("uid" to data.author.uid)
            }
        }

    }
}
