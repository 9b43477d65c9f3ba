/*
 * Caches banner ads in the banner_ads table of the shared database from DbHelper and exposes them
 * as a live query. saveBannerAds replaces the whole table inside one transaction, and because it
 * writes through the same BriteDatabase, any Observable from getBannerAds re-emits the new list
 * once that transaction ends.
 */
package com.priralor.cementask.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.priralor.cementask.bean.BannerAd

import io.reactivex.Observable

class BannerAdDataSource private constructor(ctx: Context) {

    private var db = DbHelper.getInstance(ctx).briteDatabase

    companion object {
        private var instance: BannerAdDataSource? = null

        @Synchronized
        fun getInstance(ctx: Context): BannerAdDataSource {
            if (instance == null) {
                instance = BannerAdDataSource(ctx)
            }
            return instance!!
        }
    }

    /**
     * The query has no order clause, so rows come back in SQLite's own order, and each row becomes
     * one BannerAd built from its image and url columns.
     */
    fun getBannerAds(): Observable<MutableList<BannerAd>> {
        val sql = "select * from banner_ads"
        return db.createQuery("banner_ads", sql).mapToList { cursor ->
            val image = cursor.getString(cursor.getColumnIndex("image"))
            val url = cursor.getString(cursor.getColumnIndex("url"))
            BannerAd(image, url)
        }
    }

    /**
     * An empty list leaves the table empty. If any insert throws, the exception is only printed
     * and markSuccessful is skipped, so end() rolls back the delete as well and the old ads stay
     * in place.
     */
    fun saveBannerAds(bannerAds: List<BannerAd>) {
        val transaction = db.newTransaction()
        try {
            db.delete("banner_ads", null)
            bannerAds.forEach {
                val values = ContentValues()
                values.put("image", it.image)
                values.put("url", it.url)
                db.insert("banner_ads", SQLiteDatabase.CONFLICT_NONE, values)
            }

            transaction.markSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            transaction.end()
        }
    }
}
