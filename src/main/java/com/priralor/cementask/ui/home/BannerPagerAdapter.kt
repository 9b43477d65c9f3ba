/*
 * Shows banner ads in a looping RollPagerView, one full-size, center-cropped ImageView per ad with
 * its image loaded by Picasso. setDatas only replaces the list, so callers must call
 * notifyDataSetChanged afterwards, as HomeAdapter does. getRealCount reports the list size.
 */
package com.priralor.cementask.ui.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.priralor.cementask.bean.BannerAd
import com.priralor.cementask.ui.WebViewActivity
import com.jude.rollviewpager.RollPagerView
import com.jude.rollviewpager.adapter.LoopPagerAdapter
import com.squareup.picasso.Picasso

import java.util.ArrayList

class BannerPagerAdapter(var mContext: Context, viewPager: RollPagerView) : LoopPagerAdapter(viewPager) {

    /**
     * This adapter owns the list; setDatas copies the caller's items in, so later changes to that
     * list are not seen here.
     */
    private var mDatas: MutableList<BannerAd> = ArrayList()

    fun setDatas(datas: List<BannerAd>?) {
        mDatas.clear()
        // A null argument leaves the banner empty.
        if (datas != null) {
            mDatas.addAll(datas)
        }
    }

    override fun getView(container: ViewGroup?, position: Int): View {
        val view = ImageView(mContext)
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        Picasso.with(mContext)
                .load(mDatas[position].image)
                .into(view)
        view.setOnClickListener {
            // Tapping an ad with a non-empty url opens WebViewActivity with that url as the intent
            // data; ads without a url do nothing when tapped.
            if (!TextUtils.isEmpty(mDatas[position].url)) {
                val intent = Intent(mContext, WebViewActivity::class.java)
                intent.data = Uri.parse(mDatas[position].url)
                mContext.startActivity(intent)
            }
        }
        return view
    }

    override fun getRealCount(): Int {
        return mDatas.size
    }
}
