package com.priralor.cementask.bean

/**
 *
 * 实体类
 *
 */
data class Article(
        var id: Int,
        var title: String,
        var content: String,
        var time: String,
        var comments: Int,
        var views: Int,
        var author: Author
)
