/*
 * Stores the user's search keywords and serves the most recent ones as a live list. saveSearchWord
 * removes any earlier row with the same keyword before inserting, so a repeated search moves to
 * the front instead of appearing twice. Both it and deleteAll write through the shared
 * BriteDatabase, which makes the Observable from getSearchWords re-emit after each change.
 */
package com.priralor.cementask.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import io.reactivex.Observable

class SearchWordDataSource private constructor(ctx: Context) {
    private var db = DbHelper.getInstance(ctx).briteDatabase

    companion object {
        private var instance: SearchWordDataSource? = null

        @Synchronized
        fun getInstance(ctx: Context): SearchWordDataSource {
            if (instance == null) {
                instance = SearchWordDataSource(ctx)
            }
            return instance!!
        }
    }

    fun getSearchWords(): Observable<MutableList<String>> {
        // Returns the 20 newest keywords, newest first. Saving never trims the table, so older
        // rows stay stored.
        val sql = "select * from search_words order by _id desc limit 20"
        return db.createQuery("search_words", sql).mapToList { cursor ->
            cursor.getString(cursor.getColumnIndex("keyword"))
        }
    }

    /**
     * Delete and insert share one transaction, so a failure leaves the old row in place. For
     * example, saving "a", "b" and then "a" again leaves rows b and a, and the list reads a, b.
     * Matching is exact, so "A" and "a" are kept as separate keywords.
     */
    fun saveSearchWord(keyword: String) {
        val transaction = db.newTransaction()
        try {
            db.delete("search_words", "keyword=?", keyword)
            val values = ContentValues()
            values.put("keyword", keyword)
            db.insert("search_words", SQLiteDatabase.CONFLICT_NONE, values)

            transaction.markSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            transaction.end()
        }
    }

    fun deleteAll() {
        val transaction = db.newTransaction()
        try {
            db.delete("search_words", null)
            transaction.markSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            transaction.end()
        }
    }
}
