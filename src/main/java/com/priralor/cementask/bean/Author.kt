/*
 * Holds a user's uid, name, avatar and follow flag; isFollowed defaults to false.
 */
package com.priralor.cementask.bean

data class Author(
    var uid: Int,
    var name: String,
    var avatar: String,
    var isFollowed: Boolean = false
)
