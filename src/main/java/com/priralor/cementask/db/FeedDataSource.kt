/*
 * Caches the feed list in the feeds table and reads it back in pages. Each Feed is flattened into
 * one row, with its Author's uid, name and avatar stored as authorId, authorName and authorAvatar,
 * and getFeeds rebuilds the Author from those columns. saveFeeds only appends, so replacing the
 * cache means calling deleteAll first. Writes go through the shared BriteDatabase, so pages from
 * getFeeds re-emit after each transaction ends.
 */
package com.priralor.cementask.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.priralor.cementask.bean.Author
import com.priralor.cementask.bean.Feed

import io.reactivex.Observable

class FeedDataSource private constructor(ctx: Context) {
    private var db = DbHelper.getInstance(ctx).briteDatabase

    companion object {
        private var instance: FeedDataSource? = null

        @Synchronized
        fun getInstance(ctx: Context): FeedDataSource {
            if (instance == null) {
                instance = FeedDataSource(ctx)
            }
            return instance!!
        }
    }

    /**
     * SQLite reads "limit a, b" as skip a rows and return b, so getFeeds(20, 10) gives rows 21 to
     * 30 counted from the highest _id. A list is inserted in its own order, so saving [A, B, C]
     * yields _id 1, 2, 3 and this returns C, B, A.
     */
    fun getFeeds(offset: Int, rows: Int): Observable<MutableList<Feed>> {
        val sql = "select * from feeds order by _id desc limit $offset, $rows"
        return db.createQuery("feeds", sql).mapToList { cursor ->
            val id = cursor.getInt(cursor.getColumnIndex("id"))
            val title = cursor.getString(cursor.getColumnIndex("title"))
            val excerpt = cursor.getString(cursor.getColumnIndex("excerpt"))
            val image = cursor.getString(cursor.getColumnIndex("image"))
            val type = cursor.getString(cursor.getColumnIndex("type"))
            val docId = cursor.getInt(cursor.getColumnIndex("docId"))
            val category = cursor.getString(cursor.getColumnIndex("category"))
            val comments = cursor.getInt(cursor.getColumnIndex("comments"))
            val views = cursor.getInt(cursor.getColumnIndex("views"))

            val authorId = cursor.getInt(cursor.getColumnIndex("authorId"))
            val authorName = cursor.getString(cursor.getColumnIndex("authorName"))
            val authorAvatar = cursor.getString(cursor.getColumnIndex("authorAvatar"))
            val author = Author(authorId, authorName, authorAvatar)

            Feed(id, title, excerpt, type, docId, image, category, comments, views, author)
        }
    }

    /**
     * Rows are appended without removing earlier ones, and the id column has no unique constraint,
     * so saving the same feed twice stores it twice. A failing insert rolls back the whole batch,
     * and the exception is printed rather than rethrown.
     */
    fun saveFeeds(feeds: List<Feed>) {
        val transaction = db.newTransaction()
        try {
            feeds.forEach {
                val values = ContentValues()
                values.put("id", it.id)
                values.put("title", it.title)
                values.put("excerpt",it.excerpt)
                values.put("type", it.type)
                values.put("docId",it.docId)
                values.put("authorId", it.author.uid)
                values.put("authorName",it.author.name)
                values.put("authorAvatar",it.author.avatar)
                values.put("category", it.category)
                values.put("comments", it.comments)
                values.put("views",it.views)
                values.put("image",it.image)
                db.insert("feeds", SQLiteDatabase.CONFLICT_NONE, values)
            }

            transaction.markSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            transaction.end()
        }
    }

    /**
     * Once this commits, live feed queries re-emit an empty list.
     */
    fun deleteAll() {
        val transaction = db.newTransaction()
        try {
            db.delete("feeds", null)
            transaction.markSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            transaction.end()
        }
    }
}
