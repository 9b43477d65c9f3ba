package com.priralor.cementask.bean

import com.google.gson.annotations.SerializedName

/**
 *
 * 专家回答的问题
 *
 */
data class Answer(
        var id: Int,
        var qid: Int,
        var title: String,
        var content: String?,
        var time: String,
        var views: Int,
        @SerializedName("is_adopted") var isAdopted: Boolean,
        var author: Author,
        @SerializedName("voice_time") var voiceTime: Int?, // 语音回答的时长
        @SerializedName("voice_url") var voiceUrl: String?,// 语音回答地址
        var append: Boolean?// 追问还是回答
)
