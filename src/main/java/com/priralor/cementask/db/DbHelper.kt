/*
 * Opens the app's single SQLite database and wraps it in a SqlBrite BriteDatabase that every data
 * source shares. The constructor builds the open-helper configuration with DbCallback, which
 * creates the four cache tables on first open and drops and rebuilds them when the version rises.
 * getInstance keeps one DbHelper for the process, so each caller reaches the same database and the
 * same change notifications.
 */
package com.priralor.cementask.db

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.db.SupportSQLiteOpenHelper
import android.arch.persistence.db.framework.FrameworkSQLiteOpenHelperFactory
import android.content.Context

import com.squareup.sqlbrite3.BriteDatabase
import com.squareup.sqlbrite3.SqlBrite

import io.reactivex.schedulers.Schedulers

class DbHelper private constructor(ctx: Context) {

    /**
     * Queries made through this wrapper run on the io scheduler, and its insert and delete calls
     * notify live queries on the affected table.
     */
    var briteDatabase: BriteDatabase
        private set
    init {
        val config = SupportSQLiteOpenHelper.Configuration.builder(ctx)
                .name(Companion.DB_NAME)
                .callback(DbCallback())
                .build()
        val sqlBrite = SqlBrite.Builder().build()
        briteDatabase = sqlBrite.wrapDatabaseHelper(FrameworkSQLiteOpenHelperFactory().create(config) , Schedulers.io())
    }

    companion object {
        private const val DB_NAME = "cementask.db"
        /**
         * Raising this number runs onUpgrade on existing installs, which discards all cached data
         * in every table.
         */
        private const val DB_VERSION = 1

        private var instance: DbHelper? = null

        /**
         * Synchronized so two threads cannot both see null and build two helpers. Only the first
         * Context passed in is used, and later ones are ignored.
         */
        @Synchronized
        fun getInstance(ctx: Context): DbHelper {
            if (instance == null) {
                instance = DbHelper(ctx)
            }
            return instance!!
        }
    }

    inner class DbCallback : SupportSQLiteOpenHelper.Callback(DB_VERSION){
        override fun onCreate(db: SupportSQLiteDatabase?) {
            db!!.execSQL("CREATE TABLE banner_ads (_id INTEGER PRIMARY KEY AUTOINCREMENT, image TEXT, url TEXT);")
            db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "id INTEGER, title TEXT, excerpt TEXT," +
                    "image TEXT, type TEXT, docId INTEGER," +
                    "authorId INTEGER, authorName TEXT, authorAvatar TEXT," +
                    "category TEXT, comments INTEGER,views INTEGER);")
            db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "content TEXT, type INTEGER,clickAction TEXT," +
                    "extraData TEXT, isRead INTEGER, time INTEGER);")
            db.execSQL("CREATE TABLE search_words (_id INTEGER PRIMARY KEY AUTOINCREMENT, keyword TEXT);")
        }

        /**
         * No data is migrated: all four tables are dropped and then recreated empty through
         * onCreate, whatever the old and new version numbers are.
         */
        override fun onUpgrade(db: SupportSQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            db!!.execSQL("DROP TABLE IF EXISTS banner_ads")
            db.execSQL("DROP TABLE IF EXISTS feeds")
            db.execSQL("DROP TABLE IF EXISTS messages")
            db.execSQL("DROP TABLE IF EXISTS search_words")
            onCreate(db)
        }

        /**
         * The base callback's default throws on a downgrade, and this empty override leaves the
         * existing tables as they are instead.
         */
        override fun onDowngrade(db: SupportSQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        }

    }
}
