/*
 * Describes one feed entry and nests a full Author; image may be null, and Gson reads JSON doc_id
 * into docId.
 */
package com.priralor.cementask.bean

import com.google.gson.annotations.SerializedName

data class Feed(
    var id: Int,
    var title: String,
    var excerpt: String,
    var type: String,
    @SerializedName("doc_id") var docId: Int,
    var image: String?,
    var category: String,
    var comments: Int,
    var views: Int,
    var author: Author

)
