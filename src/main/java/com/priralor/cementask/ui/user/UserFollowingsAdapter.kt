/*
 * Binds User items from BaseAdapter's mDatas into rows inflated from item_user_following. Each
 * ViewHolder looks up its four views once; bind then fills them and sets a click that opens
 * UserInfoActivity with that user's uid. The activity supplies the data and calls the notify
 * methods.
 */
package com.priralor.cementask.ui.user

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
 * @desc:关注用户列表的适配器
 * @param mContext 上下文对象
 */
class UserFollowingsAdapter(
        private val mContext: Context
) : BaseAdapter<User, UserFollowingsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // attachToRoot is false so the row gets layout params from the RecyclerView parent, while
        // the RecyclerView itself attaches the view.
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_user_following, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // Rows index mDatas directly, so the item count and mDatas must stay in step.
        holder?.bind(mDatas[position])
    }

    /**
     * Inner so bind can reach the adapter's mContext for Picasso and for starting the activity.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar = itemView.findViewById<CircleImageView>(R.id.ivAvatar)//头像
        private val tvUsername = itemView.findViewById<TextView>(R.id.tvUsername)//用户名
        private val tvCategory = itemView.findViewById<TextView>(R.id.tvCategory)//用户分类
        private val tvType = itemView.findViewById<TextView>(R.id.tvType)//用户类型
        /**
         * Every field and the click listener are set again on each bind, so a recycled holder
         * keeps nothing from the user it showed before.
         */
        fun bind(user: User) {
            //1、用户头像
            Picasso.with(mContext).load(user.avatar).into(ivAvatar)
            //2、用户名
            tvUsername.text = user.username
            //3、用户分类
            tvCategory.text = user.category
            //4、用户类型
            tvType.text = if (user.isExpert) "专家" else "普通用户"
            //5、点击进入用户信息界面
            itemView.setOnClickListener { mContext.startActivity<UserInfoActivity>("uid" to user.uid) }
        }
    }
}
