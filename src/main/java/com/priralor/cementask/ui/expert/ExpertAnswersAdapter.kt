/*
 * Fills rows from a list of Answer items with the author, a follow-up flag, either text or a voice
 * clip bar, the time and the view count, and plays voice clips through one shared MediaPlayer.
 * onBindViewHolder lets ViewHolder.bind fill the row and then chooses the click behaviour: voice
 * rows toggle playback and text rows open AnswerActivity. playOrStopVoice picks playVoice or
 * stopVoice from isPlaying, and all three share mediaPlayer, isPlaying and voiceIcon, so only one
 * clip runs at a time. stopVoice is public so code outside the adapter can end playback.
 */
package com.priralor.cementask.ui.expert

import android.content.Context
import android.media.MediaPlayer
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.priralor.cementask.R
import com.priralor.cementask.base.BaseAdapter
import com.priralor.cementask.bean.Answer
import com.priralor.cementask.ui.answer.AnswerActivity
import com.priralor.cementask.ui.user.UserInfoActivity
import com.priralor.cementask.util.LogUtils
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.startActivity

import kotlin.math.max

/**
 * @title: 专家回答 Adapter
 * @description: 列表项包括说话人头像、姓名、追加标记、回答内容、语音、语音时长、回答时间、浏览次数等
 */
class ExpertAnswersAdapter(private val mContext: Context) : BaseAdapter<Answer, ExpertAnswersAdapter.ViewHolder>() {

    /**
     * Set to true only in the prepared listener, so while a clip is still preparing, a tap goes to
     * playVoice again and resets the same player.
     */
    private var isPlaying: Boolean = false
    /**
     * Created lazily in playVoice, then released and set to null on completion or stop, so the
     * next clip gets a new player.
     */
    private var mediaPlayer: MediaPlayer? = null
    /* The icon of the clip that plays or prepares; it shows stop while the clip plays. */
    private var voiceIcon: ImageView? = null

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_expert_answer, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {

        // bind resets the flag, visibility and icon first, because recycled holders keep the last
        // row's state.
        holder?.bind(position, mDatas[position])

        // Voice rows toggle playback by tapping the voice icon, and a tap elsewhere on the row does
        // nothing; text-only rows open the answer screen when the row is tapped.
        if (mDatas[position].voiceTime != null && mDatas[position].voiceTime!! > 0) {
            // Clearing is needed because holders are reused; a holder that last showed a text row
            // would otherwise still open AnswerActivity.
            holder?.itemView?.setOnClickListener(null)
            holder?.ivVoice?.setOnClickListener {
                // voiceUrl is asserted non-null whenever voiceTime is positive, so a voice row
                // without a URL throws on tap.
                playOrStopVoice(mDatas[position].voiceUrl!!, it as ImageView)
            }
        } else {
            holder?.itemView?.setOnClickListener {
                // Anko's startActivity passes the extras "id" and "type" = "expert".
                mContext.startActivity<AnswerActivity>("id" to mDatas[position].id, "type" to "expert")
            }
        }

    }

    /* 播放或停止语音 */
    private fun playOrStopVoice(path: String, icon: ImageView) {
        // While a clip plays, a tap on any voice icon stops it instead of switching clips; the
        // next tap starts the tapped one.
        if (isPlaying) stopVoice() else playVoice(path, icon)
    }

    /* 播放语音 */
    private fun playVoice(path: String, icon: ImageView) {
        if (mediaPlayer == null) mediaPlayer = MediaPlayer()
        voiceIcon = icon

        try {
            // reset returns a reused player to idle so that setDataSource is legal again.
            mediaPlayer?.reset()
            mediaPlayer?.setDataSource(path)
            mediaPlayer?.setOnCompletionListener {
                // Releasing here means the next playVoice builds a new MediaPlayer.
                mediaPlayer?.release()
                mediaPlayer = null
                isPlaying = false
                voiceIcon?.setImageResource(R.drawable.voice_play)
            }
            mediaPlayer?.setVolume(1f, 1f)
            mediaPlayer?.isLooping = false
            mediaPlayer?.prepareAsync()
            // Playback, the flag and the stop icon wait for async preparation to finish.
            mediaPlayer?.setOnPreparedListener {
                mediaPlayer?.start()
                isPlaying = true
                voiceIcon?.setImageResource(R.drawable.voice_stop)
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, leaving isPlaying and the icon unchanged.
            LogUtils.e("ExpertAnswersAdapter", "语音播放异常", e)
        }
    }

    /* 停止语音 */
    fun stopVoice() {

        try {
            // With no player, the null-safe calls skip it and only the flag and the icon are
            // reset.
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            isPlaying = false
            voiceIcon?.setImageResource(R.drawable.voice_play)
        } catch (e: Exception) {
            LogUtils.e("ExpertAnswersAdapter", "语音停止异常", e)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /* 说话人 */
        private val ivAvatar = itemView.findViewById<CircleImageView>(R.id.ivAvatar)
        private val tvUsername = itemView.findViewById<TextView>(R.id.tvUsername)
        private val ivFlag = itemView.findViewById<ImageView>(R.id.ivFlag)

        /* 回答内容 */
        private val tvContent = itemView.findViewById<TextView>(R.id.tvContent)
        /**
         * Public because onBindViewHolder attaches the playback listener to it.
         */
        val ivVoice: ImageView = itemView.findViewById<ImageView>(R.id.ivVoice)!!
        private val tvVoiceTime = itemView.findViewById<TextView>(R.id.tvVoiceTime)

        /* 回答信息 */
        private val tvTime = itemView.findViewById<TextView>(R.id.tvTime)
        private val tvViews = itemView.findViewById<TextView>(R.id.tvViews)

        fun bind(position: Int, answer: Answer) {

            /* 说话人 */
            Picasso.with(mContext).load(answer.author.avatar).into(ivAvatar)
            tvUsername.text = answer.author.name
            //追问/追答标记，首条回答不显示
            if (position > 0) {
                if (answer.append != null) {
                    if (answer.append!!) {
                        ivFlag.setImageResource(R.drawable.ic_ask_append)
                    } else {
                        ivFlag.setImageResource(R.drawable.ic_answer_append)
                    }
                } else {
                    ivFlag.setImageResource(R.drawable.ic_answer_append)
                }
            } else {
                // Cleared so a recycled holder does not keep an earlier row's flag.
                ivFlag.setImageDrawable(null)
            }

            /* 回答内容 */
            if (answer.voiceTime != null && answer.voiceTime!! > 0) {
                ivVoice.visibility = View.VISIBLE
                tvContent.visibility = View.GONE
                ivVoice.setImageResource(R.drawable.voice_play)

                val minWidth = ivVoice.minimumWidth
                val maxWidth = ivVoice.maxWidth

                //宽度按语音时长占 60 秒的比例缩放最大宽度，不小于最小宽度
                val realWidth = max(minWidth, (maxWidth * (answer.voiceTime!! / 60f)).toInt())
                ivVoice.layoutParams = LinearLayout.LayoutParams(realWidth, LinearLayout.LayoutParams.WRAP_CONTENT)

                tvVoiceTime.text = "${answer.voiceTime}″"
            } else {
                ivVoice.visibility = View.GONE
                tvContent.visibility = View.VISIBLE
                tvContent.text = answer.content
            }

            /* 回答信息 */
            tvTime.text = answer.time
            tvViews.text = "${answer.views}浏览"

            // The avatar and the name both open UserInfoActivity with the author's uid.
            ivAvatar.setOnClickListener {
                mContext.startActivity<UserInfoActivity>("uid" to answer.author.uid)
            }
            tvUsername.setOnClickListener {
                mContext.startActivity<UserInfoActivity>("uid" to answer.author.uid)
            }

        }
    }
}
