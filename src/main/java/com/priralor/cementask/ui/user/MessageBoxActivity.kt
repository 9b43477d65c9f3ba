/*
 * Shows the user's messages in a swipe-refreshable RecyclerView, reloading them from
 * MessageService on every resume and on pull-to-refresh, and shows an empty view instead when the
 * server returns none. Tapping a row opens a question screen chosen by the message type. A long
 * press shows a popup above the row whose delete action removes the message on the server and then
 * drops it from the adapter. Every request's subscription goes into one CompositeDisposable, which
 * is cleared in onDestroy.
 */
package com.priralor.cementask.ui.user

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import com.priralor.cementask.R
import com.priralor.cementask.api.MessageService
import com.priralor.cementask.base.BaseActivity
import com.priralor.cementask.bean.Message
import com.priralor.cementask.ui.expert.ExpertQuestionActivity
import com.priralor.cementask.ui.question.QuestionDetailActivity
import com.priralor.cementask.util.LogUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.activity_message_box.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * 消息盒子活动
 */
class MessageBoxActivity : BaseActivity() {

  /**
   * Holds the list and delete subscriptions so onDestroy can dispose any still pending.
   */
  private val mCompositeDisposable = CompositeDisposable()

  private val mAdapter = MessagesAdapter(this)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_message_box)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowTitleEnabled(false)

    rvMessages.layoutManager = LinearLayoutManager(this)
    rvMessages.adapter = mAdapter
    mAdapter.setOnItemClickListener { pos: Int,
                                      _: View ->
      val message = mAdapter.getItem(pos)
      // Types 1 to 3 open the question detail and type 4 the expert question, both passing docid
      // as qid; any other type does nothing on tap.
      when (message.type) {
        in 1..3 -> startActivity<QuestionDetailActivity>("qid" to message.docid)
        4 -> startActivity<ExpertQuestionActivity>("qid" to message.docid)
      }
    }
    mAdapter.setOnItemLongClickListener {
      pos: Int,
      view: View ->
      showDeleteDialog(pos, view)
      // Returning true consumes the long press, so no click fires after it.
      true
    }
    swipeRefresh.setColorSchemeResources(R.color.colorPrimary)
    swipeRefresh.setOnRefreshListener { loadData() }
  }

  override fun onResume() {
    super.onResume()
    // Loading here rather than in onCreate refreshes the list each time the screen returns to the
    // foreground, including the first start.
    loadData()
  }

  // 显示删除弹框
  private fun showDeleteDialog(pos: Int,
                               view: View) {
    val popupView = LayoutInflater.from(this)
        .inflate(R.layout.layout_popup_delete, null)
    val popupWindow = PopupWindow(popupView,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT)
    popupWindow.isOutsideTouchable = true
    val dw = ColorDrawable(0xcc0000)
    popupWindow.setBackgroundDrawable(dw)

    // The popup has not been laid out yet, so it is measured without constraints to learn its
    // natural size for the offsets below.
    popupView.measure(View.MeasureSpec.UNSPECIFIED,
        View.MeasureSpec.UNSPECIFIED)
    val width = popupView.measuredWidth
    val height = popupView.measuredHeight

    if (popupWindow.isShowing) {
      popupWindow.dismiss()
    }
    popupView.findViewById<TextView>(R.id.tvDelete)
        .setOnClickListener {
          popupWindow.dismiss()
          deleteMessage(mAdapter.getItem(pos), pos)
        }
    // The x offset centers the popup on the row, e.g. a 300 px row and a 100 px popup give 100;
    // the y offset of minus row height minus popup height moves it from below the row to just
    // above it.
    popupWindow.showAsDropDown(view,
        (view.width - width) / 2,
        -view.height - height)
  }

  // 删除消息
  private fun deleteMessage(message: Message,
                            pos: Int) {
    val disposable = MessageService.IMPL
        .delete(message.id)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          // Only code 200 removes the row; any other code shows the server's msg, and a failed
          // request is only logged.
          if (it.code == 200) {
            mAdapter.removeItem(pos);
            mAdapter.notifyDataSetChanged()
          } else toast(it.msg)
        }, {
          LogUtils.e(TAG, it.message ?: "", it)
        })
    mCompositeDisposable.add(disposable)
  }

  // 加载消息
  private fun loadData() {
    val disposable = MessageService.IMPL
        .getMessageList()
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe { swipeRefresh.isRefreshing = true }
        .doFinally { swipeRefresh.isRefreshing = false }
        .subscribe({
          if (it.code == 200) {
            if (it.data!!.isNotEmpty()) {
              mAdapter.setDatas(it.data!!)
              mAdapter.notifyDataSetChanged()
              swipeRefresh.visibility = View.VISIBLE
              emptyView.visibility = View.GONE
            } else {
              swipeRefresh.visibility = View.GONE
              emptyView.visibility = View.VISIBLE
            }
          } else toast(it.msg)
        }, {
          LogUtils.e(TAG, it.message ?: "", it)
        })
    mCompositeDisposable.add(disposable)
  }

  override fun onSupportNavigateUp(): Boolean {
    finish()
    return super.onSupportNavigateUp()
  }

  override fun onDestroy() {
    super.onDestroy()
    mCompositeDisposable.clear()
  }
}
