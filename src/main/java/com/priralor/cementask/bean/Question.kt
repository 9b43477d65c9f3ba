/*
 * Holds one question with its reward, counts, asker id, solved flag and author.
 */
package com.priralor.cementask.bean

/**
 * askuid defaults to 0 and solved to false.
 */
class Question(var id: Int,//问题ID
               var title: String,
               var excerpt: String,
               var description: String?,
               var reward: Int,
               var category: String,
               var time: String,
               var answers: Int,
               var views: Int,
               var askuid:Int=0,
               var solved: Boolean=false,
               var author: Author) {
}
