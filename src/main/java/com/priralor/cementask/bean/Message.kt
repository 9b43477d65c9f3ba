package com.priralor.cementask.bean

/**
 * Fields mirror the server JSON; type and status use the inline codes.
 */
data class Message(var id: Int,//id
                   var title: String,//title
                   var content: String,//内容
                   var type: Int,//类型：1提醒，2新建回复，3被采纳，4被关注，5悬赏
                   var docid: Int,//关联的id
                   var time: String,//时间
                   var status: Int//是否已读：1未读，2已读
)
