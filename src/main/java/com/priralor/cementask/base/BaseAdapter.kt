/*
 * Keeps a RecyclerView adapter's items in one mutable list. Subclasses read the list through
 * mDatas, and outside code edits it through the add, set and remove helpers. Only removeItem
 * notifies the RecyclerView, so after addData, addDatas or setDatas the caller must trigger a
 * notify call for the change to show.
 */
package com.priralor.cementask.base

import android.support.v7.widget.RecyclerView

/**
 *
 * Adapter基类,封装了一些对数据的操作方法
 * T1:adapter里填充的数据类型
 *
 */
abstract class BaseAdapter<T1, T2 : RecyclerView.ViewHolder> : RecyclerView.Adapter<T2>() {
    protected val mDatas: MutableList<T1>

    init {
        mDatas = mutableListOf()
    }

    /**
     * 添加单个数据
     */
    fun addData(data: T1) {
        // Inserts at index 0, so a single new item appears first, whereas addDatas appends to the
        // end.
        mDatas.add(0, data)
    }

    /**
     * 添加数据
     */
    fun addDatas(datas: List<T1>?) {
        if (datas != null) {
            mDatas.addAll(datas)
        }
    }

    /**
     * 设置数据
     */
    fun setDatas(datas: List<T1>?) {
        mDatas.clear()
        // A null list leaves the adapter empty, not unchanged.
        if (datas != null) {
            mDatas.addAll(datas)
        }
    }

    /**
     * 获取数据的数量
     */
    override fun getItemCount(): Int {
        return mDatas.size
    }

    /**
     * 根据下标取对象
     */
    fun getItem(position: Int): T1 {
        return mDatas[position]
    }

    /**
     * 根据下标删除项目
     */
    fun removeItem(position: Int) {
        mDatas.removeAt(position)
        notifyDataSetChanged()
    }
}
