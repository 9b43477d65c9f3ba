/*
 * Holds one comment with its author's name, id and avatar stored flat.
 */
package com.priralor.cementask.bean

data class Comment(
    var id: Int,
    var content: String,
    var time: String,
    var comments: Int,
    var author: String,
    var authorid: Int,
    var avatar: String
)
